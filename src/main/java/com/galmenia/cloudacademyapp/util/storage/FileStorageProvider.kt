package com.galmenia.cloudacademyapp.util.storage

import android.content.Context
import android.os.Environment
import utils.getPrivateCacheRoot

/** Sizes in bytes of the device's internal storage and of the app's downloads. */
class FileStorageProvider private constructor() {

    fun totalSpace(): Long = Environment.getDataDirectory().totalSpace

    fun usableSpace(): Long = Environment.getDataDirectory().usableSpace

    fun caUsedSpace(context: Context): Long =
        getPrivateCacheRoot(context).walkTopDown().filter { it.isFile }.sumOf { it.length() }

    companion object {
        @JvmStatic
        val instance = FileStorageProvider()
    }
}
