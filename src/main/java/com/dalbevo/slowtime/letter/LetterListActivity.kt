/*
 * Shows the letters exchanged with one friend, who is passed in through the intent. onCreate reads
 * that friend, sets the title and wires the "写信" button. onResume then fetches the mail list with
 * getMails, so the list reloads each time the screen comes back to the front. On success, it
 * builds a LetterListAdapter with two handlers: a click handler that opens a read or write screen
 * depending on emailType, and a delete handler. friend is set in initData before getList uses it,
 * because onCreate always runs before onResume.
 */
package com.dalbevo.slowtime.letter

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log

import cn.com.pelletro.posmobile.model.LetterListAdapter

import com.velrorio.demo.https.ProgressSubscriber
import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.base.BaseActivity
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.utils.AndroidTransfrom
import com.dalbevo.slowtime.utils.Friend
import com.dalbevo.slowtime.utils.MailContent
import com.dalbevo.slowtime.utils.MailUser
import com.dalbevo.slowtime.utils.MailWraper
import com.dalbevo.slowtime.utils.ResultData
import com.dalbevo.slowtime.utils.api
import com.dalbevo.slowtime.view.FontTextView
import com.dalbevo.slowtime.view.SwipeItemLayout

import io.reactivex.functions.Consumer

import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity

/**
 *Description:接收所关联好友的信件
 */
class LetterListActivity : BaseActivity() {
    /**
     * Set only in initData; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var friend: Friend

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_letter_list)
        initData()
        registerEvent()


    }

    fun getList() {
        api.getMails(friend.userHash, MyApplication.slowApplication.user.accessToken)
                .compose(AndroidTransfrom<ResultData<MailWraper>>(this)).subscribe(object : ProgressSubscriber<ResultData<MailWraper>>(this@LetterListActivity) {

                    override fun onSuccess(t: ResultData<MailWraper>) {


                        // `t.data!!` throws if data itself is null; a null mail list shows a toast
                        // and closes the screen instead of showing an empty list.
                        if (t.data!!.mails == null) {
                            MyApplication.slowApplication.showToast("后台数据出错")
                            finish()
                        } else {
                            // The title holds friend.nickname from initData, so this compares the
                            // friend's nickname. For that friend, mails with emailType 3 are
                            // changed to 2, so the click handler below opens them in
                            // LetterReadActivity rather than LetterWriteActivity.
                            if (findViewById<FontTextView>(R.id.tv_title).text.toString() == "从前慢") {
                                for (mail in t.data!!.mails) {
                                    if (mail.emailType == 3) {
                                        mail.emailType = 2
                                    }
                                }
                            }
                            findViewById<FontTextView>(R.id.tv_right).text = "写信"
                            findViewById<RecyclerView>(R.id.rv_letter).adapter = LetterListAdapter(this@LetterListActivity.slowContext, t.data!!.mails,
                            {
                                // emailType 3 opens LetterWriteActivity with the mail under
                                // "premail"; any other type opens LetterReadActivity with both the
                                // friend and the mail.
                                if (it.emailType != 3) {
                                    startActivity<LetterReadActivity>("friend" to friend, "mail" to it)
                                } else {
                                    startActivity<LetterWriteActivity>("premail" to it)

                                }
                            },
                            { api.deleteMail(it.id, MyApplication.slowApplication.user.accessToken).compose(AndroidTransfrom<ResultData<Void>>(this@LetterListActivity)).subscribe(Consumer {
                                // Only an "OK" code is logged; any other code does nothing, and
                                // errors go to the second Consumer.
                                when (it.code) {
                                    "OK" -> Log.i("info", "delete success")
                                }
                            }, Consumer { Log.e("deletemail", "error:" + it) }) })
                            findViewById<RecyclerView>(R.id.rv_letter).addOnItemTouchListener(SwipeItemLayout.OnSwipeItemTouchListener(this@LetterListActivity.slowContext))

                        }
                    }

                })

    }



    fun initData() {
        // The cast throws if the "friend" extra is missing or is not a Friend.
        friend = intent.extras.get("friend") as Friend
        findViewById<RecyclerView>(R.id.rv_letter).layoutManager = LinearLayoutManager(
                slowContext)
        //设置title
        findViewById<FontTextView>(R.id.tv_title).text = "${friend.nickname}"
    }

    /**
     * Reloading here keeps the list current after returning from the read or write screens.
     */
    override fun onResume() {
        super.onResume()
        getList()

    }

    fun registerEvent() {
        findViewById<FontTextView>(R.id.tv_right).onClick {
            // The draft built by user2letter is passed under the key "mail".
            startActivity<LetterWriteActivity>("mail" to user2letter())
        }

    }
    /**
     * fromUser takes the friend's fields and toUser the signed-in user's, as in a received letter
     * being answered.
     */
    fun user2letter(): MailContent {
        return MailContent(fromUser = MailUser(friend.nickname,
                friend.userHash, friend.zipCode), toUser = MailUser(MyApplication.slowApplication.user.nickname,
                MyApplication.slowApplication.user.userHash, MyApplication.slowApplication.user.zipCode))
    }


}
