/*
 * Singleton FirebaseTokenSource marker with no state or behaviour of its own.
 */
package com.dranetec.sdk.pipelines

internal object InstanceIdTask : FirebaseTokenSource()
