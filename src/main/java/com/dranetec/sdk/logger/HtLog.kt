/*
 * A global logger that writes any value as one Android log line, tagged "dranetec-sdk:" plus
 * optional Tags. The level helpers v, d, i, w and e all pass to log with a fixed channel.
 * logException builds a structured map, which log turns into JSON. The shared isLoggingEnabled
 * flag gates every call, and errors raised while formatting are logged instead of thrown.
 */
package com.dranetec.sdk.logger

import android.util.Log
import com.dranetec.sdk.utils.clearJsonStrings
import com.dranetec.sdk.utils.isMapStringAny
import com.dranetec.sdk.utils.toJson

object HtLog {
    const val SDK_TAG = "dranetec-sdk"
    /**
     * A mutable global switch; when it is false, log returns at once, so every helper and
     * logException write nothing.
     */
    var isLoggingEnabled = true

    @JvmOverloads
    fun v(txt: Any, tags: Tags? = null, channel: LogChannel = LogChannel.VERBOSE) {
        log(txt, tags, channel)
    }

    @JvmOverloads
    fun d(txt: Any, tags: Tags? = null) {
        log(txt, tags, LogChannel.DEBUG)
    }

    @JvmOverloads
    fun i(txt: Any, tags: Tags? = null) {
        log(txt, tags, LogChannel.INFO)
    }

    @JvmOverloads
    fun w(txt: Any, tags: Tags? = null) {
        log(txt, tags, LogChannel.WARN)
    }

    @JvmOverloads
    fun e(txt: Any, tags: Tags? = null) {
        log(txt, tags, LogChannel.ERROR)
    }

    @JvmOverloads
    fun logException(e: Throwable, id: String? = null, tags: Tags? = null) {
        // Logged on ERROR as a map such as {exception=IOException, message=..., id=...}. The
        // message may be null and the id is added only when one is given. The json tag is always
        // included, and the caller's tags are added to it.
        e(mutableMapOf("exception" to e::class.java.simpleName,
                "message" to e.message).also {
            if (id != null) {
                it["id"] = id
            }
        }, Tags(Tag.json).also { allTags ->
            tags?.tags.orEmpty().forEach(allTags::add)
        })
    }

    @JvmOverloads
    fun log(txt: Any, tags: Tags? = null, channel: LogChannel = LogChannel.VERBOSE) {
        if (isLoggingEnabled) {
            try {
                // Maps that pass isMapStringAny are cleaned by clearJsonStrings before they are
                // turned into JSON. Other maps and lists go straight to JSON. Anything else uses
                // toString, with newlines changed to spaces so the entry stays on one line.
                val message: String = when {
                    txt is Map<*, *> -> {
                        if (txt.isMapStringAny()) {
                            (txt as Map<String, Any>).clearJsonStrings().toJson()
                        } else {
                            txt.toJson()
                        }
                    }
                    txt is List<*> -> txt.toJson()
                    else -> txt.toString().replace("\n", " ")
                }
                // Any channel not matched below writes nothing.
                @Suppress("NON_EXHAUSTIVE_WHEN")
                when (channel) {
                    LogChannel.VERBOSE -> Log.v(createTag(tags), message)
                    LogChannel.DEBUG -> Log.d(createTag(tags), message)
                    LogChannel.INFO -> Log.i(createTag(tags), message)
                    LogChannel.WARN -> Log.w(createTag(tags), message)
                    LogChannel.ERROR -> Log.e(createTag(tags), message)
                }
            } catch (e: Exception) {
                // Errors raised while formatting or writing are logged on ERROR with the exception
                // class, so they do not reach the caller.
                log("Logger exception - ${e::class.java}: ${e.message}", tags, LogChannel.ERROR)
            }
        }
    }

    /**
     * With no tags the result is "dranetec-sdk:"; otherwise the Tags text follows the colon.
     */
    private fun createTag(tags: Tags?) = "$SDK_TAG:${tags ?: ""}"
}
