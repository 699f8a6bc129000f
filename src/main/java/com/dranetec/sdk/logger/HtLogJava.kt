package com.dranetec.sdk.logger

/**
 * Static entry points to HtLog for Java callers.
 */
object HtLogJava {
    @JvmStatic
    fun v(txt: String, tags: Tags) = HtLog.v(txt, tags)

    @JvmStatic
    fun d(txt: String, source: Class<*>) = HtLog.d(txt, Tags(source))
}
