package com.galmenia.cloudacademyapp.util

import helpers.JsonFileStore
import java.io.File

/**
 * Reads and writes JSON text and files (API bodies, the entity files stored beside downloads)
 * with the app's one mapper, JsonFileStore's.
 */
object JsonUtils {

    private val mapper get() = JsonFileStore.objectMapper()

    /** The object read from [json], or null when the text is not a [type]. */
    @JvmStatic
    fun <T> fromJson(json: String?, type: Class<T>): T? =
        json?.let { runCatching { mapper.readValue(it, type) }.getOrNull() }

    /** The object stored in [file], or null when it is missing or unreadable. */
    @JvmStatic
    fun <T> convert(file: File, type: Class<T>): T? =
        file.takeIf { it.exists() }?.let { runCatching { mapper.readValue(it, type) }.getOrNull() }

    @JvmStatic
    fun write(file: File, value: Any?) {
        file.parentFile?.mkdirs()
        mapper.writeValue(file, value)
    }
}
