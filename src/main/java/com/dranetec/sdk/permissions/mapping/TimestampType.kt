/*
 * An empty sealed class, so its direct subclasses form a closed set.
 */
package com.dranetec.sdk.permissions.mapping

sealed class TimestampType
