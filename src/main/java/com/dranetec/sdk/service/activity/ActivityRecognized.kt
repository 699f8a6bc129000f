/*
 * Wraps a possibly null activity recognition result as an EventBus message, passing "activity" to
 * its base class.
 */
package com.dranetec.sdk.service.activity

import com.google.android.gms.location.ActivityRecognitionResult
import com.dranetec.sdk.service.eventbus.BaseMessageEvent

internal class ActivityRecognized(
    val result: ActivityRecognitionResult?
) : BaseMessageEvent("activity")
