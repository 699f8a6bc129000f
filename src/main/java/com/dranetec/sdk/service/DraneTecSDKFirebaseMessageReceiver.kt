package com.dranetec.sdk.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dranetec.sdk.RemoteCommand
import com.dranetec.sdk.RemoteCommandSource
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.models.Event
import com.dranetec.sdk.models.EventAdapter
import com.dranetec.sdk.models.json.TimeTypeAdapter
import com.dranetec.sdk.models.json.UIntTypeAdapter
import com.dranetec.sdk.utils.Time

import kotlin.UInt

/**
 * A BroadcastReceiver that should be setup in the integrator's app.
 * In return it gets broadcasted Firebase data payload messages from Firebase FCM service.
 */
class DraneTecSDKFirebaseMessageReceiver : BroadcastReceiver() {

    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Event::class.java, EventAdapter())
        .registerTypeAdapter(Time::class.java, TimeTypeAdapter())
        .registerTypeAdapter(UInt::class.java, UIntTypeAdapter()).create()

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or missing extras gives an empty Bundle, so message.data is always
        // readable. Messages without the "dranetec" key are ignored.
        val message = RemoteMessage(intent?.extras ?: Bundle())
        HTLogger.d(TAG, "onMessageReceived: ${message.data}")

        message.data[DRANETEC_PAYLOAD_KEY]?.let { payload ->
            HTLogger.v(TAG, "onMessageReceived: with payload $payload")
            // Any parse or execution failure is logged and swallowed, so a malformed payload never
            // crashes the receiver.
            try {
                // fromJson can return null, for example on an empty payload, and then no command
                // runs.
                val command = gson.fromJson(payload, RemoteCommand::class.java)
                command?.let {
                    // Tags the command as coming from a push before it executes.
                    it.commandSource = RemoteCommandSource.PUSH
                    it.executeCommand()
                }
            } catch (t: Throwable) {
                HTLogger.e(TAG, "onMessageReceived: malformed payload", t)
            }
        }
    }

    companion object {

        const val TAG = "FirebaseReceiver"
        /**
         * Only this data key is read from the Firebase payload. Other keys are logged and ignored.
         */
        const val DRANETEC_PAYLOAD_KEY = "dranetec"
    }

}
