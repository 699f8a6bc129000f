// Stand-in for Google Play services location, whose clients need the Google Play services app:
// only the members the SDK calls, written for this project.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands location requests on to the platform LocationManager: the GPS provider for high accuracy,
 * the network provider otherwise.
 */
public class FusedLocationProviderClient {

    private final Context context;
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        TaskCompletionSource<Location> result = new TaskCompletionSource<>();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                CancellationSignal signal = new CancellationSignal();
                if (cancellationToken != null) {
                    cancellationToken.onCanceledRequested(signal::cancel);
                }
                locationManager.getCurrentLocation(
                        providerFor(priority), signal, context.getMainExecutor(), result::trySetResult);
            } else {
                // Below Android 11 the cancellation token is ignored, so this single update cannot
                // be cancelled, unlike Play services, which honours the token.
                locationManager.requestSingleUpdate(
                        providerFor(priority), result::trySetResult, Looper.getMainLooper());
            }
        } catch (SecurityException | IllegalArgumentException e) {
            result.trySetException(e);
        }
        return result.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location ->
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        try {
            removeListener(callback);
            // Only the fastest interval is passed, as the minimum time between updates, and the
            // request's interval is ignored; Play services instead aims for the set interval and
            // delivers no faster than the fastest one.
            locationManager.requestLocationUpdates(
                    providerFor(request.getPriority()), request.getFastestInterval(), 0f, listener, looper);
        } catch (SecurityException | IllegalArgumentException e) {
            return Tasks.forException(e);
        }
        synchronized (listeners) {
            listeners.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        removeListener(callback);
        return Tasks.forResult(null);
    }

    private void removeListener(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }

    private static String providerFor(int priority) {
        return priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER
                : LocationManager.NETWORK_PROVIDER;
    }
}
