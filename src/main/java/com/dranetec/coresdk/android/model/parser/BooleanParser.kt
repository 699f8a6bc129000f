/*
 * Encodes a Boolean as one byte, 1 or 0; decoding treats only byte 1 as true.
 */
package com.dranetec.coresdk.android.model.parser

import java.nio.ByteBuffer

class BooleanParser : SimpleTypeParser<Boolean>(BINARY_TYPE_BOOLEAN.toUByte(),
    Byte.SIZE_BYTES,{ value:Boolean, buffer: ByteBuffer -> value.let { buffer.put(if (it) 1.toByte() else 0.toByte()) } },
{buffer: ByteBuffer ->   (buffer.get() == 1.toByte())})
