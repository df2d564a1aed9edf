/*
 * Full mail body; fromUser and toUser have no defaults, so every construction must supply both
 * users.
 */
package com.dalbevo.slowtime.utils

data class MailContent(var id: String = "0", var content :String = "",
					   var isRead: Boolean = true, var emailType : Int = 1,
					   var updateTime :String = "2018年1月14号",
					   var fromUser: MailUser, var toUser: MailUser,
					   var stampIcon :String = "") : BaseModel()
