/* Stand-in for React Native's Promise: how an asynchronous native method answers JavaScript. */
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)
    fun reject(throwable: Throwable)
}
