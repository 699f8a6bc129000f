package com.dranetec.sdk.permissions

/**
 * Describe Android Energy Saver/Battery Saver state.
 *
 * @param previous a state before change
 * @param current a state after change
 */
data class EnergySaverState(
    val previous: Boolean,
    val current: Boolean
) {
    /**
     * @return is [turned ON][android.os.PowerManager.ACTION_POWER_SAVE_MODE_CHANGED]
     */
    fun energySaverTurnedOn(): Boolean {
        // Only false→true counts; (true, true) and (false, false) report neither on nor off.
        return !previous && current
    }

    /**
     * @return is [turned OFF][android.os.PowerManager.ACTION_POWER_SAVE_MODE_CHANGED]
     */
    fun energySaverTurnedOff(): Boolean {
        // Only true→false counts, e.g. (true, false); equal values mean no change.
        return previous && !current
    }
}
