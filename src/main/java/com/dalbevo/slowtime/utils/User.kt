/*
 * Mutable user record extending BaseModel; every field has a default, so it can be built with no
 * arguments, sex starting as 男.
 */
package com.dalbevo.slowtime.utils

data class User(var id: String = "",
                var sex: String = "男",
                var nickname: String = "",
                var phoneNumber: String = "",
                var userHash: String = "",
                var profile: String = "",
                var accessToken: String = "",
                var zipCode: String = ""): BaseModel()
