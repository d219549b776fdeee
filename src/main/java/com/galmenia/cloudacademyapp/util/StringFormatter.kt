package com.galmenia.cloudacademyapp.util

import java.util.Locale

object StringFormatter {

    /** String.format in the device's language; a null argument is written as "". */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String =
        String.format(Locale.getDefault(), format, *args.map { it ?: "" }.toTypedArray())

    @JvmStatic
    fun isEmpty(text: CharSequence?): Boolean = text.isNullOrBlank()
}
