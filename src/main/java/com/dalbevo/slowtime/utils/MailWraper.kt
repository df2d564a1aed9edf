/*
 * Wraps a MutableList of Mail summaries, which holders can add to or remove from in place.
 */
package com.dalbevo.slowtime.utils

data class MailWraper(var mails : MutableList<Mail>)
