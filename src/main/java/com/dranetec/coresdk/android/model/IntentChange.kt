/*
 * Sealed base for intent changes; its body is empty and adds no members.
 */
package com.dranetec.coresdk.android.model

sealed class IntentChange {
}
