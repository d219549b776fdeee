package ui

/** The list taps interface under the name the library and dashboard use. */
typealias ItemClickListener<T> = listeners.ItemClickListener<T>
