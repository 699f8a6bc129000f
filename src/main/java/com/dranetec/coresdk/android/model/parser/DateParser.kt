package com.dranetec.coresdk.android.model.parser

@ExperimentalUnsignedTypes
class DateParser : SimpleTypeParser<Long>(
    4U, 8,
    serializationAction = { instance, byteBuffer -> byteBuffer.putLong(instance) },
    deserializationAction = { byteBuffer -> byteBuffer.long })
