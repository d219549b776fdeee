/*
 * Stores each string in a file named by the SHA-1 hex of its key plus .json, written first to a
 * .tmp file and then renamed over the entry. A read touches the file's modified time, which trim
 * uses as the recency order, and every public method synchronizes on the instance. Instances come
 * only from open, which empties the directory when the stored version differs.
 */
package helpers

import java.io.File
import java.security.MessageDigest

/**
 * A size-capped cache of strings in a directory, one file per key. When the total passes maxBytes
 * the least recently used entries are removed. A different appVersion empties the directory.
 */
class DiskCache private constructor(private val directory: File, private val maxBytes: Long) {

    class Snapshot(private val file: File) {
        fun string(): String = file.readText()
    }

    @Synchronized
    operator fun get(key: String): Snapshot? {
        val file = fileFor(key)
        if (!file.exists()) return null
        file.setLastModified(System.currentTimeMillis())
        return Snapshot(file)
    }

    @Synchronized
    fun put(key: String, value: String) {
        val file = fileFor(key)
        val temp = File(directory, file.name + ".tmp")
        temp.writeText(value)
        temp.renameTo(file)
        trim(file)
    }

    @Synchronized
    fun remove(key: String) {
        fileFor(key).delete()
    }

    @Synchronized
    fun clear() {
        entries().forEach { it.delete() }
    }

    private fun entries(): List<File> = directory.listFiles { f -> f.name.endsWith(SUFFIX) }?.toList() ?: emptyList()

    /** Removes the least recently used entries over the limit, never the one just written. */
    private fun trim(written: File) {
        // Example: maxBytes 100, older entries of 60 and 50 plus the new 30 total 140; the 60
        // goes, leaving 80. A single value over maxBytes stays.
        var size = entries().sumOf { it.length() }
        for (file in entries().filter { it != written }.sortedBy { it.lastModified() }) {
            if (size <= maxBytes) break
            size -= file.length()
            file.delete()
        }
    }

    private fun fileFor(key: String): File {
        val digest = MessageDigest.getInstance("SHA-1").digest(key.toByteArray())
        return File(directory, digest.joinToString("") { "%02x".format(it) } + SUFFIX)
    }

    companion object {
        private const val SUFFIX = ".json"
        private const val VERSION_FILE = "version"

        @JvmStatic
        fun open(directory: File?, appVersion: Int, maxBytes: Long): DiskCache {
            requireNotNull(directory) { "cache directory" }
            directory.mkdirs()
            val version = File(directory, VERSION_FILE)
            // The version file lacks the .json suffix, so entries and clear skip it; when it is
            // missing, old entries stay.
            if (version.exists() && version.readText() != appVersion.toString()) {
                directory.listFiles()?.forEach { it.delete() }
            }
            version.writeText(appVersion.toString())
            return DiskCache(directory, maxBytes)
        }
    }
}
