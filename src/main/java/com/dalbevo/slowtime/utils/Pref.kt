/*
 * Delegated property kept under name in the given SharedPreferences: each read calls
 * findPreference with default and each write calls putPreference, with nothing cached between
 * them.
 */
package com.dalbevo.slowtime.utils

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * 可读可写的委托，保存在给定的SharedPreferences里
 */
class Pref<T>(val prefs: SharedPreferences, val name: String, val default: T) : ReadWriteProperty<Any?, T> {

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = prefs.findPreference(name, default)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = prefs.putPreference(name, value)
}
