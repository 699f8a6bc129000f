/*
 * Parses Float values as four bytes, written with putFloat and read back with getFloat.
 */
package com.dranetec.coresdk.android.model.parser

@ExperimentalUnsignedTypes
class FloatParser : SimpleTypeParser<Float>(
    BINARY_TYPE_FLOAT.toUByte(), 4,
    serializationAction = { instance, byteBuffer -> byteBuffer.putFloat(instance) },
    deserializationAction = { byteBuffer -> byteBuffer.float })
