/*
 * Lets the user edit their nickname, profile text and sex, then sends them to the server. initData
 * fills the fields from the user cached on MyApplication and attaches text watchers. checkName and
 * checkInfo write each field's remaining allowance into a counter view. registerEvent wires the
 * sex toggles and the submit button, which reads those counters back as numbers. On success the
 * returned user replaces the cached one and the screen finishes 1000 ms later.
 */
package com.dalbevo.slowtime.setting

import android.graphics.Color
import android.os.Bundle
import com.google.gson.Gson
import com.velrorio.demo.https.ProgressSubscriber
import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.base.BaseActivity
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.utils.AndroidTransfrom
import com.dalbevo.slowtime.utils.ResultData
import com.dalbevo.slowtime.utils.UsersWrapper
import com.dalbevo.slowtime.utils.api
import com.dalbevo.slowtime.utils.setMale
import com.dalbevo.slowtime.utils.unsetMale
import kotlinx.android.synthetic.main.activity_change.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.textChangedListener
import org.jetbrains.anko.textColor
import java.math.BigDecimal

class ChangeActivity:BaseActivity() {

    /**
     * Stays false until text changes or a sex toggle is tapped; until then submit returns at once
     * and tv_right keeps its faded colour.
     */
    var edit =false
    /**
     * Set from the cached user in initData and then only by the toggles; it is sent in the request
     * exactly as stored.
     */
    lateinit var sex:String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change)
        initData()
        registerEvent()
    }

    fun initData(){
        tv_title.text = "修改资料"
        tv_right.text = "修改"
        tv_right.textColor = Color.parseColor("#50797979")
        et_name.setText(MyApplication.slowApplication.user.nickname)
        et_info.setText(MyApplication.slowApplication.user.profile)
        sex = MyApplication.slowApplication.user.sex

        et_name.textChangedListener {
            afterTextChanged {
                edit=true
                tv_right.textColor = Color.DKGRAY
                checkName()
            }
        }
        et_info.textChangedListener {
            afterTextChanged {
                edit=true
                tv_right.textColor = Color.DKGRAY
                checkInfo()
            }
        }
        // Runs the checks once so the counters match the prefilled text; the submit handler parses
        // the counters, so they must already hold numbers.
        checkName()
        checkInfo()

        // Any value other than "男", including an empty one, selects the woman toggle.
        if (sex == "男"){
            tv_man.setMale()
            tv_woman.unsetMale()
        } else {
            tv_woman.setMale()
            tv_man.unsetMale()
        }

    }

    fun checkName(){
        val editable = et_name.text.toString()
        // ASCII chars count as one, all others as two
        var newlength = 0
        for (singleChar in editable){
            // Each UTF-16 unit is counted on its own, so a character outside the BMP counts as 4.
            newlength += if (singleChar.toInt()<128) 1 else 2
        }

        // The budget is 12 units, and the remainder is halved and rounded half up. "abc" gives
        // (12-3)/2 = 4.5, shown as 5. Two Chinese characters give 4. Thirteen ASCII characters
        // give -0.5, and HALF_UP rounds this away from zero to -1, shown in red.
        val num = BigDecimal(""+(12-newlength)/2.0).setScale(0, BigDecimal.ROUND_HALF_UP).toInt()
        tv_name_num.text = ""+num

        tv_name_num.textColor = if (num>=0) Color.parseColor("#8C8C8C") else Color.parseColor("#c90000")
    }

    fun checkInfo(){
        val editable = et_info.text.toString()
        // ASCII chars count as one, all others as two
        var newlength = 0
        for (singleChar in editable){
            newlength += if (singleChar.toInt()<128) 1 else 2
        }

        // This uses the same rule as checkName with a 100-unit budget, so 50 non-ASCII characters
        // leave 0.
        val num = BigDecimal(""+(100-newlength)/2.0).setScale(0, BigDecimal.ROUND_HALF_UP).toInt()
        tv_info_num.text = ""+num

        tv_info_num.textColor = if (num>=0) Color.parseColor("#8C8C8C") else Color.parseColor("#c90000")
    }

    fun registerEvent(){
        tv_man.onClick {
            edit = true
            tv_right.textColor = Color.DKGRAY
            sex = "男"
            tv_man.setMale()
            tv_woman.unsetMale()
        }

        tv_woman.onClick {
            edit = true
            tv_right.textColor = Color.DKGRAY
            sex = "女"
            tv_woman.setMale()
            tv_man.unsetMale()
        }

        // The checks run in order: changed, name present, name within limit, profile present,
        // profile within limit. The first failure shows a toast and stops.
        tv_right.onClick {
            if (!edit)
                return@onClick
            if (et_name.text.toString().isEmpty()){
                MyApplication.slowApplication.showToast("请填写笔名")
                return@onClick
            }

            // A negative counter means the text is over its limit.
            if(Integer.parseInt(tv_name_num.text.toString())<0){
                MyApplication.slowApplication.showToast("笔名太长了，修改下吧")
                return@onClick
            }

            if (et_info.text.toString().isEmpty()){
                MyApplication.slowApplication.showToast("请填写个人介绍")
                return@onClick
            }

            if (Integer.parseInt(tv_info_num.text.toString())<0){
                MyApplication.slowApplication.showToast("个人介绍太长了，修改下吧")
                return@onClick
            }

            // The JSON body carries nickName, profile and sex, and the access token comes from the
            // cached user.
            api.edituser(MyApplication.slowApplication.user.accessToken,
                    RequestBody.create(MediaType.parse("application/json"),
                            Gson().toJson(mapOf("nickName" to "${et_name.text}",
                                    "profile" to "${et_info.text}",
                                    "sex" to "$sex")))
            ).compose(AndroidTransfrom(this)).subscribe(object : ProgressSubscriber<ResultData<UsersWrapper>>(this@ChangeActivity) {
                override fun onSuccess(t: ResultData<UsersWrapper>) {
                    // The `!!` throws if the response has no data.
                    MyApplication.slowApplication.user = t.data!!.user
                    MyApplication.slowApplication.showToast("修改成功")
                    handler.postDelayed({
                        finish()
                    },1000)
                }
            })
        }
    }

}
