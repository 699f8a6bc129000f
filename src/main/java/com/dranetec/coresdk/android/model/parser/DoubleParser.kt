/*
 * Parses Double values as eight bytes, written with putDouble and read back with getDouble.
 */
package com.dranetec.coresdk.android.model.parser

@ExperimentalUnsignedTypes
class DoubleParser : SimpleTypeParser<Double>(
    BINARY_TYPE_DOUBLE.toUByte(), 8,
    serializationAction = { instance, byteBuffer -> byteBuffer.putDouble(instance) },
    deserializationAction = { byteBuffer -> byteBuffer.double })
