/*
 * Turns timer effects into scheduled or cancelled timers in TimerManager, and feeds each timer
 * firing back into SDKCore as an action. The public handle sends SetTimerEffect and
 * SetTimerOverdriveEffect to two inner handlers that differ only in which action they send when
 * the timer fires. TimerOff cancels and TimerOn schedules, both under a name built from the effect
 * class, so each kind of effect owns one named timer.
 */
package com.dranetec.sdk.effects

import com.dranetec.coresdk.android.model.Effect
import com.dranetec.coresdk.android.model.SetTimerEffect
import com.dranetec.coresdk.android.model.SetTimerOverdriveEffect
import com.dranetec.coresdk.android.model.TimerAction
import com.dranetec.coresdk.android.model.TimerOff
import com.dranetec.coresdk.android.model.TimerOn
import com.dranetec.coresdk.android.model.TimerOverdriveAction
import com.dranetec.sdk.battery.BatteryDataProvider
import com.dranetec.sdk.core.SDKCore
import com.dranetec.sdk.service.timer.TimerManager
import com.dranetec.sdk.utils.Milliseconds
import com.dranetec.sdk.utils.Time

internal class TimerEffectsHandler(private val timerManager: TimerManager,
                          private val batteryDataProvider: BatteryDataProvider,
                          private val sdkCore: SDKCore) : EffectHandler<Effect> {

    private val timerHandler = object : EffectHandler<SetTimerEffect> {
        override fun handle(effect: SetTimerEffect) {
            val timer = effect.timer
            if (timer is TimerOff) {
                timerManager.cancel(getTimerName(effect))
            } else if (timer is TimerOn) {
                val value = timer.value
                // The value passes through toUInt before widening to Long, so the delay given to
                // Milliseconds is never negative.
                timerManager.schedule(getTimerName(effect),
                    Milliseconds(value.toUInt().toLong())
                ) {
                    // Battery state and timestamp are read when the timer fires, not when it is
                    // scheduled.
                    sdkCore.handleAction(TimerAction(
                        batteryDataProvider.currentBatteryState,
                        Time.now().timestamp
                    ))
                }
            }
        }
    }

    /**
     * For a SetTimerEffect this gives TimerEffectsHandlerSetTimerEffect, because this is the outer
     * handler even when the call comes from the inner objects.
     */
    private fun getTimerName(effect: Effect): String =
        this::class.java.simpleName + effect::class.java.simpleName

    private val timerOverdriveHandler = object : EffectHandler<SetTimerOverdriveEffect> {
        override fun handle(effect: SetTimerOverdriveEffect) {
            val timer = effect.timer
            if (timer is TimerOff) {
                timerManager.cancel(getTimerName(effect))
            } else if (timer is TimerOn) {
                val value = timer.value
                timerManager.schedule(getTimerName(effect),
                    Milliseconds(value.toUInt().toLong())
                ) {
                    sdkCore.handleAction(TimerOverdriveAction(
                        batteryDataProvider.currentBatteryState,
                        Time.now().timestamp
                    ))
                }
            }
        }
    }

    /**
     * Any other effect type is ignored without error.
     */
    override fun handle(effect: Effect) {
        when (effect) {
            is SetTimerEffect -> timerHandler.handle(effect)
            is SetTimerOverdriveEffect -> timerOverdriveHandler.handle(effect)
            else -> {}
        }
    }
}
