/*
 * Collects decoded field values and produces the finished object, or null, from build.
 */
package com.dranetec.coresdk.android.model.parser

@ExperimentalUnsignedTypes
interface DeserializationBuilder<T> {
    fun build(): T?
}
