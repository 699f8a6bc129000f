/*
 * One-byte type tags that parsers pass as typeBinaryTag, plus a break marker and the header
 * lengths.
 */
package com.dranetec.coresdk.android.model.parser

const val BINARY_BREAK = 0.toByte()

const val BINARY_TYPE_UBYTE = 1.toByte()
const val BINARY_TYPE_UINT32 = 2.toByte()
const val BINARY_TYPE_DOUBLE = 3.toByte()
const val BINARY_TYPE_DATE = 4.toByte()
const val BINARY_TYPE_INT = 5.toByte()
const val BINARY_TYPE_BOOLEAN = 6.toByte()
const val BINARY_TYPE_FLOAT = 7.toByte()
const val BINARY_TYPE_UINT16 = 8.toByte()

/**
 * Negative tags are stored as signed bytes; the parsers' toUByte conversion adds 256, so -56
 * becomes 200 and -126 becomes 130.
 */
const val BINARY_TYPE_STRING = (-56).toByte()
const val BINARY_TYPE_BATTERY_STATUS = (-76).toByte()
const val BINARY_TYPE_TRACKING_CHANGE_SOURCE = (-90).toByte()
const val BINARY_TYPE_TRACKING_CHANGE_TYPE = (-91).toByte()
const val BINARY_TYPE_INTENT_CHANGE = (-93).toByte()
const val BINARY_TYPE_INTENT_ACTION = (-92).toByte()
const val BINARY_TYPE_TRACKING_REGISTRATION = (-95).toByte()
const val BINARY_TYPE_AVAILABILITY_REGISTRATION = (-94).toByte()
const val BINARY_TYPE_ACTION = (-86).toByte()
const val BINARY_TYPE_OS_LOCATION = (-126).toByte()
const val BINARY_TYPE_EFFECT = (-96).toByte()
const val BINARY_TYPE_OS_ACTIVTY = (-106).toByte()
const val BINARY_TYPE_PEDOMETER = (-65).toByte()
const val BINARY_TYPE_ACTIVITY = (-66).toByte()


/**
 * MapParser and its inner list parser use tag 51, and MapItemParser uses 52.
 */
const val BINARY_TYPE_LIST = 50.toByte()
const val BINARY_TYPE_MAP = 51.toByte()
const val BINARY_TYPE_MAP_ITEM = 52.toByte()
const val BINARY_TYPE_RAWBYTES = 53.toByte()

const val BINARY_TYPE_LOCATION = 110.toByte()
const val BINARY_TYPE_JSON = 100.toByte()
const val BINARY_TYPE_TIMER = 101.toByte()
const val BINARY_TYPE_OUTAGE = 120.toByte()

/**
 * Both the field header and the type header take one byte, since each tag fits in a single Byte.
 */
const val BINARY_FIELD_HEADER_LENGTH = Byte.SIZE_BYTES
const val BINARY_TYPE_HEADER_LENGTH = Byte.SIZE_BYTES
