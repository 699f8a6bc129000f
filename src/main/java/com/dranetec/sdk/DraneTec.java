package com.dranetec.sdk;

import android.location.Location;

import com.dranetec.sdk.config.HTConfig;
import com.dranetec.sdk.logger.HTLogger;
import com.dranetec.sdk.logger.HtLog;
import com.dranetec.sdk.logger.HtLogJava;
import com.dranetec.sdk.logger.Tag;
import com.dranetec.sdk.logger.Tags;
import com.dranetec.sdk.models.CollectingLocations;
import com.dranetec.sdk.models.GeoJSONLocation;
import com.dranetec.sdk.permissions.blockers.BlockerResolverFactory;
import com.dranetec.sdk.utils.Injector;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Interface for applications to use dranetec functionality. Applications can get
 * an instance of this by calling {@link #getInstance(String)} - <br/>
 * <p>
 * This class is used to carry out 2 basic functions:
 * 1. Provide ways to communicate events and send data/requests to dranetec internals.
 * 2. Provide an interface for dranetec library to communicate with the application using {@link OnTrackingStateChangeListener}.
 * <p>
 * Dranetec library registers the device when an instance is created.
 * This device id can be retrieved by calling {@link #getDeviceID()}.
 * <p>
 * Applications can start tracking by calling {@link #start()}.
 */
public class DraneTec {

    private static final String TAG = "DraneTec";

    private final CoreSDKProvider mSdkProvider;

    /**
     * The cached instance and the key it was built with. Both are replaced together under
     * sInstanceGuard.
     */
    private static DraneTec sInstance;

    private static String sAccountKey;

    private static final Object sInstanceGuard = new Object();

    private static final String EMPTY_OBJECT = "{}";

    /**
     * Enable debug logging; This must be called before the {@link #getInstance(String)} call
     */
    public static void enableDebugLogging() {
        HTLogger.i(TAG, "enableDebugLogging");
        // Both loggers are switched on here. Instance creation is logged only if this runs before
        // getInstance.
        HTLogger.isLoggingDisabled = false;
        HtLog.INSTANCE.setLoggingEnabled(true);
    }

    /**
     * Get the instance of DraneTec for use within the app. <br/>
     * <p>
     * When this method is called with the publishable key that is same as used for prior initialization of DraneTec,
     * it returns a cached instance instead of re-initializing DraneTec again
     * <p>
     * If this method is called with a new/updated publishable key, we re-initialize DraneTec with the updated key
     * <p>
     * An IllegalArgumentException is raised if the key is null or empty
     * <p>
     * After all the checks are cleared, we initialize and cache an instance of Dranetec which can be fetched from this
     * method later on
     */
    public static DraneTec getInstance(String accountKey) throws IllegalArgumentException {
        return getInstance(accountKey, Config.DEFAULT);
    }

    /**
     * Same as {@link #getInstance(String)}, with the settings of {@link Config}.
     */
    public static DraneTec getInstance(String accountKey, Config config) throws IllegalArgumentException {

        if (accountKey == null || accountKey.isEmpty()) {
            throw new IllegalArgumentException("Valid publishable key must be provided");
        }

        // A new instance is built when none exists or the key differs from the last one. The same
        // key returns the cached instance.
        if (sInstance == null || !accountKey.equals(sAccountKey)) {
            synchronized (sInstanceGuard) {
                // Checked again under the lock, so two threads passing the same key create only
                // one instance.
                if (sInstance == null || !accountKey.equals(sAccountKey)) {
                    sInstance = new DraneTec(accountKey, config);
                    sAccountKey = accountKey;
                }
            }
        }

        // Runs on every call, cache hits included, so each getInstance triggers a device sync
        // tagged get_instance.
        sInstance.mSdkProvider.syncDevice(CoreSDKProvider.TRIGGER_GET_INSTANCE);

        return sInstance;
    }

    public GeotagResult addGeotag(Map<String, ?> expectedLocationData) {
        return addGeotag(expectedLocationData, null);
    }

    public GeotagResult addGeotag(Map<String, ?> expectedLocationData, Location deviceLocation) {
        Map<String, ?> data = expectedLocationData;
        // Null or empty input is not rejected. The geotag is still sent, with a single entry,
        // {error=Cannot create geotag with null or empty data}, as its payload.
        if (data == null || data.isEmpty()) {
            data = Collections.singletonMap("error", "Cannot create geotag with null or empty data");
        }
        HtLogJava.v("addGeotag " + data, new Tags(this.getClass())
                .add(Tag.sdkApi)
                .add(Tag.geotag));
        // A null device location stays null. The one-argument overload always takes this path.
        GeoJSONLocation location = (deviceLocation == null ? null : new GeoJSONLocation(deviceLocation));
        return mSdkProvider.geotag(data, location);
    }

    /**
     * Requests the permissions required for tracking if they are missing.
     *
     * @return DraneTec instance
     */
    public DraneTec requestPermissionsIfNecessary() {
        HTLogger.i("DraneTec", "requestPermissionsIfNecessary");
        mSdkProvider.requestPermissions();
        return this;
    }

    /**
     * Starts tracking.
     *
     * @return DraneTec instance
     */
    public DraneTec start() {
        HTLogger.i("DraneTec", "start");
        mSdkProvider.startTracking();
        return this;
    }

    /**
     * Stops tracking.
     *
     * @return DraneTec instance
     */
    public DraneTec stop() {
        HTLogger.i("DraneTec", "stop");
        mSdkProvider.stopTracking();
        return this;
    }

    /**
     * Get the device id that is linked with the SDK on Android
     *
     * @return deviceId
     */
    public String getDeviceID() {
        HTLogger.i("DraneTec", "getDeviceID");
        return mSdkProvider.getAccountRepository().getDeviceId();
    }

    /**
     * Use this method to poll whether the SDK is collecting locations; can also set listener to get notified of changes
     *
     * @return current state of running
     * @see #addTrackingListener(OnTrackingStateChangeListener)
     */
    public boolean isRunning() {
        HTLogger.i("DraneTec", "isRunning");
        // True only for COLLECTING_LOCATIONS; any other value, null included, reads as not
        // running.
        return mSdkProvider.isRunning().getValue() == CollectingLocations.COLLECTING_LOCATIONS;
    }

    /**
     * Use this method to poll the tracking state.
     *
     * @return tracking state
     * @see #addTrackingListener(OnTrackingStateChangeListener)
     * @see #isRunning()
     */
    public boolean isTracking() {
        HTLogger.i("DraneTec", "isTracking");
        // Reads a different source than isRunning, so the two can disagree.
        return mSdkProvider.getIsTrackingBoolean();
    }

    public DraneTec allowMockLocations() {
        HTLogger.i("DraneTec", "allowMockLocations");
        mSdkProvider.enableMockLocations();
        return this;
    }

    public DraneTec backgroundTrackingRequirement(boolean mandatory) {
        HTLogger.i("DraneTec", "backgroundTrackingRequirement");
        mSdkProvider.setBackgroundLocationPermissionRequired(mandatory);
        return this;
    }

    public DraneTec setTrackingNotificationConfig(ServiceNotificationConfig config) {
        // A null config is ignored and leaves the current one in place.
        if (config != null) {
            HTLogger.d(TAG, "setTrackingNotificationConfig " + config);
            mSdkProvider.applyNotificationConfig(config);
        }
        return this;
    }

    /**
     * Set a name to this device.
     *
     * @param name device name
     * @return DraneTec instance
     */
    public DraneTec setDeviceName(String name) {
        HTLogger.i( "DraneTec", "setDeviceName " + (name == null ? "null" : name));
        // Null becomes an empty name, while the log line above shows the text null.
        mSdkProvider.setNameForDevice(name == null ? "" : name);
        return this;
    }

    /**
     * Sets device metadata; a null map sets an empty object.
     *
     * @param metadata devicemetadata
     * @return DraneTec instance
     */
    public DraneTec setDeviceMetadata(Map<String, Object> metadata) {
        HTLogger.i("DraneTec", "setDeviceMetadata " + metadata);
        if (metadata == null) {
            mSdkProvider.setMetadataForDevice(EMPTY_OBJECT);
        } else {
            String json;
            try {
                json = Injector.INSTANCE.getGson().toJson(metadata);
            } catch (Exception e) {
                // Serialization failures do not throw. The exception message is embedded instead;
                // a null message yields {"error": "null"}.
                json = "{\"error\": \"" + e.getMessage() + "\"}";
            }
            mSdkProvider.setMetadataForDevice(json);
        }
        return this;
    }

    /**
     * Register {@link OnTrackingStateChangeListener} on current {@link DraneTec} instance
     * to observe tracking state changes.
     *
     * @param trackingStateChangeListener listener to observe tracking states
     * @return DraneTec instance
     */
    public DraneTec addTrackingListener(TrackingStateObserver.OnTrackingStateChangeListener trackingStateChangeListener) throws IllegalArgumentException {
        HTLogger.i("DraneTec", "addTrackingListener");
        mSdkProvider.getTrackingStateObserver().register(trackingStateChangeListener);
        return this;
    }

    public DraneTec removeTrackingListener(TrackingStateObserver.OnTrackingStateChangeListener trackingStateChangeListener) throws IllegalArgumentException {
        HTLogger.i("DraneTec", "removeTrackingListener");
        mSdkProvider.getTrackingStateObserver().unregister(trackingStateChangeListener);
        return this;
    }

    /**
     * Setting sync
     */
    public DraneTec syncDeviceSettings() {
        HTLogger.i("DraneTec", "syncDeviceSettings");
        // Same sync as in getInstance, but tagged user_call instead of get_instance.
        mSdkProvider.syncDevice(CoreSDKProvider.TRIGGER_USER_CALL);
        return this;
    }

    /**
     * Attempts to get location right away.
     * @return Current device location or error reason
     */
    public Result<Location, OutageReason> getLatestLocation() {
        return mSdkProvider.getLatestLocation();
    }

    /**
     * Requests the current location.
     *
     * @param listener receiver of either success or error
     */
    @Deprecated
    public void getCurrentLocation(AsyncResultReceiver<Location, OutageReason> listener) {
        mSdkProvider.getCurrentLocation(listener);
    }

    public void setAvailability(Availability availability) {
        // availability must not be null: toString() throws before the provider is reached.
        HTLogger.i("DraneTec", "availability " + availability.toString());
        mSdkProvider.setAvailability(availability);
    }

    public Availability getAvailability() {
        // Any state that is not available maps to UNAVAILABLE.
        if (mSdkProvider.getAvailability().getAvailable()) return Availability.AVAILABLE;
        else return Availability.UNAVAILABLE;
    }

    public DraneTec addAvailabilityListener(AvailabilityStateObserver.OnAvailabilityStateChangeListener availabilityStateChangeListener) {
        HTLogger.i("DraneTec", "addAvailabilityListener");
        // The observer ignores a null listener. A new listener is immediately sent the current
        // state on the main thread.
        mSdkProvider.getAvailabilityStateObserver().register(availabilityStateChangeListener);
        return this;
    }

    public DraneTec removeAvailabilityListener(AvailabilityStateObserver.OnAvailabilityStateChangeListener availabilityStateChangeListener) {
        HTLogger.i("DraneTec", "removeAvailabilityListener");
        mSdkProvider.getAvailabilityStateObserver().unregister(availabilityStateChangeListener);
        return this;
    }

    /**
     * Get current blockers (issues that prevent tracking from running properly).
     *
     * @return set of current blockers
     */
    public static Set<Blocker> getBlockers() {
        // Static, so it needs no DraneTec instance or key.
        return BlockerResolverFactory.getResolver().getBlockers();
    }

    private DraneTec(String accountKey, Config config) {
        HtLogJava.d("creating SDK instance with pk " + accountKey, this.getClass());
        mSdkProvider = CoreSDKProvider.getInstance(accountKey, config.baseApiUrl);
        // Runs for every new instance, so on the first call and on each key change. The device is
        // registered before getInstance syncs it.
        mSdkProvider.registerDevice(HTConfig.RETRY_DELAY);
    }
}
