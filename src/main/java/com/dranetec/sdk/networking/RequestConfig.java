/*
 * Builds HTTP call descriptions for a Volley-based client: each static factory turns domain
 * objects into a Gson JSON body, chooses the URL and HTTP method, and pairs them with the success
 * and error listeners. The event and geotag factories share addDeviceIdAndSdkVersion, which stamps
 * every JSON object in the list with the device id and a lazily built source object carrying the
 * SDK version. The event, geotag and device-registration factories return null instead of a config
 * when their input cannot yield a request, so callers must check before queuing. The header map,
 * retry counter and error listener stay changeable for code in the same package.
 */
package com.dranetec.sdk.networking;

import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.dranetec.coresdk.android.model.AvailabilityRegistration;
import com.dranetec.sdk.logger.HTLogger;
import com.dranetec.sdk.models.AvailabilityJSON;
import com.dranetec.sdk.models.AvailabilityStatusJSON;
import com.dranetec.sdk.models.DeviceInfo;
import com.dranetec.sdk.models.Event;
import com.dranetec.sdk.models.Geotag;
import com.dranetec.sdk.utils.Injector;
import com.dranetec.sdk.utils.Time;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class RequestConfig {
    /**
     * Shared by all configs and printed by toString; currentRetryCount below starts at zero for
     * each instance.
     */
    static final Integer MAX_RETRY_COUNT_ON_AUTH_FAILURE = 2;

    /**
     * The reference is final, but the map starts empty and can be filled by package code after
     * construction.
     */
    final HashMap<String, String> additionalHeaders;
    final JsonElement requestBody;
    private final String mTag;
    private final String url;
    private final Listener<JsonObject> mResponseListener;
    /**
     * Not final, so setErrorListener can swap the handler after the config is built.
     */
    private ErrorListener mErrorListener;
    Integer currentRetryCount = 0;
    final int requestMethod;

    private static final Object sEventsSourceGuard = new Object();
    /**
     * Volatile together with the guard object lets getEventsSource publish the lazily built source
     * once for all threads.
     */
    private static volatile JsonObject sEventsSource;

    RequestConfig(String TAG, String url, JsonElement requestBody,
                  Listener<JsonObject> responseListener, ErrorListener errorListener,
                  int requestMethod) {

        mTag = TAG;
        this.url = url;
        mResponseListener = responseListener;
        mErrorListener = errorListener;
        this.requestMethod = requestMethod;

        additionalHeaders = new HashMap<>();
        this.requestBody = requestBody;
    }

    public static RequestConfig createRequestConfig(
            String TAG, String requestEndpoint, String deviceId, List<Event> events,
            Listener<JsonObject> responseListener, ErrorListener errorListener, Gson gson) {

        // A null result here, from an empty list, a non-array serialization or a null device id,
        // makes this factory return null as well.
        JsonArray jsonElement = addDeviceIdAndSdkVersion(
                deviceId,
                events,
                TAG,
                gson,
                new TypeToken<List<Event>>() {}.getType());

        if (jsonElement == null) {
            return null;
        } else {
            return new RequestConfig(TAG, requestEndpoint, jsonElement,
                    responseListener, errorListener, Request.Method.POST);
        }
    }

    public static RequestConfig createRegisterDeviceRequest(
            String TAG, String requestEndpoint, String deviceId, DeviceInfo deviceInfo,
            Listener<JsonObject> responseListener, ErrorListener errorListener) {

        JsonElement deviceInfoJson = Injector.INSTANCE.getGson().toJsonTree(deviceInfo);
        // The format is checked before the device id, so malformed device info is logged while a
        // null id returns null without a log line.
        if (!(deviceInfoJson instanceof JsonObject)) {
            HTLogger.e(TAG, "Invalid device info format");
            return null;
        }
        if (deviceId == null) {
            return null;
        }
        JsonObject jsonObject = (JsonObject) deviceInfoJson;
        jsonObject.addProperty("device_id", deviceId);
        // The id is appended with no separator, so the endpoint has to end with one already:
        // devices/ plus d1 gives devices/d1.
        String requestUrl = requestEndpoint + deviceId;
        HTLogger.d(TAG, "Device info url is " + requestUrl);

        return new RequestConfig(TAG,
                requestUrl,
                jsonObject,
                responseListener,
                errorListener,
                Request.Method.PATCH);
    }

    public static RequestConfig createSyncDeviceRequest(
            String TAG, String requestEndpoint, Listener<JsonObject> responseListener,
            ErrorListener errorListener, AvailabilityRegistration deviceAvailability) {

        // a known availability is posted, otherwise the current state is fetched
        Pair<Integer, JsonElement> methodBodyPair;
        // A registration whose date equals the zero time's timestamp counts as unset and takes the
        // GET branch, just like a null registration.
        if (deviceAvailability != null
                && deviceAvailability.getDate() != Time.Companion.zero().getTimestamp()) {
            methodBodyPair = new Pair<>(Request.Method.POST, Injector.INSTANCE.getGson().toJsonTree(
                    new AvailabilityJSON(
                            new AvailabilityStatusJSON(
                                    deviceAvailability.getAvailable(),
                                    Time.Companion.fromTimestamp(deviceAvailability.getDate()).getIso8601()
                            )
                    )
            ));
        } else {
            // GET still carries an empty JSON object as its body, so getRequestBody yields {} here
            // rather than null.
            methodBodyPair = new Pair<>(Request.Method.GET, new JsonObject());
        }

        return new RequestConfig(TAG,
                requestEndpoint,
                methodBodyPair.second,
                responseListener,
                errorListener,
                methodBodyPair.first
        );
    }

    public static RequestConfig createPostCustomEventsRequest(
            String TAG, String requestEndpoint, String deviceId, List<Geotag> geotags,
            Gson gson,
            Listener<JsonObject> responseListener, ErrorListener errorListener) {
        JsonArray jsonElement = addDeviceIdAndSdkVersion(
                deviceId,
                geotags,
                TAG,
                gson,
                new TypeToken<List<Geotag>>() {
                }.getType());

        if (jsonElement == null) {
            return null;
        } else {
            String endpoint;
            // Joins endpoint and id with exactly one slash: geotags plus abc gives geotags/abc,
            // and geotags/ plus abc gives the same.
            if (requestEndpoint.endsWith("/")) {
                endpoint = requestEndpoint + deviceId;
            } else {
                endpoint = requestEndpoint + "/" + deviceId;
            }
            return new RequestConfig(TAG,
                    endpoint,
                    jsonElement,
                    responseListener,
                    errorListener,
                    Request.Method.POST);
        }
    }

    public Object getRequestBody() {
        // Serializes the stored JsonElement again on each call and returns the JSON string, even
        // though the declared return type is Object.
        return Injector.INSTANCE.getGson().toJson(requestBody);
    }

    public String getTag() {
        return mTag;
    }

    public String getUrl() {
        return url;
    }

    public Listener<JsonObject> getListener() {
        return mResponseListener;
    }

    ErrorListener getErrorListener() {
        return mErrorListener;
    }

    void setErrorListener(ErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    private static JsonArray addDeviceIdAndSdkVersion(String deviceId, List<?> objects,
                                                      String TAG, Gson gson, Type typeToken) {
        // A null list throws NullPointerException here; an empty one yields null, so no request is
        // built when there is nothing to send.
        if (objects.isEmpty()) {
            return null;
        }
        final JsonElement jsonElement = gson.toJsonTree(objects, typeToken);
        if (!(jsonElement instanceof JsonArray)) {
            HTLogger.e(TAG, "Invalid events argument, should be of list type but got: "
                    + objects);
            return null;
        }
        if (deviceId == null) {
            return null;
        }
        JsonArray jsonArray = (JsonArray) jsonElement;

        // attach source and device id to every event object
        for (JsonElement je : jsonArray) {
            if (je.isJsonObject()) {
                // Elements that are not JSON objects pass through unchanged; for objects, add and
                // addProperty replace any existing source or device_id key.
                je.getAsJsonObject().add("source", getEventsSource());
                je.getAsJsonObject().addProperty("device_id", deviceId);
            }
        }

        return jsonArray;
    }

    private static JsonObject getEventsSource() {
        // Double-checked locking: the unsynchronized read is the fast path, and the second check
        // inside the lock stops two threads from each building a source.
        if (sEventsSource == null) {
            synchronized (sEventsSourceGuard) {
                if (sEventsSource == null) {
                    JsonObject source = new JsonObject();
                    source.addProperty("sdk_version", "Android 6.3.0");
                    sEventsSource = source;
                }
            }
        }
        return sEventsSource;
    }

    @Override
    public String toString() {
        return "RequestConfig{" +
                "additionalHeaders=" + additionalHeaders +
                ", maxRetryCountOnAuthFailure=" + MAX_RETRY_COUNT_ON_AUTH_FAILURE +
                ", requestBody=" + requestBody +
                ", TAG='" + mTag + '\'' +
                ", url='" + url + '\'' +
                ", mResponseListener=" + mResponseListener +
                ", mErrorListener=" + mErrorListener +
                ", currentRetryCount=" + currentRetryCount +
                ", requestMethod=" + requestMethod +
                '}';
    }
}
