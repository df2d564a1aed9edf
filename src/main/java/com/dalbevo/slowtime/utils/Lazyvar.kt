/*
 * Lets a LazyV act as a property delegate through getValue and setValue, and builds one with
 * lazyvar, whose block must set both a getter and a setter on its wrapper.
 */
package com.dalbevo.slowtime.utils

import kotlin.reflect.KProperty

operator fun <T> LazyV<T>.getValue(thisRef: Any?, property: KProperty<*>): T {
    return value
}

operator fun <T> LazyV<T>.setValue(thisRef: Any?, property: KProperty<*>, mvalue: T) {
    this.value = mvalue
}

fun <T> lazyvar(init: LazyVarWrapper<T>.() -> Unit): LazyV<T?> {
    val wrap = LazyVarWrapper<T?>()

    init.invoke(wrap as LazyVarWrapper<T>)
    // If init skips getV or setV, the !! here throws NullPointerException.
    return SynchronizedLazyImpl(wrap._get!!, wrap._set!!) as LazyV<T?>
}
