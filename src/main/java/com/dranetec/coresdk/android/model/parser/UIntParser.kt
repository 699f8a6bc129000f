package com.dranetec.coresdk.android.model.parser

@ExperimentalUnsignedTypes
class UIntParser : SimpleTypeParser<UInt>(
    2U, 4,
    serializationAction = { instance, byteBuffer -> byteBuffer.putInt(instance.toInt()) },
    deserializationAction = { byteBuffer -> byteBuffer.int.toUInt() })
