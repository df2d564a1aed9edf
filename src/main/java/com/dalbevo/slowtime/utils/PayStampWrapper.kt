/*
 * Holds a list of string-to-string maps under the property stamps.
 */
package com.dalbevo.slowtime.utils

data class PayStampWrapper(var stamps:List<Map<String,String>>)
