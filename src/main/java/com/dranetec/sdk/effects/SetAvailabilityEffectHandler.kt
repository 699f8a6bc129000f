/*
 * Forwards the availability registration chosen by the core to the shared service state without
 * changing it.
 */
package com.dranetec.sdk.effects

import com.dranetec.coresdk.android.model.SetAvailabilityEffect
import com.dranetec.sdk.service.SdkServiceState

internal class SetAvailabilityEffectHandler(private val sdkServiceState: SdkServiceState) :
    EffectHandler<SetAvailabilityEffect> {
    override fun handle(effect: SetAvailabilityEffect) {
        sdkServiceState.setAvailability(effect.availabilityRegistration)
    }
}
