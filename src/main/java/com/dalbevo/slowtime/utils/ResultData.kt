/*
 * Generic result holder pairing a code and message with a nullable data payload.
 */
package com.dalbevo.slowtime.utils

data class ResultData<T>(var code: String="", var message: String="", var data: T?)
