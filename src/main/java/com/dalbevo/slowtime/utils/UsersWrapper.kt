/*
 * Holds a single User in a mutable property; equality compares that user.
 */
package com.dalbevo.slowtime.utils

data class UsersWrapper(var user: User)
