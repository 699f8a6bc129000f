/*
 * Parses lists by delegating each item to the given itemsParser.
 */
package com.dranetec.coresdk.android.model.parser

class ListParser<T>(itemsParser: Parser<T>) :
    DynamicSizeObjectParser<T>(itemsParser, BINARY_TYPE_LIST.toUByte(), true)
