// Stand-in for Google Play services location, whose clients need the Google Play services app:
// only the members the SDK calls, written for this project.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the PendingIntents registered for activity updates. With no recognition service here, the
 * host plays the device's part through {@link #deliver}.
 */
public class ActivityRecognitionClient {

    private static final Set<PendingIntent> registered = new CopyOnWriteArraySet<>();

    ActivityRecognitionClient(Context context) {
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        registered.add(callbackIntent);
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        registered.remove(callbackIntent);
        return Tasks.forResult(null);
    }

    /**
     * Hands a recognised activity to every PendingIntent registered for updates.
     */
    public static void deliver(Context context, ActivityRecognitionResult result) {
        Intent fillIn = new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT, result);
        for (PendingIntent callbackIntent : registered) {
            try {
                callbackIntent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                registered.remove(callbackIntent);
            }
        }
    }
}
