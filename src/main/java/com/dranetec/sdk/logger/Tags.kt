package com.dranetec.sdk.logger

/**
 * Names joined with ":" into the logcat tag after "dranetec-sdk:", e.g. "EventsQueue:events:json".
 */
class Tags(name: String) {
    internal val tags = mutableListOf(name)

    constructor(source: Class<*>) : this(source.simpleName)

    internal constructor(tag: Tag) : this(tag.name)

    @JvmName("add")
    internal fun add(tag: Tag): Tags = add(tag.name)

    internal fun add(tag: String): Tags = apply { tags.add(tag) }

    override fun toString() = tags.joinToString(":")
}
