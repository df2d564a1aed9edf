/*
 * Double-checked lazy value whose first read runs the initializer once under a lock, while later
 * reads skip the lock. Assignments go to the setter first and are then cached, so a write before
 * any read means the initializer never runs.
 */
package com.dalbevo.slowtime.utils

// Lazily initialized value; writes are handed to [setter] and become the cached value.
internal class SynchronizedLazyImpl<T>(initializer: () -> T,seter: (T)->Unit, lock: Any? = null) : LazyV<T> {
    private var initializer: (() -> T)? = initializer
    private var setter:(T)->Unit = seter
    /**
     * Starts as the sentinel so that a cached null T can still be told apart from an unset value.
     */
    @Volatile private var _value: Any? = UNINITIALIZED_VARVALUE
    private val lock = lock ?: this

    override var value: T
        get(): T {
            val _v1 = _value
            if (_v1 !== UNINITIALIZED_VARVALUE) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            // Rechecks under the lock so that concurrent first readers run the initializer at most
            // once.
            return synchronized(lock) {
                val _v2 = _value
                if (_v2 !== UNINITIALIZED_VARVALUE) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                }
                else {
                    val _v: T = initializer!!()
                    _value = _v
                    // Drops the initializer after use, releasing what it captured, because _value
                    // is now set and later reads never reach this branch.
                    initializer = null
                    _v
                }
            }
        }
        set(value) {
            // Runs outside the lock, and if the setter throws, the cached value stays unchanged.
            setter(value)
            _value = value
        }

    override fun isInitialized(): Boolean = _value !== UNINITIALIZED_VARVALUE

    /**
     * Reads value only when already initialized, so printing never triggers the initializer.
     */
    override fun toString(): String = if (isInitialized()) "${value}" else "Lazy value not initialized yet."
}
