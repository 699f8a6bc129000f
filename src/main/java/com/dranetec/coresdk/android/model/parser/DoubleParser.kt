package com.dranetec.coresdk.android.model.parser

@ExperimentalUnsignedTypes
class DoubleParser : SimpleTypeParser<Double>(
    3U, 8,
    serializationAction = { instance, byteBuffer -> byteBuffer.putDouble(instance) },
    deserializationAction = { byteBuffer -> byteBuffer.double })
