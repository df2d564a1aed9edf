/*
 * Immutable user record: nickname, userHash and zipCode are val, so they are fixed after
 * construction.
 */
package com.dalbevo.slowtime.utils

data class MailUser(val nickname: String, val userHash: String, val zipCode: String) : BaseModel()
