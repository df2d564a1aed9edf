/*
 * Holds a mutable list of Stamp objects in one replaceable property.
 */
package com.dalbevo.slowtime.utils

data class UserStampWrapper(var stamps: MutableList<Stamp>)
