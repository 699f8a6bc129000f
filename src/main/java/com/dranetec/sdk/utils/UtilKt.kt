/*
 * Extension helpers that open a URL in a viewer app and convert between objects, JSON text and
 * maps. A string counts as JSON only when org.json can parse it as an object, so arrays and plain
 * values are kept as text. Gson does serialization and parsing, and clearJsonStrings walks a map
 * recursively, turning JSON-object strings into cleaned nested maps.
 */
@file:JvmName("UtilKt")

package com.dranetec.sdk.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.json.JSONObject

fun Activity.openUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(url)

    this.startActivity(intent)
}

fun String.prettifyJson(): String {
    return try {
        val json = JSONObject(this)
        // Nested levels are indented by four spaces; text that fails to parse comes back
        // unchanged.
        json.toString(4)
    } catch (e: Exception) {
        this
    }
}

fun Any.toPrettyJson(): String {
    return try {
        // Strings skip Gson, which would otherwise wrap them in quotes as a JSON string literal.
        if (this is String) {
            if (this.isJson())
                this.prettifyJson()
            else
                this
        } else {
            val gson = GsonBuilder().setPrettyPrinting().create()
            gson.toJson(this)
        }
    } catch (e: Exception) {
        this.toString()
    }
}

fun Any.toJson(): String {
    return try {
        val gson = GsonBuilder().create()
        gson.toJson(this)
    } catch (e: Exception) {
        this.toString()
    }
}

fun String.parseJson(): Map<String, Any> {
    return try {
        // Gson's default object handling turns every JSON number into a Double, so "3" parses as
        // 3.0.
        Gson().fromJson<Map<String, Any>>(this, Map::class.java)
    } catch (e: Exception) {
        println(this)
        throw e
    }
}

fun Map<String, Any>.clearJsonStrings(): Map<String, Any> {
    val output = mutableMapOf<String, Any>()

    this.forEach { (key, value) ->
        if (value !is Map<*, *> || !value.isMapStringAny()) {
            if (value is String) {
                if (value.isJson()) {
                    output[key] = value.parseJson().clearJsonStrings()
                    return@forEach
                }
            }
            output[key] = value
        } else {
            @Suppress("UNCHECKED_CAST")
            output[key] = (value as Map<String, Any>).clearJsonStrings()
        }
    }

    return output
}

fun String.isJson(): Boolean {
    return try {
        JSONObject(this)
        true
    } catch (e: Exception) {
        false
    }
}

fun <T> asNullable(obj: T): T? = obj

@Suppress("UNCHECKED_CAST")
fun Map<*, *>.isMapStringAny(): Boolean = keys.all { it is String }
