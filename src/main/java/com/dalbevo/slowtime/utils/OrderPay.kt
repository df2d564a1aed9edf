/*
 * Holds one payment order's fields as strings, each defaulting to empty and serializable.
 */
package com.dalbevo.slowtime.utils

import java.io.Serializable

data class OrderPay (
        var  appID: String = "",
        var  partnerId: String = "",
        var  nonceStr: String = "",
        var  sign: String = "",
        var  prepayID: String = "",
        var  tempStamp: String = ""
) : Serializable
