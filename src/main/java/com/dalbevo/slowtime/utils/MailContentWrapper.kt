/*
 * Holds exactly one MailContent in a mutable mail property, as a single-field container.
 */
package com.dalbevo.slowtime.utils

data class MailContentWrapper(var mail: MailContent)
