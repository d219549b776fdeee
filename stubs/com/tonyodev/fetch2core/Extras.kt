// Stand-in for the Fetch download library (not served by any registry): key/value extras carried by
// a request. Only the members the app calls.
package com.tonyodev.fetch2core

open class Extras(protected val data: MutableMap<String, String> = mutableMapOf()) {

    val map: Map<String, String>
        get() = data.toMap()

    fun getString(key: String, defaultValue: String): String = data[key] ?: defaultValue

    fun toMutableExtras(): MutableExtras = MutableExtras(data.toMutableMap())
}

class MutableExtras(data: MutableMap<String, String> = mutableMapOf()) : Extras(data) {

    fun putString(key: String, value: String) {
        data[key] = value
    }
}
