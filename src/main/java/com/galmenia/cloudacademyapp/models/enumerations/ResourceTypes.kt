package com.galmenia.cloudacademyapp.models.enumerations

/**
 * How a resource is opened, from its metadata type. FAKE is a resource with nothing to open.
 */
enum class ResourceTypes(private val type: String) {
    VIDEO("video"),
    PDF("pdf"),
    WEB("web"),
    FAKE("fake");

    override fun toString(): String = type

    companion object {
        @JvmStatic
        fun getResourceType(type: String?): ResourceTypes =
            values().firstOrNull { it.type.equals(type, ignoreCase = true) } ?: FAKE
    }
}
