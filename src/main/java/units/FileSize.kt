/*
 * Binary size units in bytes: each step is 1024 times the last, so MEGABYTE is 1048576.
 */
package units

enum class FileSize(val sizeInBytes: Int) {
    BYTE(1),
    KILOBYTE(1024),
    MEGABYTE(1024 * 1024)
}
