/*
 * Wraps the optional L1 event that startService queues when a session starts.
 */
package com.dranetec.sdk.service.health

data class StartEvent(val l1Event: L1Event?)
