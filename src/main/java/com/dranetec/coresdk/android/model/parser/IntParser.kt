package com.dranetec.coresdk.android.model.parser

@ExperimentalUnsignedTypes
class IntParser : SimpleTypeParser<Int>(
    5U, 4,
    serializationAction = { instance, byteBuffer ->
        byteBuffer.putInt(instance)},
    deserializationAction = { byteBuffer -> byteBuffer.int })
