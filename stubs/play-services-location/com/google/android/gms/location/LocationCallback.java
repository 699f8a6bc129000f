// Stand-in for Google Play services location, whose clients need the Google Play services app:
// only the members the SDK calls, written for this project.
package com.google.android.gms.location;

/**
 * Receives the locations of a running request.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
