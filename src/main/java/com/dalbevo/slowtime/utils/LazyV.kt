package com.dalbevo.slowtime.utils

/**
 * The extensions in Lazyvar.kt let any LazyV back a property declared with by.
 */
interface LazyV<T> {
    /**
     * The lazily initialized value; it can be replaced through the setter.
     */
    var value: T

    /**
     * Returns `true` if a value for this instance has been initialized, and `false` otherwise.
     */
    fun isInitialized(): Boolean
}
