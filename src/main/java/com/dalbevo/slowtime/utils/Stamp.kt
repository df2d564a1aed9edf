/*
 * Plain data holder for a stamp, with price kept as a string defaulting to "0".
 */
package com.dalbevo.slowtime.utils

data class Stamp(var id: String = "", var count: Int = 0, var price: String = "0", var icon: String = "http://media.example/images/stamp/xxx") {

}
