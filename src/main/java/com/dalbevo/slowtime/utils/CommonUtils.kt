/*
 * Holds app-wide constants and a process-wide click debouncer.
 */
package com.dalbevo.slowtime.utils

object CommonUtils {

    val BASEURL = "https://api.example/api/v1/"
    val ASSETPATH = "file:///android_asset/"
    val APP_ID = "WECHAT_APP_ID"
    private var lastClickTime: Long = 0
    private val MIN_CLICK_DELAY_TIME = 200

    // true when this click follows the previous one too closely
    val isFastClick: Boolean
        get() {
            var flag = false
            val curClickTime = System.currentTimeMillis()
            if (curClickTime - lastClickTime < MIN_CLICK_DELAY_TIME) {
                flag = true
            }
            // Every read updates the time, so taps at 0, 150 and 300 ms all read as fast, while
            // the very first read is never fast.
            lastClickTime = curClickTime
            return flag
        }
}
