/*
 * Wraps a single OrderPay as wxpayResponse, extending BaseModel.
 */
package com.dalbevo.slowtime.utils

data class OrderPayWrapper(var wxpayResponse: OrderPay): BaseModel()
