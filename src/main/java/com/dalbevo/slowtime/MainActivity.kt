/*
 * The main screen lists the user's friends and one recommended user, and reloads both on every
 * resume and on pull-to-refresh. onCreate sets the layout, sets up the list and a custom pull
 * header, then wires the click and touch handlers. Both network calls pass through
 * AndroidTransfrom and a ProgressSubscriber, and only the friend request ends the header's refresh
 * state. The recommendation bar slides between translationY 0 (shown) and dip(190) (pushed down),
 * either by a vertical drag or by a tap.
 */
package com.dalbevo.slowtime

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import cn.com.pelletro.posmobile.model.FriendListAdapter

import com.github.nuptboyzhb.lib.SuperSwipeRefreshLayout
import com.velrorio.demo.https.ProgressSubscriber
import com.dalbevo.slowtime.base.BaseActivity
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.letter.LetterListActivity
import com.dalbevo.slowtime.letter.LetterWriteActivity
import com.dalbevo.slowtime.setting.SettingActivity
import com.dalbevo.slowtime.utils.AndroidTransfrom
import com.dalbevo.slowtime.utils.Friend
import com.dalbevo.slowtime.utils.FriendWrapper
import com.dalbevo.slowtime.utils.MailContent
import com.dalbevo.slowtime.utils.MailUser
import com.dalbevo.slowtime.utils.ResultData
import com.dalbevo.slowtime.utils.api

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity

class MainActivity : BaseActivity() {

    /**
     * Set from the first user of the latest getCommends success; user2letter dereferences it with
     * !!, so it must be set before rl_send is tapped.
     */
    var commendUser: Friend? = null
    /**
     * Becomes true once a move is taken as a vertical drag of the bar; ACTION_UP reads it to
     * decide whether to consume the gesture and settle the bar, then clears it.
     */
    var interrupt = false
    /**
     * A copy made with MotionEvent.obtain at ACTION_DOWN, since the framework reuses the original
     * event; every drag distance is measured from its raw coordinates.
     */
    var startEvent: MotionEvent? = null
    /**
     * These header views are assigned in createHeaderView, which initData calls, so nothing may
     * touch them before onCreate has run.
     */
    lateinit var tv_loading: TextView
    lateinit var iv_pb: ImageView
    lateinit var pb_loading: ProgressBar

    /**
     * setContentView must come first, because initData and registerEvent reach views through the
     * synthetic layout properties.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        initData()
        registerEvent()
    }

    /**
     * Reloading here refreshes both lists whenever the user returns from the letter or settings
     * screens.
     */
    override fun onResume() {
        super.onResume()
        getFriends()
        getCommends()
    }

    /**
     * Each success builds a new FriendListAdapter; a null data or users gives an empty list.
     * Tapping a friend opens LetterListActivity with that friend under the "friend" key.
     */
    fun getFriends() {
        api.getFriends(MyApplication.slowApplication.user.accessToken)
                .compose(AndroidTransfrom(this))
                .subscribe(object : ProgressSubscriber<ResultData<FriendWrapper>>(this@MainActivity) {
                    override fun onSuccess(t: ResultData<FriendWrapper>) {
                        val friends = t.data?.users ?: ArrayList()
                        rv_list.adapter = FriendListAdapter(friends, {
                            startActivity<LetterListActivity>("friend" to it)
                        })
                    }

                    // Ends the pull refresh and hides the header progress bar whenever this
                    // subscriber dismisses its dialog; getCommends has no such override, so the
                    // header state follows this request alone.
                    override fun dismissProgressDialog() {
                        swipe_refresh.setRefreshing(false)
                        pb_loading.visibility = View.GONE
                        super.dismissProgressDialog()
                    }
                })
    }

    fun getCommends() {
        api.getCommends(MyApplication.slowApplication.user.accessToken)
                .compose(AndroidTransfrom(this))
                .subscribe(object : ProgressSubscriber<ResultData<FriendWrapper>>(this@MainActivity) {
                    override fun onSuccess(t: ResultData<FriendWrapper>) {
                        // A null or empty user list hides the recommendation bar. Otherwise only
                        // the first user is shown.
                        if (t.data!!.users.isNullOrEmpty()) {
                            rl_bottom.visibility = View.INVISIBLE
                        } else {
                            rl_bottom.visibility = View.VISIBLE
                            commendUser = t.data!!.users[0]
                            tv_nickname.text = commendUser!!.nickname
                            tv_commend.text = commendUser!!.profile
                            // Any sex value other than the one compared here gets the second
                            // pronoun.
                            tv_send.text = "写信给" + if (commendUser!!.sex == "男") "他" else "她"
                        }
                    }
                })
    }

    fun initData() {
        rv_list.layoutManager = LinearLayoutManager(slowContext)

        swipe_refresh.setHeaderView(createHeaderView())
        swipe_refresh.setTargetScrollWithLayout(true)
        // onPullEnable flips the arrow 180 degrees and swaps the hint once releasing would trigger
        // a refresh; onRefresh replaces the arrow with the progress bar and reloads both lists.
        swipe_refresh.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                tv_loading.text = "加载信件"
                iv_pb.visibility = View.GONE
                pb_loading.visibility = View.VISIBLE

                getFriends()
                getCommends()
            }

            override fun onPullDistance(distance: Int) {}

            override fun onPullEnable(enable: Boolean) {
                tv_loading.text = if (enable) "释放加载" else "下拉刷新"
                iv_pb.visibility = View.VISIBLE
                iv_pb.rotation = (if (enable) 180 else 0).toFloat()
            }
        })
    }

    private fun createHeaderView(): View {
        // Inflated with no parent. The three lookups below are forced non-null, so layout_head
        // must contain all three ids. The header starts with the arrow visible and the progress
        // bar hidden.
        val headerView = LayoutInflater.from(swipe_refresh.context).inflate(R.layout.layout_head, null)
        tv_loading = headerView.findViewById<TextView>(R.id.tv_loading)!!
        tv_loading.text = "下拉刷新"
        iv_pb = headerView.findViewById<ImageView>(R.id.iv_pb)!!

        iv_pb.visibility = View.VISIBLE
        iv_pb.setImageResource(R.drawable.icon_down)
        pb_loading = headerView.findViewById<ProgressBar>(R.id.pb_view)!!
        pb_loading.visibility = View.GONE

        return headerView
    }

    /**
     * Builds the mail passed to LetterWriteActivity by copying nickname, userHash and zipCode:
     * fromUser comes from commendUser and toUser from the logged-in user.
     */
    fun user2letter(): MailContent {
        val user = MailUser(nickname = commendUser!!.nickname,
                userHash = commendUser!!.userHash,
                zipCode = commendUser!!.zipCode)
        val current = MyApplication.slowApplication.user

        val user_to = MailUser(nickname = current.nickname,
                userHash = current.userHash,
                zipCode = current.zipCode)

        return MailContent(fromUser = user, toUser = user_to)
    }

    fun registerEvent() {
        rl_send.onClick {
            startActivity<LetterWriteActivity>("mail" to user2letter())
        }
        ll_setting.onClick {
            startActivity<SettingActivity>()
        }
        iv_commend_sign.onClick { changeCommend() }
        rl_bottom.onClick { changeCommend() }
        // Returning false lets the view still handle taps through onClick. Returning true from a
        // drag's ACTION_UP means the view never sees the release, so no click fires after a drag.
        rl_bottom.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startEvent = MotionEvent.obtain(event)
                        return false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (startEvent == null) return false

                        // Moves of 25 px or less vertically, or with more horizontal than vertical
                        // travel, are passed on, so small or sideways motion still counts as a
                        // tap.
                        if (Math.abs(event.rawY - startEvent!!.rawY) <= 25) return false
                        if (Math.abs(event.rawY - startEvent!!.rawY) <= Math.abs(event.rawX - startEvent!!.rawX)) return false

                        // Downward drags follow the finger directly. An upward drag only moves a
                        // bar that is already pushed down, measured from dip(190) and clamped at
                        // 0. If dip(190) is 190 px, a -50 drag gives 140 and a -250 drag gives 0.
                        // An upward drag of a bar at 0 leaves it at 0.
                        rl_bottom.translationY = (event.rawY - startEvent!!.rawY).let {
                            if (it < 0) {
                                if (rl_bottom.translationY != 0f) {
                                    (it + dip(190)).let { moved ->
                                        if (!(moved > 0)) 0f else moved
                                    }
                                } else 0f
                            } else it
                        }
                        interrupt = true
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        if (!interrupt) {
                            startEvent = null
                            return false
                        } else {
                            if (startEvent != null) {
                                if (Math.abs(event.rawY - startEvent!!.rawY) > Math.abs(event.rawX - startEvent!!.rawX)) {
                                    // The bar only settles when the release is mainly vertical. If
                                    // dip(60) is 60 px, releasing at 100 snaps the bar to dip(190)
                                    // and releasing at 40 snaps it back to 0. A mainly sideways
                                    // release leaves the bar where the drag put it.
                                    if (rl_bottom.translationY.toInt() > dip(60)) {
                                        rl_bottom.translationY = dip(190).toFloat()
                                        iv_commend_sign.setImageResource(R.drawable.icon_arrow_up)
                                    } else { //回弹
                                        iv_commend_sign.setImageResource(R.drawable.icon_arrow_down)
                                        rl_bottom.translationY = 0f
                                    }
                                }
                            }
                            interrupt = false
                            startEvent = null
                            return true
                        }
                    }

                    else -> return false
                }
            }
        })
    }

    /**
     * Toggles on the current offset: any positive translation counts as pushed down and goes back
     * to 0, and anything else goes to dip(190).
     */
    fun changeCommend() {
        if (rl_bottom.translationY > 0) {
            iv_commend_sign.setImageResource(R.drawable.icon_arrow_down)
            rl_bottom.translationY = 0f
        } else {
            iv_commend_sign.setImageResource(R.drawable.icon_arrow_up)
            rl_bottom.translationY = dip(190).toFloat()
        }
    }
}
