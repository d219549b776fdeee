package com.galmenia.cloudacademyapp.util

import android.content.Context
import java.io.File

object StreamUtils {
    /** The private folder that holds downloaded content; removed with the app. */
    @JvmStatic
    fun getPrivateCacheDir(context: Context): File = File(context.filesDir, "downloads").apply { mkdirs() }
}
