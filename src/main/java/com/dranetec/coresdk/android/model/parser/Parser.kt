/*
 * Base binary codec; deserialize returns the value and the bytes left after it.
 */
package com.dranetec.coresdk.android.model.parser

import java.io.IOException

abstract class Parser<T>(
    val typeBinaryTag: UByte
) {
    @Throws(IOException::class)
    abstract fun serialize(instance: T?): ByteArray

    abstract fun deserialize(bytes: ByteArray): Pair<T?, ByteArray>
}
