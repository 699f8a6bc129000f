/*
 * Receives new Firebase Cloud Messaging registration tokens and hands them to the account
 * repository. When Firebase issues a token, onNewToken logs it, wraps it as a successful
 * push-token result marked as a service update, and passes it on.
 */
package com.dranetec.sdk

import com.google.firebase.messaging.FirebaseMessagingService
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.logger.HtLog
import com.dranetec.sdk.logger.Tag
import com.dranetec.sdk.logger.Tags
import com.dranetec.sdk.pipelines.PushTokenSuccess
import com.dranetec.sdk.pipelines.ServiceTokenUpdate
import com.dranetec.sdk.utils.Injector

internal
class DraneTecMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        HtLog.v("onNewToken $token", Tags(javaClass.simpleName).add(Tag.push))

        // The ServiceTokenUpdate marker records that this token came from the messaging service
        // callback.
        val pushTokenResult = PushTokenSuccess(token, ServiceTokenUpdate)
        HTLogger.v(javaClass.simpleName, "Push token retrieval result $pushTokenResult")

        Injector.getAccountRepository().updatePushToken(pushTokenResult)
    }
}
