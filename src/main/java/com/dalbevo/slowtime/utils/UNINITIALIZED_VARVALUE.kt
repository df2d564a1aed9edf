/*
 * Sentinel object that marks a SynchronizedLazyImpl value as not yet set.
 */
package com.dalbevo.slowtime.utils

internal object UNINITIALIZED_VARVALUE
