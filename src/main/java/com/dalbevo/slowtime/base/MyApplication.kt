/*
 * Holds app-wide state: lazily built services (the WX API client and a private SharedPreferences
 * file named "slow"), device and version info, a built-in system user, and the current user. The
 * current user is saved to preferences on every assignment and reloaded from them while the
 * in-memory copy has an empty userHash. onCreate stores the instance in the companion so other
 * code can reach it, then registers the app with the WX API. showToast reuses one Toast across
 * calls, and both message helpers apply the same asset font.
 */
package com.dalbevo.slowtime.base

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.support.design.widget.Snackbar
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.utils.CommonUtils
import com.dalbevo.slowtime.utils.User
import com.dalbevo.slowtime.utils.findPreference
import com.dalbevo.slowtime.utils.putPreference

class MyApplication : Application() {
    var toast: Toast? = null
    /**
     *微信api
     */
    val api by lazy {
        WXAPIFactory.createWXAPI(this, CommonUtils.APP_ID,false)
    }
    /**
     * 系统默认SharedPreferences
     */
    val defaultPreferences: SharedPreferences by lazy {
        this.getSharedPreferences("slow", Context.MODE_PRIVATE)
    }
    /**
     * 当前用户，保存，提取
     */
    var user: User = User()
        get() = if (field.userHash.isEmpty()) //如果没有，则查询是否有保存
            defaultPreferences.findPreference("user",User())
        else
            field
        set(value) {
        field = value //保存数据到对象
        // Each assignment is also written to preferences, so after a restart the getter can read
        // this user back.
        defaultPreferences.putPreference("user",value)
    }
    /**
     * 获取版本号
     */
    val apkversion by lazy {
        try {
            val manager = this.packageManager
            val info = manager.getPackageInfo(this.packageName, 0)
            info.versionName
        } catch (e: Exception) {
            e.printStackTrace()
            "0.0.0"
        }
    }
    /**
     * 系统默认用户userhash
     */
    val systemUserhash = "fada86a2edd34c4d9e7aaa5f587b4654"
    /**
     * 系统默认用户
     */
    val systemUser by lazy {
        User("32", "从前慢", "66666666666", "fada86a2edd34c4d9e7aaa5f587b4654",
                "我是系统默认好友，如果您对系统有什么疑问或者建议可以直接给我发信，免费的哦～",
                "d53c596fe47644ee8d681a8eeb8e4658", "100000")
    }

    /**
     * 获取手机品牌
     */
    val brand by lazy {
        Build.BRAND
    }
    /**
     * 获取手机型号
     */
    val phonetype by lazy {
        Build.MODEL
    }
    /**
     * 获取安卓版本号
     */
    val androidversion by lazy {
        Build.VERSION.RELEASE
    }
    companion object {
        lateinit var slowApplication: MyApplication
            private set
    }

    /**
     * 自定义toast
     */
    fun showToast(info: String) {
        // The first call creates and styles the toast; later calls only replace its text, so a
        // quick series of messages updates one toast. Both paths pad the text with a tab on each
        // side.
        if (toast == null) {
            toast = Toast.makeText(this, "\t" + info + "\t", Toast.LENGTH_SHORT)//使用参数初始化toast
            toast!!.setGravity(Gravity.CENTER, 0, 0)
            // A text toast has a view to style only where the system does not draw it.
            if (toast!!.view != null) {
                val layout = toast!!.view as LinearLayout
                layout.setBackgroundColor(Color.parseColor("#000000"))
                val v = toast!!.view.findViewById<TextView>(android.R.id.message)
                val customFont = Typeface.createFromAsset(assets, "fangzheng_liukai.ttf")
                v.typeface = customFont
                v.setTextColor(Color.WHITE)
            }
        } else {
            toast!!.setText("\t" + info + "\t")
        }
        toast!!.show()
    }

    /**
     * 自定义snackbar
     */
    fun showSnackbar(v: View, msg: String) {
        // The duration 2000 is taken as milliseconds, which Snackbar accepts alongside its LENGTH
        // constants.
        val snack = Snackbar.make(v, msg, 2000)
        val tvSnackbarText = snack.view.findViewById<TextView>(R.id.snackbar_text)
        val customFont = Typeface.createFromAsset(assets, "fangzheng_liukai.ttf")
        tvSnackbarText.typeface = customFont
        snack.show()

    }

    override fun onCreate() {
        // Assigned first so code run from onCreate can use slowApplication. Reading it before this
        // line throws.
        slowApplication = this
        // The boolean result of registerApp is only logged.
        Log.e("testwx",api.registerApp(CommonUtils.APP_ID).toString())
        super.onCreate()
    }
}
