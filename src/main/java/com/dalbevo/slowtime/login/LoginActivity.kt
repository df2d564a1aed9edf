/*
 * Drives a phone-number login screen that requests a one-time code, then signs in with it. A tap
 * on the code label validates the number, posts it as JSON and starts a countdown that keeps the
 * label disabled for resends. A tap on next posts the number and a six-character code, stores the
 * returned user and picks the next screen. The countdown state lives in timerTask and timerIndex;
 * startInteval, its own tick handler and onPause all read or reset them, so any change to the
 * label texts must keep all three in step.
 */
package com.dalbevo.slowtime.login

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.Log
import com.google.gson.Gson
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindToLifecycle
import com.dalbevo.slowtime.MainActivity
import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.base.BaseActivity
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.setting.ProtocolActivity
import com.dalbevo.slowtime.utils.AndroidTransfrom
import com.dalbevo.slowtime.utils.api
import com.dalbevo.slowtime.view.FontEditText
import com.dalbevo.slowtime.view.FontTextView
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import okhttp3.MediaType
import okhttp3.RequestBody
import org.jetbrains.anko.find
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class LoginActivity : BaseActivity() {
    /**
     * Live countdown subscription; null before the first code request, and disposed when the
     * countdown ends or the screen pauses.
     */
    var timerTask: Disposable? = null
    /**
     * Seconds still to show; each tick prints it and lowers it, and 60 is restored whenever the
     * countdown stops.
     */
    var timerIndex = 60
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initData()
        registerEvent()
    }

    fun initData() {
        var view = find<FontTextView>(R.id.tv_protocol)
        var text = SpannableString("进入即表示同意用户协议")
        // Underlines indexes 7 up to 11 (end excluded), the last four characters of the
        // 11-character notice.
        text.setSpan(UnderlineSpan(), 7, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        view.text = (text)
    }


    /**
     * 手机号验证
     */
    fun isPhoneLegal(  str:String):Boolean  {
        // Accepts a number if either the mainland or the Hong Kong pattern matches the whole
        // string.
        return  isChinaPhoneLegal(str) || isHKPhoneLegal(str)
    }

    /**
     * 验证大陆手机号
     */
    fun isChinaPhoneLegal( str:String):Boolean {
        // Matches 11 digits starting with 13 to 19, with allowed third digits per prefix; 134 also
        // limits the fourth digit to 0-8.
        val  regExp ="^134[0-8]\\d{7}$|^13[^4]\\d{8}$|^14[5-9]\\d{8}$|^15[^4]\\d{8}$|^16[2567]\\d{8}$|^17[0-8]\\d{8}$|^18[\\d]{9}$|^19[0-35-9]\\d{8}$"
        val  p = Pattern.compile(regExp);
        val  m = p.matcher(str);
        return  m.matches();
    }

    /**
     * 验证香港手机号
     */
    fun isHKPhoneLegal( str:String):Boolean {
        // Eight digits whose first digit is 5, 6, 8 or 9.
        val  regExp = "^(5|6|8|9)\\d{7}$"
        val  p = Pattern.compile(regExp);
        val m = p.matcher(str);
        return m.matches();
    }

    /**
     * Returns the validation result and shows a toast as a side effect when it fails.
     */
    fun checkPhone(phone:String):Boolean {
        var res = isPhoneLegal(phone)
        if(!res){
            MyApplication.slowApplication.showToast("请输入正确的手机号")
        }
        return res
    }
    fun registerEvent(){
        find<FontTextView>(R.id.tv_protocol).onClick {
            startActivity<ProtocolActivity>()
        }

        find<FontTextView>(R.id.tv_code).onClick {
            var phone = find<FontEditText>(R.id.et_phone).text.toString().trim()
            // The idle label contains the matched text but the countdown label does not, so a tap
            // during the countdown sends nothing.
            if(checkPhone(phone)&&find<FontTextView>(R.id.tv_code).text.toString().contains("验证码")){
                find<FontEditText>(R.id.et_code).requestFocus()
                startInteval()
                api.loginCode(RequestBody.create(MediaType.parse("application/json"), Gson().toJson(mapOf("phoneNumber" to phone))))
                        .compose(AndroidTransfrom(this@LoginActivity))
                        .subscribe({
                            when(it.code){
                                "OK" ->{
                                    MyApplication.slowApplication.showToast("已发送")
                                }
                                else ->{
                                    MyApplication.slowApplication.showToast(it.message)
                                }
                            }
                        },{
                            MyApplication.slowApplication.showToast("请检查网络设置")
                        })
            }

        }
        find<FontTextView>(R.id.tv_next).onClick {
            var phone = find<FontEditText>(R.id.et_phone).text.toString().trim()
            var code = find<FontEditText>(R.id.et_code).text.toString().trim()
            // Anything but exactly six characters is dropped without a message.
            if(checkPhone(phone)&&code.length==6){

                api.login(RequestBody.create(MediaType.parse("application/json"), Gson().toJson(mapOf("phoneNumber" to phone,"loginCode" to code))))
                        .compose(AndroidTransfrom(this@LoginActivity))
                        .subscribe({
                            when(it.code){
                                "OK" ->{
                                    MyApplication.slowApplication.user = it.data!!.user
                                    // An empty nickname opens InfoActivity without finishing, so
                                    // back returns here; otherwise this screen is closed after
                                    // MainActivity starts.
                                    if(it.data!!.user.nickname.length == 0){
                                        startActivity<InfoActivity>()
                                    }else{
                                        startActivity<MainActivity>()
                                        finish()
                                    }

                                }
                                else ->{
                                    MyApplication.slowApplication.showToast(it.message)
                                }
                            }
                        },{
                            MyApplication.slowApplication.showToast("请检查网络设置")
                        })
            }

        }
    }
    fun startInteval(){
        // Only a timer that is still running makes this return early; a disposed one is replaced.
        if(timerTask!=null){
            if(timerTask?.isDisposed!!){
            }else{
                return
            }
        }
        find<FontTextView>(R.id.tv_code).textColor=resources.getColor(R.color.colorinteval)

        // The first tick comes after one second; ticks one to sixty show 60 down to 1, and tick
        // sixty-one resets the label and stops, roughly sixty-one seconds in all.
        timerTask = Flowable.interval(1,TimeUnit.SECONDS).bindToLifecycle(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(){
                    if(timerIndex==0){
                        timerIndex = 60
                        find<FontTextView>(R.id.tv_code).textColor=Color.BLACK
                        find<FontTextView>(R.id.tv_code).text = "获取验证码"
                        timerTask!!.dispose()
                    }else{
                        find<FontTextView>(R.id.tv_code).text = "重新发送($timerIndex)"
                        timerIndex -- 
                    }
                }
    }

    override fun onPause() {
        super.onPause()
        // Stopping here and restoring the idle label and count lets the next code tap pass the
        // label check and start a fresh countdown.
        timerTask?.dispose()
        timerIndex = 60
        find<FontTextView>(R.id.tv_code).textColor=Color.BLACK
        find<FontTextView>(R.id.tv_code).text = "获取验证码"
    }
}
