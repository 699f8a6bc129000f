/*
 * Forwards each SetTrackingEffect's tracking registration straight to the shared SdkServiceState,
 * with no checks or other work done here.
 */
package com.dranetec.sdk.effects

import com.dranetec.coresdk.android.model.SetTrackingEffect
import com.dranetec.sdk.service.SdkServiceState

internal class SetTrackingEffectHandler(
    private val sdkServiceState: SdkServiceState
) : EffectHandler<SetTrackingEffect> {
    override fun handle(effect: SetTrackingEffect) {
        sdkServiceState.setTracking(effect.trackingRegistration)
    }
}
