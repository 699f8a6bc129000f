/*
 * Ignores its receiver and returns Unit for any value.
 */
package com.dranetec.sdk.utils

fun Any.requireAll() = Unit
