/*
 * Lists the user's stamps in a three-column grid, keeps a running total of the chosen stamps, and
 * turns the chosen counts into an order paid through WeChat. initData fetches the stamps and
 * installs an adapter whose callback recomputes the total whenever the selection changes.
 * registerEvent's "next" handler reads the counts back from that same adapter and posts them to
 * makeOrder. It then fills a PayReq from the returned wxpayResponse, in the same way as
 * PayActivity. countPrice is written by both paths.
 */
package com.dalbevo.slowtime.stamp

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.util.Log
import android.view.View
import cn.com.pelletro.posmobile.model.StampListAdapter
import com.google.gson.Gson
import com.velrorio.demo.https.ProgressSubscriber
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.base.BaseActivity
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.utils.AndroidTransfrom
import com.dalbevo.slowtime.utils.CommonUtils
import com.dalbevo.slowtime.utils.OrderPayWrapper
import com.dalbevo.slowtime.utils.PayStampWrapper
import com.dalbevo.slowtime.utils.ResultData
import com.dalbevo.slowtime.utils.UserStampWrapper
import com.dalbevo.slowtime.utils.api
import kotlinx.android.synthetic.main.activity_stamp_list.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.jetbrains.anko.sdk25.coroutines.onClick

class StampListActivity : BaseActivity() {

    /**
     * The total of the chosen stamps in yuan, that is cents divided by 100.
     */
    var countPrice = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stamp_list)
        initData()
        registerEvent()
    }


    fun initData() {
        tv_title.text = "购买邮票"
        rv_stamp.layoutManager = GridLayoutManager(this,3)
        api.getStamps(MyApplication.slowApplication.user.accessToken).compose(AndroidTransfrom(this)).subscribe(object : ProgressSubscriber<ResultData<UserStampWrapper>>(this@StampListActivity) {
            override fun onSuccess(t: ResultData<UserStampWrapper>) {
                // This throws if the response has no data. The callback gets the stamp items and
                // sums count times price, with price held in cents.
                rv_stamp.adapter = StampListAdapter(t.data!!.stamps) {
                    var count = 0
                    it.forEach {
                        // price is a string and must parse as an integer, or toInt throws. For
                        // example, 2 stamps at "150" plus 1 at "75" give 375.
                        count += it.count * it.price.toInt()
                    }
                    var f = count / 100f
                    if (f > 0f) {
                        // Whole amounts drop the ".0": 300 cents shows as "共 3 元", while 375 shows
                        // as "共 3.75 元".
                        if (("" + f).endsWith(".0")) {
                            tv_count.text = "共 " + f.toInt() + " 元"
                        } else {
                            tv_count.text = "共 " + f + " 元"
                        }
                        tv_count.visibility = View.VISIBLE
                    } else {
                        // The click handler treats an invisible total as "nothing selected", so
                        // this state blocks ordering.
                        tv_count.visibility = View.INVISIBLE
                    }
                    countPrice = f
                }
            }
        })
    }

    fun registerEvent() {
        ll_next.onClick {
            if(tv_count.visibility == View.INVISIBLE){
                return@onClick
            }
            var list = ArrayList<Map<String, String>>()
            // The total is reset before the loop so repeated taps don't add to the previous sum.
            countPrice = 0f
            (rv_stamp.adapter as StampListAdapter).data.forEach {
                if(it.count > 0){
                    countPrice += it.count * it.price.toInt() / 100f
                    // Only stamps with a positive count are sent, each as a stampId and a count
                    // string.
                    list.add(mapOf("stampId" to it.id, "count" to "" + it.count))
                }
            }
            var stampWrapper = PayStampWrapper(list)
            // The order is posted as a JSON body built from the wrapped list.
            var body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(stampWrapper))
            api.makeOrder(body, MyApplication.slowApplication.user.accessToken).compose(AndroidTransfrom(this@StampListActivity)).subscribe(object : ProgressSubscriber<ResultData<OrderPayWrapper>>(this@StampListActivity) {
                override fun onSuccess(t: ResultData<OrderPayWrapper>) {
                    if (!MyApplication.slowApplication.api.isWXAppInstalled) {
                        MyApplication.slowApplication.showToast("未检测到微信客户端，请安装后重试")
                    } else {
                        var api = WXAPIFactory.createWXAPI(slowContext, CommonUtils.APP_ID, false)
                        val req = PayReq()
                        // A response without data or without wxpayResponse makes the !! on the
                        // next line throw.
                        var tempParam = t.data?.wxpayResponse
                        var res = api.registerApp(tempParam!!.appID)
                        Log.e("res","" + res)
                        req.appId = tempParam.appID
                        req.partnerId = tempParam.partnerId
                        req.prepayId = tempParam.prepayID
                        req.packageValue = "Sign=WXPay"
                        req.nonceStr = tempParam.nonceStr
                        req.timeStamp = tempParam.tempStamp
                        req.sign = tempParam.sign
                        api.sendReq(req)
                    }
                }
            })
        }
    }
}
