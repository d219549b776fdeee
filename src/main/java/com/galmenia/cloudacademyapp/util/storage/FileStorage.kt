package com.galmenia.cloudacademyapp.util.storage

import android.content.Context
import q6.PathEncoder
import utils.getPrivateCacheRoot
import java.io.File

/**
 * Places files under the app's private downloads folder. A path already under the folder stays
 * as it is; any other path is taken relative to it. Parent folders are created.
 */
class FileStorage private constructor() {

    fun getFile(path: String, context: Context): File {
        val root = getPrivateCacheRoot(context)
        val file = if (path.startsWith(root.path + File.separator)) File(path) else File(root, path)
        file.parentFile?.mkdirs()
        return file
    }

    /** An entity's file in the older layout: type/subType/id, with the id Base64-encoded on request. */
    fun getEntityFile(context: Context, type: String, subType: String, id: String, encodeId: Boolean): File =
        getFile("$type/$subType/${if (encodeId) PathEncoder.encodeBase64(id) else id}", context)

    companion object {
        private val instance = FileStorage()

        @JvmStatic
        fun getInstance() = instance
    }
}
