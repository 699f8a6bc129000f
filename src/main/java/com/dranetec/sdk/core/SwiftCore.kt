/*
 * Wraps the native core library: each action is logged with its ISO 8601 time, handed to the
 * library, and the effects it returns are logged one per line and returned as a set.
 */
package com.dranetec.sdk.core

import com.dranetec.coresdk.android.CoreSDK
import com.dranetec.coresdk.android.model.Action
import com.dranetec.coresdk.android.model.Effect
import com.dranetec.coresdk.android.model.LogLevel
import com.dranetec.sdk.logger.HtLog
import com.dranetec.sdk.logger.Tag
import com.dranetec.sdk.logger.Tags
import com.dranetec.sdk.utils.Time

internal class SwiftCore : CoreStateMachine {

    /**
     * Created once per SwiftCore with error-level logging and reused for every action sent through
     * it.
     */
    private val coreSDK: CoreSDK = CoreSDK(LogLevel.Error)

    override fun sendAction(action: Action): Set<Effect> {
        val time = Time.fromTimestamp(action.date)
        HtLog.d(
            "v action ${time.iso8601}\n$action", Tags(javaClass).add(Tag.core).add(Tag.ase)
        )
        val effects = coreSDK.handleAction(action)
        HtLog.d(StringBuilder().apply {
            append("effects: [\n")
            effects.forEach { effect ->
                append("\t> $effect\n")
            }
            append("]\n")
        }.toString(), Tags(javaClass).add(Tag.core).add(Tag.ase))

        // Converting to a set drops effects that compare equal, so a duplicate effect from one
        // action is handled once.
        return effects.toSet()
    }
}
