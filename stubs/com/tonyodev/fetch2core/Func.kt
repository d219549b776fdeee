// Stand-in for the Fetch download library (not served by any registry): the result callback.
package com.tonyodev.fetch2core

fun interface Func<R> {
    fun call(result: R)
}
