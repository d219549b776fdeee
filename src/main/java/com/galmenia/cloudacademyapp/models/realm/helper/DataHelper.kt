package com.galmenia.cloudacademyapp.models.realm.helper

import android.content.Context
import io.realm.Realm

/**
 * The app's local database: set up once by the application, emptied when the session is reset.
 */
class DataHelper private constructor() {

    val defaultInstance: Realm get() = Realm.getDefaultInstance()

    fun init(context: Context) = Realm.init(context)

    /** Deletes everything stored locally. */
    fun deleteAll() = defaultInstance.deleteAll()

    companion object {
        private val instance = DataHelper()

        @JvmStatic
        fun getInstance() = instance
    }
}
