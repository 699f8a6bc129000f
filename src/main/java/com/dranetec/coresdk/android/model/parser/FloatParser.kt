package com.dranetec.coresdk.android.model.parser

@ExperimentalUnsignedTypes
class FloatParser : SimpleTypeParser<Float>(
    7U, 4,
    serializationAction = { instance, byteBuffer -> byteBuffer.putFloat(instance) },
    deserializationAction = { byteBuffer -> byteBuffer.float })
