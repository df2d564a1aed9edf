/*
 * Lets the signed-in user write feedback and post it to the system user's account. initData fills
 * the layout and locks the sender field. The send button checks that the body has text, then calls
 * postMail. postMail sends a JSON body with the user's access token and closes the screen two
 * seconds after a successful reply.
 */
package com.dalbevo.slowtime.setting

import android.os.Bundle
import com.google.gson.Gson
import com.velrorio.demo.https.ProgressSubscriber
import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.base.BaseActivity
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.utils.AndroidTransfrom
import com.dalbevo.slowtime.utils.MailContentWrapper
import com.dalbevo.slowtime.utils.ResultData
import com.dalbevo.slowtime.utils.api
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.activity_letter_write.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.jetbrains.anko.sdk25.coroutines.onClick

class ReportActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_letter_write)
        initData()
        registerEvent()
    }
    fun initData(){
        tv_right.text="发送"
        tv_title.text="意见反馈"
        // The sender line is the nickname, a newline, then today's date from the pattern;
        // disabling the field next keeps it read-only.
        et_from.setText(MyApplication.slowApplication.user.nickname+"\n"+SimpleDateFormat("yyyy年MM月dd日").format(Date(System.currentTimeMillis())))
        et_from.isEnabled=false
        et_letter.setText("从前慢:\n       ")
        et_letter.requestFocus()
    }
    fun registerEvent(){
        tv_right.onClick {
            // Any nonzero length passes, including the prefilled text or whitespace alone.
            if (et_letter.text.toString().length!=0){
                postMail()
            }else{
                MyApplication.slowApplication.showToast("信件内容为空")
            }
        }
    }
    fun postMail(){
        // Gson serializes this into a JSON object whose toUser holds the system user hash and
        // whose content holds the letter text.
        val map = mapOf("toUser" to MyApplication.slowApplication.systemUserhash, "content" to "${et_letter.text}")
        val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(map))

        // Only onSuccess is overridden here, so any other outcome goes to ProgressSubscriber's own
        // handling.
        api.postMail(body,MyApplication.slowApplication.user.accessToken)
                .compose(AndroidTransfrom(this))
                .subscribe(object : ProgressSubscriber<ResultData<MailContentWrapper>>(this@ReportActivity){
                    override fun onSuccess(t: ResultData<MailContentWrapper>) {
                        MyApplication.slowApplication.showToast("已发送")
                        // finish waits 2000 ms on the base class's handler after the toast is
                        // shown.
                        handler.postDelayed({finish()},2000)
                    }
                })
    }
}
