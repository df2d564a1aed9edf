/*
 * Shows the order total passed in by the caller and, when tv_we is tapped, launches WeChat Pay for
 * that order. onCreate sets the layout, then initData fills the title and the total, then
 * registerEvent attaches the tap handler. The price comes from the intent's "price" extra in
 * cents, and the payment fields come from the OrderPayWrapper in its "param" extra. If the WeChat
 * client is missing, a toast is shown instead of a request.
 */
package com.dalbevo.slowtime.stamp

import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.base.BaseActivity
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.utils.CommonUtils
import com.dalbevo.slowtime.utils.OrderPayWrapper
import kotlinx.android.synthetic.main.activity_pay.*
import org.jetbrains.anko.sdk25.coroutines.onClick

class PayActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        initData()
        registerEvent()
    }

    fun initData() {
        tv_title.text = "购买邮票"
        // The extra is turned into a string before parsing, so a missing extra becomes "null" and
        // toInt throws. For example, 1250 shows as "总计： 12.5".
        var price = ("" + intent.extras.get("price")).toInt()
        tv_count.text = "总计： " + price / 100f
    }

    fun registerEvent() {
        tv_we.onClick {
            if (!MyApplication.slowApplication.api.isWXAppInstalled) {
                MyApplication.slowApplication.showToast("未检测到微信客户端，请安装后重试")
            } else {
                var api = WXAPIFactory.createWXAPI(slowContext, CommonUtils.APP_ID, false)
                val req = PayReq()
                // The "param" extra must hold an OrderPayWrapper with a non-null wxpayResponse, or
                // the cast or the reads below throw.
                var param = intent.extras.get("param") as OrderPayWrapper
                var tempParam = param.wxpayResponse
                // This registers the app ID returned by the server, not CommonUtils.APP_ID, which
                // was used to create the API object.
                var res = api.registerApp(tempParam.appID)
                Log.e("res","" + res)
                req.appId = tempParam.appID
                req.partnerId = tempParam.partnerId
                req.prepayId = tempParam.prepayID
                // The other fields come from the server, but the package value is this fixed
                // literal.
                req.packageValue = "Sign=WXPay"
                req.nonceStr = tempParam.nonceStr
                req.timeStamp = tempParam.tempStamp
                req.sign = tempParam.sign
                api.sendReq(req)
            }
        }
    }
}
