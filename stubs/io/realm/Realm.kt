/*
 * Stand-in for Realm Java (io.realm), whose database engine is native code that does not run on
 * the JVM. Only what the app calls: Realm.init, the default instance, deleteAll and close. The
 * default realm is a file under the app's files directory; deleteAll empties it.
 */
package io.realm

import android.content.Context
import java.io.File

class Realm private constructor(val path: File) {

    fun deleteAll() {
        path.deleteRecursively()
        path.mkdirs()
    }

    fun close() {}

    companion object {
        private var directory: File? = null
        private var defaultRealm: Realm? = null

        @JvmStatic
        @Synchronized
        fun init(context: Context) {
            directory = context.filesDir
        }

        @JvmStatic
        @Synchronized
        fun getDefaultInstance(): Realm = defaultRealm ?: Realm(
            File(checkNotNull(directory) { "Call Realm.init(Context) first" }, "default.realm").apply { mkdirs() }
        ).also { defaultRealm = it }
    }
}
