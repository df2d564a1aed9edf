/*
 * A mail summary extending BaseModel; every field has a default, so a no-argument construction
 * works.
 */
package com.dalbevo.slowtime.utils

data class Mail(var id: String = "", var abstract: String = "", var isRead: Boolean = false, var emailType : Int = 1, var updateTime :String = "") : BaseModel()
