/*
 * Stores an unsigned byte as one raw byte, so 255 is written as -1 and read back as 255.
 */
package com.dranetec.coresdk.android.model.parser

class UByteParser:
    SimpleTypeParser<UByte>(BINARY_TYPE_UBYTE.toUByte(), 1, { instance, byteBuffer -> byteBuffer.put(instance.toByte()) }, {it.get().toUByte()})
