/*
 * Runs a screen where the user folds a written letter into its envelope, drags a stamp onto it and
 * sends it. onCreate fills the envelope from the MailContent extra and installs the paper-drag
 * listener, and onResume loads the user's stamps into a horizontal list. Pulling the paper far
 * enough folds the envelope flap and sets step to 1, which the stamp list's touch callback needs
 * before it starts a drag. During a drag, dispatchTouchEvent moves a floating copy of the stamp.
 * On release it either sticks the stamp on the envelope and calls the send API, or returns the
 * stamp to the list. A send that answers "OK" plays the postmark animation, flies the envelope
 * away and opens LetterReadActivity.
 */
package com.dalbevo.slowtime.letter

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.Gson
import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.base.BaseActivity
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.stamp.StampListActivity
import com.dalbevo.slowtime.utils.AndroidTransfrom
import com.dalbevo.slowtime.utils.Friend
import com.dalbevo.slowtime.utils.MailContent
import com.dalbevo.slowtime.utils.Mail
import com.dalbevo.slowtime.utils.Stamp
import com.dalbevo.slowtime.utils.formartTime
import com.dalbevo.slowtime.utils.api
import com.dalbevo.slowtime.utils.getImage

import cn.com.pelletro.posmobile.model.LetterSendAdapter

import kotlinx.android.synthetic.main.activity_letter_send.*

import okhttp3.MediaType
import okhttp3.RequestBody

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

class LetterSendActivity:BaseActivity(){

    /**
     * Read once, on first use, from the "mail" extra. The activity must be started with extras
     * holding a MailContent under that key, or the !! and the cast throw.
     */
    val mail by lazy {
        intent.extras!!["mail"] as MailContent
    }
    /**
     * Copy of the ACTION_DOWN on the paper, kept because the framework recycles event objects. It
     * is the origin for measuring the pull and is cleared on ACTION_UP.
     */
    var startEvent:MotionEvent?=null
    /**
     * Non-null only while a stamp is being dragged: set on the stamp's ACTION_DOWN and cleared on
     * ACTION_UP in dispatchTouchEvent. Its raw coordinates are the drag origin.
     */
    var stampEvent:MotionEvent?=null
    /**
     * Floating copy of the dragged stamp, drawn over the screen and moved by translation.
     */
    var tmpView:ImageView?=null
    var recentStamp: Stamp? = null
    var recentStampView: View? = null
    var recentTv: TextView? = null
    /**
     * Adapter index of the dragged stamp, used to remove its row when its count reaches 0 after a
     * drop on the envelope.
     */
    var recentPosition:Int=0
    var changeCount=false
    /**
     * Set only when the send API answers "OK". startSignAnimate checks it before opening the read
     * screen.
     */
    var isSend=false
    /**
     * Stays 0 until the envelope flap has folded and the envelope has risen. From then on it is 1,
     * which lets stamp drags start.
     */
    var step=0;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_letter_send)
        initData()
        registerEvent()
    }


    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from StampListActivity rebuilds the list with a new
        // adapter and fresh counts from the server.
        getStamp()
    }

    /**
     * Intercepts touches at the activity level while a stamp drag is active. The finger may leave
     * the RecyclerView row that received ACTION_DOWN, so the row itself cannot follow the whole
     * drag.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if(stampEvent!=null){
            when(ev.action){
                MotionEvent.ACTION_UP->{
                    val rect= Rect()
                    // Only the log below reads this rect. The drop test uses the envelope's rect
                    // and the stamp slot's screen location.
                    iv_stamp_right.getGlobalVisibleRect(rect)
                    Log.e("rect2----","${rect.top} ${rect.right} ${rect.bottom} ${rect.left}")
                    val locationEnd= IntArray(2)
                    iv_stamp_right.getLocationOnScreen(locationEnd)
                    val mrect= Rect()
                    iv_envelope_bottom.getGlobalVisibleRect(mrect)
                    // dropped near the stamp corner of the envelope
                    if(Math.abs(mrect.right-ev.rawX)<dip(80)&&Math.abs(mrect.top-ev.rawY)<dip(80)){
                        iv_stamp_right.getImage(recentStamp!!.icon)
                        // Two steps. First the copy is scaled to the slot's size, for example 120
                        // px over 240 px gives 0.5. Only then is it moved, because its on-screen
                        // position after scaling is what the move is measured from.
                        tmpView!!.animate().scaleX(iv_stamp_right.width.toFloat()/tmpView!!.width).scaleY(iv_stamp_right.height.toFloat()/tmpView!!.height).setDuration(300).withEndAction {
                            val tmplocation = IntArray(2)
                            tmpView!!.getLocationOnScreen(tmplocation)
                            // Shifts the copy by the gap between its scaled top-left and the
                            // slot's top-left. For example, translationX 50, copy at x 400 and
                            // slot at x 600 gives 50 - (400 - 600) = 250, a move of 200 px to the
                            // right.
                            tmpView!!.animate().translationX(tmpView!!.translationX - (tmplocation[0] - locationEnd[0])).translationY(tmpView!!.translationY - (tmplocation[1] - locationEnd[1])).setDuration(300).withEndAction {
                                tmpView!!.visibility = View.GONE
                                tmpView!!.translationY = 0f
                                iv_stamp_right.visibility = View.VISIBLE

                                // The count was already decremented on ACTION_DOWN. A 0 here means
                                // the last copy was used, so the row leaves the list.
                                if (recentStamp!!.count == 0) {
                                    val adapter = rv_stamp.adapter as LetterSendAdapter
                                    adapter.data.removeAt(recentPosition)
                                    adapter.notifyItemRemoved(recentPosition)
                                }

                                // The stamp tray slides 500 px down out of view 900 ms after the
                                // stamp lands.
                                handler.postDelayed({
                                    ll_bottom.animate().translationY(500f).setDuration(500).start()
                                },900)
                                tv_hint.visibility=View.INVISIBLE

                                //api
                                // The body is the JSON object {"stampId": id}.
                                val toSend = mapOf("stampId" to recentStamp!!.id )
                                val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(toSend))
                                // Sends the stamped mail with the current user's access token and
                                // the mail id. AndroidTransfrom(this) is applied to the call
                                // before subscribing.
                                api.sendMail(body,MyApplication.slowApplication.user.accessToken,mail.id)
                                        .compose(AndroidTransfrom(this))
                                        .subscribe({
                                            when(it.code){
                                                "OK"->{
                                                    isSend=true
                                                    // The letter is postmarked and flies off only
                                                    // once the send has answered "OK".
                                                    handler.postDelayed({
                                                        startSignAnimate()
                                                    }, 500)
                                                }
                                                else->{

                                                    // For any other code the server's message is shown,
                                                    // isSend stays false and no animation follows.
                                                    MyApplication.slowApplication.showSnackbar(tv_from,"${it.message}")
                                                }
                                            }
                                        }, {
                                            MyApplication.slowApplication.showSnackbar(tv_from,"$it")
                                        })

                            }
                        }

                    }else{
                        // A drop anywhere else puts the stamp back. The copy is hidden and the
                        // count decremented on ACTION_DOWN is restored.
                        tmpView!!.visibility = View.GONE
                        tmpView!!.translationY = 0f
                        recentStampView!!.visibility = View.VISIBLE
                        recentStamp!!.count++
                        val nowcount=recentStamp!!.count

                        // This mirrors the badge logic of ACTION_DOWN. For example, count 2 drops
                        // to 1 and hides the badge, and a missed drop raises it back to 2 and
                        // shows the badge with "2".
                        if(nowcount==2){
                            recentTv!!.visibility=View.VISIBLE
                        }
                        if(nowcount==1){
                            recentStampView!!.visibility=View.VISIBLE
                        }
                        recentTv!!.text ="$nowcount"
                    }
                    // Ends the drag, so later touches go straight to the normal dispatch.
                    stampEvent=null

                }
                MotionEvent.ACTION_MOVE->{
                        Log.e("tmpview","move")
                        // Moves the copy by the raw offset from the drag's ACTION_DOWN, in screen
                        // pixels.
                        tmpView!!.translationY = ev.rawY - stampEvent!!.rawY
                        tmpView!!.translationX = ev.rawX - stampEvent!!.rawX
                }

            }
            // Once the copy has moved more than 100 px vertically, the event is consumed here and
            // children such as the stamp list no longer receive it. This also runs for the
            // ACTION_UP that just cleared stampEvent.
            if(Math.abs(tmpView!!.translationY.toInt())>100){
                return true
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * The postmark scales from 1.8 down to 1 over 500 ms. The listener on the horizontal animator
     * chains the envelope flight to the end of the stamp.
     */
    fun startSignAnimate() {
        val anim1 = ObjectAnimator.ofFloat(iv_sign, "scaleX", 1.8f, 1f)
        val anim2 = ObjectAnimator.ofFloat(iv_sign, "scaleY", 1.8f, 1f)
        anim1.addListener(object:Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                // The envelope rises 1200 px while it shrinks and fades to half, over 500 ms. It
                // is then hidden, and after a further 800 ms the read screen opens.
                rl_envelope.animate().translationY(-1200f).scaleX(0.5f).scaleY(0.5f).alpha(0.5f).setInterpolator(LinearInterpolator()).setDuration(500).withEndAction {
                    rl_envelope.visibility=View.INVISIBLE
                    handler.postDelayed({
                        // The send call has answered "OK" before the envelope flies off.
                        if(isSend){
                            // Opens the sent mail as unread with emailType 2. The Friend is built
                            // from the recipient's nickname with the fixed zip code "100000".
                            // finish() removes this screen from the back stack.
                            startActivity<LetterReadActivity>("friend" to Friend(nickname = mail.toUser.nickname, hasNewMail = false, zipCode = "100000"),"mail" to Mail(mail.id, isRead = false, emailType = 2))
                            finish()
                        }
                    },800)
                }

            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {
                // iv_sign stays hidden until the scale-down starts, so it never shows at its
                // normal size first.
                iv_sign.visibility= View.VISIBLE
            }

        })
        val animSet = AnimatorSet()
        animSet.duration = 500
        // AnticipateInterpolator first pulls the scale back past 1.8 before it drops to 1, which
        // makes the stamp look as if it is pressed down.
        animSet.interpolator = AnticipateInterpolator()
        animSet.playTogether(anim1, anim2)
        animSet.start()

    }

    fun getStamp(){
        api.getUserStamp(MyApplication.slowApplication.user.accessToken)
                .compose(AndroidTransfrom(this))
                .subscribe({
                    when(it.code){
                        "OK"->{
                            // A missing data or stamp list gives an empty list. A non-OK code
                            // leaves the previous adapter, if any, in place.
                            rv_stamp.adapter= LetterSendAdapter(it.data?.stamps?: arrayListOf(),{
                                // This first callback opens StampListActivity. The second one
                                // receives touches on a stamp row.
                                startActivity<StampListActivity>()
                            },{
                                view, stamp, event,position,tv->
                                when (event.action) {
                                    MotionEvent.ACTION_DOWN -> {

                                    // Stamps cannot be picked up until the letter has been folded
                                    // into the envelope (step 1).
                                    if(step!=0) {
                                        stampEvent = MotionEvent.obtain(event)
                                        recentStamp = stamp
                                        recentStampView = view
                                        recentPosition = position
                                        recentTv = tv

                                        // On API 23 and below, the iv_tmp view from the layout is
                                        // reused and placed by margins. Newer versions add a fresh
                                        // ImageView to rl_root instead, in place of the last one.
                                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                            // The reused iv_tmp gets the size of iv_stamp and is
                                            // placed by margins at the touched row's screen
                                            // position. It is shown 100 ms later.
                                            tmpView = findViewById<ImageView>(R.id.iv_tmp)
                                            val params = tmpView!!.layoutParams as ViewGroup.MarginLayoutParams
                                            params.width = iv_stamp.width
                                            params.height = iv_stamp.height

                                            val location = IntArray(2)
                                            view.getLocationOnScreen(location)
                                            Log.e("smart","${location[0]} ${location[1]}")

                                            params.leftMargin = location[0]
                                            params.topMargin = location[1]
                                            tmpView!!.layoutParams = params
                                            tmpView!!.getImage(stamp.icon)
                                            handler.postDelayed({
                                                tmpView!!.visibility=View.VISIBLE

                                            }, 100)

                                        } else {
                                            // The previous floating copy, if any, is removed so
                                            // that only one sits in rl_root. Its margins are the
                                            // row's screen position, and its size is the row's
                                            // size.
                                            rl_root.removeView(tmpView)
                                            tmpView = ImageView(slowContext).apply {
                                                scaleType = ImageView.ScaleType.FIT_XY
                                                getImage(stamp.icon)
                                            }

                                            val layoutparam = ViewGroup.MarginLayoutParams(view.width, view.height)
                                            val location = IntArray(2)
                                            view.getLocationOnScreen(location)
                                            Log.e("smart","${location[0]} ${location[1]}")
                                            layoutparam.leftMargin = location[0]
                                            layoutparam.topMargin = location[1]
                                            rl_root.addView(tmpView, layoutparam)
                                        }
                                        // A clickable overlay takes the touches that land on it,
                                        // so they do not reach the views beneath.
                                        tmpView!!.isClickable = true

                                        // The count is decremented as the stamp is picked up. For
                                        // example, 3 gives a badge of "2", 2 gives 1 with the
                                        // badge hidden, and 1 gives 0 with the row view hidden.
                                        if (stamp.count > 1) {
                                            stamp.count--
                                            if (stamp.count == 1) {
                                                tv.visibility = View.INVISIBLE
                                            }

                                            tv.text = "${stamp.count}"
                                        }else{
                                            stamp.count--
                                            recentStampView!!.visibility=View.INVISIBLE
                                        }
                                    }
                                    }
                                }
                                false
                            })
                        }
                    }
                },{
                   MyApplication.slowApplication.showSnackbar(tv_from,"$it")
                })
    }

    fun initData(){
        // A content longer than 100 characters shows only its last 100. For example, a length of
        // 250 gives substring(150), which is characters 150 to 249.
        val length=mail.content.length
        tv_letter_content.text=if(length>100){
            mail.content.substring(length-100)
        }else{
            mail.content
        }
        tv_letter_from.text="${mail.fromUser.nickname}\n${mail.updateTime.formartTime()}"
        tv_to.text="${mail.toUser.nickname}  收"
        tv_from.text="${mail.fromUser.nickname}  寄"

        val tocode=mail.toUser.zipCode

        // Each character of the recipient's zip code goes into the child TextView at the same
        // index. ll_tonum needs at least as many TextView children as the code has characters.
        for(i in tocode.indices){
            val item=tocode[i]
            val tv=ll_tonum.getChildAt(i) as TextView
            tv.text="$item"
        }
        tv_from_code.text="${mail.fromUser.zipCode}"

        // Horizontal layout, so the stamps form a single scrollable row.
        rv_stamp.layoutManager= LinearLayoutManager(slowContext).apply {
            orientation=LinearLayoutManager.HORIZONTAL
        }
    }

    fun registerEvent(){
        // Handles the vertical pull that slides the letter paper down into the envelope.
        ll_paper.setOnTouchListener(object :View.OnTouchListener{
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                Log.e("event","${event.action} ${event.rawX} ${event.rawY}")
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Returning true keeps the later MOVE and UP events of this gesture coming
                        // to this listener.
                        startEvent= MotionEvent.obtain(event)
                        return true
                    }
                    // For example, a 300 dp pull is clamped to 270 dp, which passes 135 dp and
                    // folds the letter. A 100 dp pull snaps back to 0.
                    MotionEvent.ACTION_UP->{
                        // The paper must be pulled past 135 dp, half the pull's cap, to fold the
                        // letter in. Otherwise it snaps back.
                        if(ll_paper.translationY>dip(135)){
                            ll_paper.visibility=View.GONE
                            tv_hint.text=""
                            // The value animates from 1 to 0 over 400 ms. The update listener
                            // applies it as the flap height, so 83 dp shrinks to 0.
                            val animator1=ObjectAnimator.ofFloat(iv_envelope_top,"zhy",1f,0f).setDuration(400)
                            animator1.addUpdateListener {
                                val c = it.animatedValue as Float
                                iv_envelope_top.layoutParams=iv_envelope_top.layoutParams.apply {
                                    height=(dip(83)*c).toInt()
                                }

                                // The value starts at 1 and falls, so this runs during the first
                                // frames. The rise of the envelope is delayed 500 ms by
                                // setStartDelay, and step becomes 1 only once that rise ends.
                                if (c > 0.99f) {
                                    rl_envelope.animate().translationY(-200f).setStartDelay(500).setDuration(300).setInterpolator(LinearInterpolator()).withEndAction {
                                        handler.postDelayed({
                                            tv_hint.text = "请拖动邮票，贴到信封上"
                                        }, 500)
                                        step=1;

                                    }
                                }
                            }
                            animator1.start()


                        }else{
                            ll_paper.translationY=0f
                        }
                       startEvent=null
                        return false
                    }
                    MotionEvent.ACTION_MOVE->{
                        if(startEvent!=null){
                            // The paper follows only moves that are more vertical than horizontal.
                            // Mostly horizontal moves fall through and return false.
                            if(Math.abs(event.rawY - startEvent!!.rawY)>Math.abs(event.rawX-startEvent!!.rawX)){
                                var pull = event.rawY - startEvent!!.rawY
                                // A downward pull is capped at 270 dp. An upward pull is not
                                // clamped and gives a negative translation, which snaps back on
                                // release.
                                if(pull>dip(270)){
                                    pull=dip(270).toFloat()
                                }
                                ll_paper.translationY = pull
                                return true
                            }
                        }

                    }

                }
                return false
            }

        })
    }

}
