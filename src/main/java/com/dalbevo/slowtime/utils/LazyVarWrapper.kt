/*
 * Stores a getter lambda and a setter lambda; getV and setV replace any earlier one, and both stay
 * null until set.
 */
package com.dalbevo.slowtime.utils

/***
 * 可读可写的委托
 */
class LazyVarWrapper<T> {
    var _get: (() -> T)? = null
    var _set: ((T) -> Unit)? = null

    /***
     * 获取值的回调
     */
    fun getV(onSuccess: () -> T) {
        this._get = onSuccess
    }

    /***
     * 设置值的回调
     */
    fun setV(onset: (T) -> Unit) {
        this._set = onset
    }

}
