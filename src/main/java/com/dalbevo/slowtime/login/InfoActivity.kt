/*
 * Collects a pen name, a self-introduction and a sex choice, sends them to the user-edit API, then
 * opens MainActivity. Text watchers on the two inputs keep remaining-length counters up to date.
 * The submit handler parses those counters back to reject over-long input, so their text must stay
 * a plain integer. The sex field is set by the two toggle labels and sent with the form.
 */
package com.dalbevo.slowtime.login

import android.graphics.Color
import android.os.Bundle
import com.google.gson.Gson
import com.velrorio.demo.https.ProgressSubscriber
import com.dalbevo.slowtime.MainActivity
import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.base.BaseActivity
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.utils.AndroidTransfrom
import com.dalbevo.slowtime.utils.ResultData
import com.dalbevo.slowtime.utils.UsersWrapper
import com.dalbevo.slowtime.utils.api
import com.dalbevo.slowtime.utils.setMale
import com.dalbevo.slowtime.utils.unsetMale
import java.math.RoundingMode
import kotlinx.android.synthetic.main.activity_info.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.textChangedListener
import org.jetbrains.anko.startActivity

class InfoActivity : BaseActivity() {

    /**
     * Starts as the male value, matching initData, which marks tv_man as selected.
     */
    var sex = "男"
    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        initData()
        registerEvent()
    }

    fun initData() {
        tv_title.text = "完善资料"
        // Remaining counters: non-ASCII characters count double, the rest is halved and rounded
        et_name.textChangedListener { afterTextChanged {
            val s1 = et_name.text.toString()
            var length = 0
            for (i in 0..s1.length - 1) {
                if (s1[i].toInt() < 128) {
                    length += 1
                } else {
                    length += 2
                }
            }
            // A 12-unit budget: "ab中" costs 4, so (12-4)/2.0 gives 4; "abc" costs 3, giving 4.5,
            // which HALF_UP rounds to 5. An empty name shows 6.
            val count: Int = ((12 - length) / 2.0).toBigDecimal().setScale(0, RoundingMode.HALF_UP).toInt()
            tv_name_num.text = "" + count
            // Grey while within the budget, red once the count turns negative.
            tv_name_num.setTextColor(if (count >= 0) Color.parseColor("#8C8C8C") else Color.parseColor("#c90000"));
        } }
        et_info.textChangedListener { afterTextChanged {
            val s1 = et_info.text.toString()
            var length = 0
            for (i in 0..s1.length - 1) {
                if (s1[i].toInt() < 128) {
                    length += 1
                } else {
                    length += 2
                }
            }
            // Same scheme with a 100-unit budget. A cost of 101 gives -0.5, which HALF_UP rounds
            // away from zero to -1, so any cost above 100 turns negative.
            val count: Int = ((100 - length) / 2.0).toBigDecimal().setScale(0, RoundingMode.HALF_UP).toInt()
            tv_info_num.text = "" + count
            tv_info_num.setTextColor(if (count >= 0) Color.parseColor("#8C8C8C") else Color.parseColor("#c90000"));
        } }
        tv_man.setMale()
        tv_woman.unsetMale()
    }

    fun registerEvent() {
        // Both handlers flip the two labels together so exactly one appears selected.
        tv_man.onClick {
            sex = "男"
            tv_man.setMale()
            tv_woman.unsetMale()
        }
        tv_woman.onClick {
            sex = "女"
            tv_woman.setMale()
            tv_man.unsetMale()
        }
        tv_next.onClick {
            // Emptiness is checked before each counter is parsed, so an empty field is reported as
            // missing rather than too long.
            if(et_name.text.toString().isEmpty()){
                MyApplication.slowApplication.showToast("请填写笔名")
            }else if(tv_name_num.text.toString().toInt()<0){
                MyApplication.slowApplication.showToast("笔名太长了，修改下吧")
            }else if(et_info.text.toString().isEmpty()){
                MyApplication.slowApplication.showToast("请填写个人介绍")
            }else if(tv_info_num.text.toString().toInt()<0){
                MyApplication.slowApplication.showToast("个人介绍太长了，修改下吧")
            }else {
                // Authenticated with the stored user's access token; the JSON body carries the
                // keys nickName, profile and sex.
                api.edituser(MyApplication.slowApplication.user.accessToken, RequestBody.create(MediaType.parse("application/json"), Gson().toJson(mapOf("nickName" to "${et_name.text}", "profile" to "${et_info.text}", "sex" to sex))))
                        .compose(AndroidTransfrom(this@InfoActivity))
                        .subscribe(object : ProgressSubscriber<ResultData<UsersWrapper>>(this@InfoActivity) {
                            override fun onSuccess(t: ResultData<UsersWrapper>) {
                                // The stored user is replaced before MainActivity is started; a
                                // null data field throws here.
                                MyApplication.slowApplication.user = t.data!!.user
                                startActivity<MainActivity>()
                                super.onSuccess(t)
                            }
                        })
            }
        }
    }
}
