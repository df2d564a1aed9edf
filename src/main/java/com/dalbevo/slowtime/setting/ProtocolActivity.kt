/*
 * Shows the protocol screen: onCreate inflates its layout, initData sets the title text, and
 * registerEvent attaches no listeners.
 */
package com.dalbevo.slowtime.setting

import android.os.Bundle
import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.base.BaseActivity
import kotlinx.android.synthetic.main.activity_protocol.*

class ProtocolActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_protocol)
        initData()
        registerEvent()
    }
    fun initData(){
        tv_title.text="用户协议"
    }
    fun registerEvent(){}
}
