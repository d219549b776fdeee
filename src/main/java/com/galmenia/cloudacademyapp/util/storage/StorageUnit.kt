/*
 * Storage units as byte counts, each step 1024 times the last.
 */
package com.galmenia.cloudacademyapp.util.storage

enum class StorageUnit(val bytes: Long) {
    BYTE(1L), KILOBYTE(1L shl 10), MEGABYTE(1L shl 20), GIGABYTE(1L shl 30)
}
