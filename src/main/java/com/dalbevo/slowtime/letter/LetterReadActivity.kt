/*
 * Shows one letter: the Friend and Mail arrive as intent extras, the right-hand nav label is set
 * from the mail's emailType, and the full MailContent is then fetched with the signed-in user's
 * access token to fill the letter views. Only received letters (type 1) also fill and reveal the
 * envelope with sender, recipient, stamp and zip digits. The reply button reads both the label and
 * the fetched content, so it works only after a successful fetch of a received letter.
 */
package com.dalbevo.slowtime.letter

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.base.BaseActivity
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.utils.AndroidTransfrom
import com.dalbevo.slowtime.utils.Friend
import com.dalbevo.slowtime.utils.Mail
import com.dalbevo.slowtime.utils.MailContent
import com.dalbevo.slowtime.utils.api
import com.dalbevo.slowtime.utils.formartTime
import com.dalbevo.slowtime.utils.getImage

import kotlinx.android.synthetic.main.activity_letter_read.*

import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity

/**
 * 信件读取
 */
class LetterReadActivity : BaseActivity() {

    /**
     * Resolved on first access; a missing or differently typed extra fails the cast at that point
     * rather than in onCreate.
     */
    val friend: Friend by lazy { intent.extras["friend"] as Friend }

    val mail: Mail by lazy { intent.extras["mail"] as Mail }

    /**
     * Stays null until a response with code "OK" arrives, and the click handler relies on that.
     */
    var mailContent: MailContent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_letter_read)
        initData()
        registerEvent()
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, so the white status bar is restored when returning from another
        // screen.
        window.statusBarColor = Color.WHITE
    }

    fun initData() {
        //导航栏状态
        tv_left.text = "返回"
        tv_title.text = "${friend.nickname}"
        // The label chosen here is what registerEvent compares against, so only emailType 1 can
        // start a reply.
        if (mail.emailType == 1) {//收到
            tv_right.text = "写回信"
        } else if (mail.emailType == 2) {//寄出
            tv_right.text = "已寄出"
            tv_right.setTextColor(Color.parseColor("#50797979"))
        } else {
            tv_right.visibility = View.GONE
        }

        // Failed responses and stream errors both end in a snackbar, and mailContent stays null in
        // either case.
        api.getMail(mail.id, MyApplication.slowApplication.user.accessToken).compose(AndroidTransfrom(this))
                .subscribe({
                    when (it.code) {
                        "OK" -> {
                            mailContent = it.data!!.mail
                            tv_letter.text = "${mailContent!!.content}"
                            tv_from.text = "${mailContent!!.fromUser.nickname}\n${mailContent!!.updateTime.formartTime()}"
                            if (mail.emailType == 1) {
                                tv_to.text = "${mailContent!!.toUser.nickname}  收"
                                tv_from_top.text = "${mailContent!!.fromUser.nickname}  寄"
                                iv_stamp_right.getImage(mailContent!!.stampIcon)
                                // one digit of the zip code per child view
                                mailContent!!.toUser.zipCode.forEachIndexed { index, digit ->
                                    val textView = ll_tonum.getChildAt(index) as TextView
                                    textView.text = "${digit}"
                                }
                                rl_envelope.visibility = View.VISIBLE
                                sp.visibility = View.VISIBLE
                            }
                        }
                        else -> {
                            MyApplication.slowApplication.showSnackbar(tv_letter, "${it.message}")
                        }
                    }

                }, {
                    MyApplication.slowApplication.showSnackbar(tv_letter, "$it")
                })

        // Runs right away, before the response arrives, so the envelope is already turned when it
        // is made visible.
        rl_envelope.rotation = 180f
    }

    fun registerEvent() {
        tv_right.onClick {
            if ("${tv_right.text}" == "写回信" && mailContent != null) {
                // Passes the loaded content, not the list Mail, so a tap before the fetch has
                // completed does nothing; finish() keeps this screen off the back stack.
                startActivity<LetterWriteActivity>("mail" to mailContent!!)
                finish()
            }
        }
    }
}
