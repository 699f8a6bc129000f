/*
 * Parses Long date values as eight bytes, written with putLong and read back with getLong.
 */
package com.dranetec.coresdk.android.model.parser

@ExperimentalUnsignedTypes
class DateParser : SimpleTypeParser<Long>(
    BINARY_TYPE_DATE.toUByte(), 8,
    serializationAction = { instance, byteBuffer -> byteBuffer.putLong(instance) },
    deserializationAction = { byteBuffer -> byteBuffer.long })
