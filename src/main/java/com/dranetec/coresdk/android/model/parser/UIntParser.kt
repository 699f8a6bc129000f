/*
 * Maps a UInt to a four-byte value by its Int bit pattern, so values above Int.MAX_VALUE
 * round-trip.
 */
package com.dranetec.coresdk.android.model.parser

@ExperimentalUnsignedTypes
class UIntParser : SimpleTypeParser<UInt>(
    BINARY_TYPE_UINT32.toUByte(), 4,
    serializationAction = { instance, byteBuffer -> byteBuffer.putInt(instance.toInt()) },
    deserializationAction = { byteBuffer -> byteBuffer.int.toUInt() })
