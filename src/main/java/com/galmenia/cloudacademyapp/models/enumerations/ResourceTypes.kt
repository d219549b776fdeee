package com.galmenia.cloudacademyapp.models.enumerations

/**
 * How a resource is opened, from its metadata type. FAKE is a resource with nothing to open.
 * label names the open button's target; empty means the file's extension is shown instead.
 */
enum class ResourceTypes(private val type: String, val label: String) {
    VIDEO("video", "video"),
    PDF("pdf", ""),
    WEB("web", "link"),
    FAKE("fake", "");

    override fun toString(): String = type

    /** The MIME types of its files, the usual one first. */
    val rawMimeType: List<String>
        get() = when (this) {
            VIDEO -> listOf("video/mp4")
            PDF -> listOf("application/pdf")
            WEB -> listOf("text/html")
            FAKE -> emptyList()
        }

    companion object {
        @JvmStatic
        fun getResourceType(type: String?): ResourceTypes =
            values().firstOrNull { it.type.equals(type, ignoreCase = true) } ?: FAKE
    }
}
