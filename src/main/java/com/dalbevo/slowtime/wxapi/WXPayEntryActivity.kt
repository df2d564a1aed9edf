/*
 * Receives WeChat payment results as an Android activity: on creation and on each new intent it
 * passes the intent to the application's shared API, which calls back onResp. onResp acts only on
 * pay responses and shows a toast for success, cancel or any other error code. On success it also
 * reopens LetterSendActivity, and every pay response closes this screen.
 */
package com.dalbevo.slowtime.wxapi

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.base.BaseActivity
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.letter.LetterSendActivity
import org.jetbrains.anko.intentFor

/**
 *description:微信支付界面
 */
class WXPayEntryActivity : BaseActivity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payresult)
        MyApplication.slowApplication.api.handleIntent(intent,this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent see this pay result, not the
        // launching one.
        setIntent(intent)
        MyApplication.slowApplication.api.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq) {

    }

    override fun onResp(baseResp: BaseResp) {
        Log.e("---------->", "code:"+baseResp.errCode)

        if (baseResp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // finish() only marks the activity to close, so the toast and restart below still run.
            finish()
        }

        if (baseResp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {        //微信支付
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                MyApplication.slowApplication.showToast("购买邮票成功")
                // Brings back the open send screen with its letter, which reloads its stamps.
                startActivity(intentFor<LetterSendActivity>().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                MyApplication.slowApplication.showToast("用户已取消支付")
            } else {
                MyApplication.slowApplication.showToast("支付出错，请稍后重试")
            }
            finish()
        }
    }

}
