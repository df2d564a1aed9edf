/*
 * Holds one user value delegated to Pref under key "user" in the default preferences, defaulting
 * to User().
 */
package com.dalbevo.slowtime.utils

import com.dalbevo.slowtime.base.MyApplication

object PrefWrapper {
    var _user: User by Pref(MyApplication.slowApplication.defaultPreferences, "user", User())
}
