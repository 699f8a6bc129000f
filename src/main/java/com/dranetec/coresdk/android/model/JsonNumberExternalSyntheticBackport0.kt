/*
 * Declares an empty class with no members, constructor or behavior.
 */
package com.dranetec.coresdk.android.model

class JsonNumberExternalSyntheticBackport0
