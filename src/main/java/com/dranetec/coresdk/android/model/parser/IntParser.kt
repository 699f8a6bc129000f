/*
 * Parses Int values as four bytes, written with putInt and read back with getInt.
 */
package com.dranetec.coresdk.android.model.parser

@ExperimentalUnsignedTypes
class IntParser : SimpleTypeParser<Int>(
    BINARY_TYPE_INT.toUByte(), 4,
    serializationAction = { instance, byteBuffer ->
        byteBuffer.putInt(instance)},
    deserializationAction = { byteBuffer -> byteBuffer.int })
