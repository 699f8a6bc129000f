/*
 * Base type for the effects that CoreSDK.handleAction decodes from the core's reply.
 */
package com.dranetec.coresdk.android.model

sealed class Effect
