/*
 * Lets the user write a reply to a received letter, or reopen a saved draft, and then upload it.
 * initData picks the mode from the launching intent. A "mail" extra starts a new reply with
 * isWrite left true; otherwise a "premail" draft is fetched by id and loaded into the editor. The
 * right-hand label and back navigation both end in postMail, which posts a new letter or edits the
 * draft depending on isWrite. The fromSend flag, set before that call, decides where a successful
 * upload leads, and every handler assumes the mail field is already set.
 */
package com.dalbevo.slowtime.letter

import android.os.Bundle
import android.view.View
import com.google.gson.Gson
import com.velrorio.demo.https.ProgressSubscriber
import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.base.BaseActivity
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.utils.AndroidTransfrom
import com.dalbevo.slowtime.utils.Mail
import com.dalbevo.slowtime.utils.MailContent
import com.dalbevo.slowtime.utils.MailContentWrapper
import com.dalbevo.slowtime.utils.ResultData
import com.dalbevo.slowtime.utils.api
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.activity_letter_write.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.textChangedListener
import org.jetbrains.anko.startActivity

class LetterWriteActivity : BaseActivity() {
    /**
     * True when writing a reply to a received letter; false when editing a draft fetched by id.
     */
    var isWrite = true
    var mail:MailContent?=null
    var premail:Mail?=null
    /**
     * When true, a successful upload opens LetterSendActivity with the returned letter. Back
     * navigation and the fixed-nickname sender clear it, so the screen only closes.
     */
    var fromSend = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_letter_write)
        initData()
        registerEvent()
    }

    fun initData() {
        tv_right.text = "装入信封"
        if (intent.extras.get("mail") != null) {
            mail = intent.extras.get("mail") as MailContent
            tv_title.text = mail!!.fromUser.nickname
            // Letters from this fixed nickname get a different right-hand label, and registerEvent
            // and onBack also treat that sender specially.
            if(mail!!.fromUser.nickname=="从前慢"){
                tv_right.text = "发送反馈"
            }
            // Prefills a salutation: the sender's nickname, a newline and an indent, e.g. "Ann:\n
            // ".
            et_letter.setText("" + mail!!.fromUser.nickname + ":\n       ")
            // The signature block is the receiving user's nickname over today's date, and it is
            // locked against editing.
            et_from.setText(
                "" + mail!!.toUser.nickname.trim() + "\n" + SimpleDateFormat("yyyy年MM月dd日").format(
                    Date(System.currentTimeMillis())
                ).trim()
            )
            et_from.isEnabled = false
            et_letter.requestFocus()
        } else {
            isWrite = false
            premail = intent.extras.get("premail") as Mail
            // The letter can be typed in only once the draft has loaded.
            et_letter.isEnabled = false
            api.getMail(premail!!.id, MyApplication.slowApplication.user.accessToken)
                .compose(AndroidTransfrom(this))
                .subscribe({
                    when (it.code) {
                        "OK" -> {
                            mail = it.data!!.mail
                            // In draft mode the roles flip: the title shows toUser and the
                            // signature uses fromUser.
                            tv_title.text = mail!!.toUser.nickname
                            et_from.setText(
                                "" + mail!!.fromUser.nickname.trim() + "\n" + SimpleDateFormat(
                                    "yyyy年MM月dd日"
                                ).format(
                                    Date(System.currentTimeMillis())
                                ).trim()
                            )
                            et_from.isEnabled = false
                            et_letter.isEnabled = true
                            et_letter.setText(mail!!.content)
                            et_letter.requestFocus()
                            // Moves the cursor to the end of the loaded draft text.
                            et_letter.setSelection(et_letter.text.toString().length)
                        }
                        else -> {
                            MyApplication.slowApplication.showToast("" + it.message)
                        }
                    }
                }, {
                    MyApplication.slowApplication.showToast("" + it)
                })
        }
    }

    fun postMail() {
        // The recipient is the original sender when replying, or the draft's toUser when editing.
        // The content is the editor text as typed, untrimmed.
        val anymap = mapOf(
            "toUser" to "" + if (isWrite) mail!!.fromUser.userHash else mail!!.toUser.userHash,
            "content" to "" + et_letter.text
        )
        val requestBody = RequestBody.create(
            MediaType.parse("application/json"),
            Gson().toJson(anymap)
        )
        // Both branches send the same JSON body; editing also passes the draft id so the existing
        // letter is updated.
        if (isWrite) {
            api.postMail(requestBody, MyApplication.slowApplication.user.accessToken)
                .compose(AndroidTransfrom(this))
                .subscribe(object : ProgressSubscriber<ResultData<MailContentWrapper>>(this@LetterWriteActivity) {
                    override fun onSuccess(t: ResultData<MailContentWrapper>) {
                        if (fromSend) {
                            startActivity<LetterSendActivity>(
                                Pair("mail", t.data!!.mail)
                            )
                            finish()
                        } else
                            finish()
                    }
                })
        } else
            api.editMail(
                requestBody,
                MyApplication.slowApplication.user.accessToken,
                premail!!.id
            ).compose(AndroidTransfrom(this))
                .subscribe(object : ProgressSubscriber<ResultData<MailContentWrapper>>(this@LetterWriteActivity) {
                    override fun onSuccess(t: ResultData<MailContentWrapper>) {
                        if(fromSend) {
                            startActivity<LetterSendActivity>(
                                Pair("mail", t.data!!.mail)
                            )
                            finish()
                        }else
                            finish()
                    }
                })
    }

    override fun onBack() {
        when {
            // The left label shows the plain back text only for an empty reply, so leaving then
            // uploads nothing. Any other case saves the current text through postMail with
            // fromSend cleared.
            tv_left.text == "返回" -> finish()
            mail!!.fromUser.nickname == "从前慢" -> finish()
            else -> {
                fromSend = false
                postMail()
            }
        }
    }

    override fun onBackPressed() {
        onBack()
    }
    fun registerEvent() {
        tv_right.onClick {
            // Text that is empty or only whitespace is rejected before any request is made.
            if (et_letter.text.toString().trim().isEmpty()) {
                MyApplication.slowApplication.showToast("信件内容为空")
                return@onClick
            }
            if (mail!!.fromUser.nickname == "从前慢") {
                fromSend = false
            }
            postMail()
        }
        // Keeps the left label in step with the content. Non-empty text from a normal sender
        // offers saving a draft. An empty reply shows the back label, while an empty draft still
        // offers saving.
        et_letter.textChangedListener {
            afterTextChanged {
                if (et_letter.text.toString().trim().length > 0) {
                    if (mail!!.fromUser.nickname != "从前慢") {
                        tv_left.text = "存草稿"
                        iv_back.visibility = View.VISIBLE
                        return@afterTextChanged
                    }
                }
                if (isWrite)
                    tv_left.text = "返回"
                else {
                    tv_left.text = "存草稿"
                    iv_back.visibility = View.VISIBLE
                }
            }
        }
    }
}
