/*
 * Maps a UShort to a two-byte value by its Short bit pattern, so values above 32767 round-trip
 * unchanged.
 */
package com.dranetec.coresdk.android.model.parser

@ExperimentalUnsignedTypes
class UShortParser : SimpleTypeParser<UShort>(
    BINARY_TYPE_UINT16.toUByte(), 2,
    serializationAction = { instance, byteBuffer -> byteBuffer.putShort(instance.toShort()) },
    deserializationAction = { byteBuffer -> byteBuffer.short.toUShort() })
