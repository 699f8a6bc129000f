/*
 * A list that always holds a first element, followed by any others.
 */
@file:JvmName("NonemptyListKt")

package com.dranetec.sdk.utils

class NonEmptyList<T> (first: T, rest: List<T> = emptyList()) {
    val elements = mutableListOf<T>(first).also { it.addAll(rest) }
    override fun toString(): String = elements.toString()
    companion object {
        // Throws IndexOutOfBoundsException on an empty list, since list[0] does not exist.
        fun <T> fromList(list: List<T>): NonEmptyList<T> {
            return NonEmptyList(list[0], list.subList(1, list.size))
        }
    }
}

fun <E> List<E>.asNonEmpty(): NonEmptyList<E> {
    return NonEmptyList.fromList(this)
}
