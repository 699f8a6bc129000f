/*
 * Contract for a core that accepts actions and exposes its latest location state as an observable
 * StateFlow.
 */
package com.dranetec.sdk.core

import com.dranetec.coresdk.android.model.Action
import com.dranetec.sdk.service.LatestLocationState
import kotlinx.coroutines.flow.StateFlow

interface SDKCore {
    val latestCoreLocationState: StateFlow<LatestLocationState>
    fun handleAction(action: Action)
}
