package com.dranetec.coresdk.android.model.parser

@ExperimentalUnsignedTypes
class UShortParser : SimpleTypeParser<UShort>(
    8U, 2,
    serializationAction = { instance, byteBuffer -> byteBuffer.putShort(instance.toShort()) },
    deserializationAction = { byteBuffer -> byteBuffer.short.toUShort() })
