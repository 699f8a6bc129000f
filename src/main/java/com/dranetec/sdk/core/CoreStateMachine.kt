package com.dranetec.sdk.core

import com.dranetec.coresdk.android.model.Action
import com.dranetec.coresdk.android.model.Effect

/**
 * Interface for the core technical state machine that generates a set
 * of effects in response to an action
 */
interface CoreStateMachine {
    /**
     * Core calls this serially on one thread; an empty set means no effects.
     */
    fun sendAction(action: Action): Set<Effect>
}
