/*
 * Connects activity recognition and step counting to caller-supplied listeners. subscribe stores
 * the activity callback, registers this object on the default EventBus, enables StepsDataProvider
 * and asks the recognition client to send updates through a broadcast PendingIntent aimed at
 * ActivityRecognitionBroadcastReceiver. Results come back here as ActivityRecognized events, and
 * onActivityRecognitionResult maps them to OSActivity for the listener. subscribe must run before
 * events can reach a listener, and unsubscribe undoes its three registrations.
 */
package com.dranetec.sdk.activity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.DetectedActivity
import com.dranetec.coresdk.android.model.OSActivity
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.service.activity.ActivityRecognitionBroadcastReceiver
import com.dranetec.sdk.service.activity.ActivityRecognized
import com.dranetec.sdk.service.recievers.StepsDataProvider
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

internal class ActivityProvider(private val context: Context) {

    private var activityListener: ((OSActivity) -> Unit)? = null
    private val stepsDataProvider = StepsDataProvider(context)

    /**
     * Built once so that every request and the removal in unsubscribe pass the same PendingIntent,
     * which is how the client matches updates to remove.
     */
    private val recognizedActivityBroadcastIntent: PendingIntent
    init{

        val intent = Intent(context, ActivityRecognitionBroadcastReceiver::class.java)
        intent.putExtra("TEST_DRANETEC","TEST123")
        // On Android 12 and later a mutability flag is required, and FLAG_MUTABLE lets the system
        // add the recognition result to the intent; FLAG_UPDATE_CURRENT refreshes extras on an
        // existing matching intent.
        recognizedActivityBroadcastIntent = PendingIntent.getBroadcast(
            context,
            ActivityRecognitionBroadcastReceiver.RECOGNIZED_ACTIVITY_REQUEST_CODE,
            intent,
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ){
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            }else{
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
    }
    fun subscribe(
        activityListener: (OSActivity) -> Unit,
        stepsUpdateListener: StepsDataProvider.StepsUpdateListener
    ) {
        this.activityListener = activityListener
        // Keeps a single EventBus registration when subscribe is called more than once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        stepsDataProvider.enable(stepsUpdateListener)

        // Interval is in milliseconds, so updates are asked for about every 10 seconds; success or
        // failure is only logged.
        ActivityRecognition.getClient(context)
            .requestActivityUpdates(10000L, recognizedActivityBroadcastIntent)
            .addOnSuccessListener { HTLogger.i(TAG, "Activity Recognition Client started successfully") }
            .addOnFailureListener { HTLogger.e(TAG, "Activity Recognition Client starting failed") }
    }

    fun unsubscribe() {
        ActivityRecognition.getClient(context)
            .removeActivityUpdates(recognizedActivityBroadcastIntent)

        EventBus.getDefault().unregister(this)
        stepsDataProvider.disable()
    }

    @Subscribe
    fun onActivityRecognitionResult(recognition: ActivityRecognized) {
        HTLogger.i(TAG, "Received activity recognition from EventBus $recognition")
        // A null result is dropped without calling the listener; each confidence is read per
        // activity type in the order the OSActivity constructor expects.
        recognition.result?.let {result ->
            val osActivity = OSActivity(
                result.time,
                result.getActivityConfidence(DetectedActivity.IN_VEHICLE),
                result.getActivityConfidence(DetectedActivity.ON_BICYCLE),
                result.getActivityConfidence(DetectedActivity.ON_FOOT),
                result.getActivityConfidence(DetectedActivity.RUNNING),
                result.getActivityConfidence(DetectedActivity.STILL),
                result.getActivityConfidence(DetectedActivity.TILTING),
                result.getActivityConfidence(DetectedActivity.UNKNOWN),
                result.getActivityConfidence(DetectedActivity.WALKING)
            )
            HTLogger.i(TAG, "Activity recognition mapped to OsActivity $osActivity")
            activityListener?.invoke(osActivity)
        }
    }

    /**
     * Sends a new request with the same PendingIntent, so the given millisecond interval takes the
     * place of the one set in subscribe; the outcome is not observed.
     */
    fun updateDetectionInterval(detectionInterval: Long) {
        ActivityRecognition.getClient(context)
            .requestActivityUpdates(detectionInterval, recognizedActivityBroadcastIntent)
    }

    companion object {
        val TAG = ActivityProvider::class.java.simpleName
    }
}
