/*
 * Serializable friend record; every field but zipCode has a default, so constructor calls must
 * pass zipCode.
 */
package com.dalbevo.slowtime.utils

data class Friend(var sex: String = "女", var nickname: String = "",
                  var userHash: String = "", var profile: String = "",
                  var hasNewMail: Boolean = false, var phoneNumber: String = "",
                  val zipCode: String) : BaseModel()
