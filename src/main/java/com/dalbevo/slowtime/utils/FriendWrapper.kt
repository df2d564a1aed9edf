/*
 * Holds the user list returned by the friends and recommends calls.
 */
package com.dalbevo.slowtime.utils

data class FriendWrapper(var users: MutableList<Friend>)
