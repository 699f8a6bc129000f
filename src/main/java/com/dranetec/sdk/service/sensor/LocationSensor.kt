/*
 * Supplies device locations from the fused location provider, either once through the suspending
 * get() or as a stream through subscribe() and unsubscribe(). Both paths write each fix they
 * deliver into the shared SdkServiceState. The sensor keeps at most one registered callback:
 * subscribe() removes any earlier one before registering a new one, and unsubscribe() removes it
 * and forgets it. Calling unsubscribe() twice, or before any subscribe(), therefore does nothing.
 */
package com.dranetec.sdk.service.sensor

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import com.dranetec.sdk.service.OsSensor
import com.dranetec.sdk.service.SdkServiceState
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal class LocationSensor(private val ctx: Context,
                     internal val sdkServiceState: SdkServiceState) : OsSensor<Location> {

    /**
     * Replaced only when subscribe() finds an earlier callback. Both the removal and the new
     * registration go through whichever client is current at that moment.
     */
    private var flpClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(ctx)
    /**
     * Non-null exactly while a subscription made by subscribe() is registered. unsubscribe() sets
     * it back to null.
     */
    private var locationCallback: LocationCallback? = null

    @SuppressLint("MissingPermission")
    override suspend fun get(): Location {
        // Suspends until the fused provider answers once. A failure, or an answer without a fix,
        // is thrown from get(), and a fix also updates the shared service state before resuming.
        return suspendCoroutine { cont: Continuation<Location> ->
            flpClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token)
                    .addOnSuccessListener { location: Location? ->
                        if (location == null) {
                            cont.resumeWithException(IllegalStateException("No current location"))
                            return@addOnSuccessListener
                        }
                        // The state is written before resume, so code that runs after get()
                        // returns already sees this fix in sdkServiceState.
                        sdkServiceState.updateLocation(location)
                        cont.resume(location)
                    }
                    .addOnFailureListener { cont.resumeWithException(it) }
        }
    }

    @SuppressLint("MissingPermission")
    override fun subscribe(interval: Int, block: (Location) -> Unit) {
        val locationRequest = LocationRequest.create()
        locationRequest.interval = interval.toLong()
        // The fastest interval is half the requested interval, using integer division. For
        // example, 10000 ms gives 5000 ms, and an interval of 1 gives 0.
        locationRequest.fastestInterval = interval.toLong() / 2
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Re-subscribing drops the previous callback and takes a fresh client
        locationCallback?.let {
            flpClient.removeLocationUpdates(it)
            flpClient = LocationServices.getFusedLocationProviderClient(ctx)
        }
        val locationCallback = locationCallback(block)
        // Results arrive on the main looper, so both block and the state update run on the main
        // thread.
        flpClient.requestLocationUpdates(locationRequest, locationCallback, ctx.mainLooper)
        // The callback is stored only after the request is registered, so unsubscribe() later
        // removes this callback.
        this.locationCallback = locationCallback
    }

    override fun unsubscribe() {
        locationCallback?.let { flpClient.removeLocationUpdates(it) }
        locationCallback = null
    }

    private fun locationCallback(receiver: (Location) -> Unit): LocationCallback {
        return object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                // Only the most recent location of the batch is delivered
                locationResult
                        .locations
                        .maxByOrNull { it.elapsedRealtimeNanos }
                        ?.let {
                            // Unlike get(), the caller's block runs before the shared state is
                            // updated.
                            receiver(it)
                            sdkServiceState.updateLocation(it)
                        }
            }
        }
    }
}
