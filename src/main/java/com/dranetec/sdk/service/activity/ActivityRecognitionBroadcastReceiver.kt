/*
 * Receives activity-recognition broadcasts. When the intent carries a Play services result, it
 * extracts that result and republishes it on the default EventBus as an ActivityRecognized message
 * for subscribers.
 */
package com.dranetec.sdk.service.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognitionResult
import com.dranetec.sdk.logger.HTLogger
import org.greenrobot.eventbus.EventBus

internal class ActivityRecognitionBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        HTLogger.d(TAG, "Received recognized activity event")
        // An intent with no recognition result is only logged, and no event is posted.
        if (ActivityRecognitionResult.hasResult(intent)) {
            val result = ActivityRecognitionResult.extractResult(intent)
            HTLogger.i(TAG, "Received L0 Activity Recognition result $result")
            EventBus.getDefault().post(ActivityRecognized(result))
        }
    }

    companion object {
        const val RECOGNIZED_ACTIVITY_REQUEST_CODE = 123
        private const val TAG = "ActivityRecognitionBroadcastReceiver"
    }
}
