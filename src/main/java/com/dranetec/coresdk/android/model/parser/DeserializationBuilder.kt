package com.dranetec.coresdk.android.model.parser

@ExperimentalUnsignedTypes
internal interface DeserializationBuilder<T> {
    fun build(): T
}
