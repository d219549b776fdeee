/* Stand-in for React Native's maps and arrays passed between JavaScript and native code. */
package com.facebook.react.bridge

interface ReadableMap {
    fun hasKey(name: String): Boolean
    fun getString(name: String): String?
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
}

open class WritableNativeMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()
    override fun hasKey(name: String) = values.containsKey(name)
    /**
     * A key that was never put gives null here; React Native's native map throws
     * NoSuchKeyException instead.
     */
    override fun getString(name: String) = values[name] as String?
    override fun putString(key: String, value: String?) {
        values[key] = value
    }
}

interface WritableArray {
    fun size(): Int
    fun getString(index: Int): String?
    fun pushString(value: String?)
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = WritableNativeMap()

    @JvmStatic
    fun createArray(): WritableArray = object : WritableArray {
        private val values = ArrayList<String?>()
        override fun size() = values.size
        override fun getString(index: Int) = values[index]
        override fun pushString(value: String?) {
            values.add(value)
        }
    }
}
