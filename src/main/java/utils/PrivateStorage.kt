package utils

import android.content.Context
import java.io.File

/** The app-private folder that downloads are saved under. */
fun getPrivateCacheRoot(context: Context): File = context.filesDir
