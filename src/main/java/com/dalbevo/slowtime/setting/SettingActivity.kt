/*
 * Settings screen that handles taps on four rows: three open the change, protocol and report
 * screens, and the logout row asks for confirmation in a dialog. Confirming replaces the
 * application's user with an empty User and opens LoginActivity.
 */
package com.dalbevo.slowtime.setting

import android.content.Intent
import android.os.Bundle
import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.base.BaseActivity
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.letter.LetterDeleteDialogFragment
import com.dalbevo.slowtime.login.LoginActivity
import com.dalbevo.slowtime.utils.User
import kotlinx.android.synthetic.main.activity_setting.*
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity

class SettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initData()
        registerEvent()
    }

    fun initData(){
        tv_title.text="设置"
    }
    fun registerEvent(){
        rl_change.onClick {
            startActivity<ChangeActivity>()
        }
        rl_protocol.onClick {
            startActivity<ProtocolActivity>()
        }
        rl_report.onClick {
            startActivity<ReportActivity>()
        }
        rl_logout.onClick {
            // The lambda passed to setData is the confirm action; the dialog itself comes from the
            // letter package.
            var dialog = LetterDeleteDialogFragment().setData("\n退出登录", "取消", "退出",{
                MyApplication.slowApplication.user=User()
                // start login in a fresh task, dropping the current back stack
                startActivity(intentFor<LoginActivity>().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            })
            // Non-cancelable, so only a button dismisses it; it is shown through slowContext's
            // fragment manager under the tag "save".
            dialog.isCancelable=false
            dialog.show(slowContext.fragmentManager, "save")
        }
    }

}
