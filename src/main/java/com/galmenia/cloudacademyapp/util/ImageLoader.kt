package com.galmenia.cloudacademyapp.util

import android.content.Context
import com.squareup.picasso.Picasso

/**
 * The app's Picasso. Picasso.get() needs its content provider, which this app does not declare,
 * so the instance is built here once from the application context.
 */
object ImageLoader {
    private var picasso: Picasso? = null

    @JvmStatic
    @Synchronized
    fun with(context: Context): Picasso =
        picasso ?: Picasso.Builder(context.applicationContext).build().also { picasso = it }
}
