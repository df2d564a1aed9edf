/*
 * Drives the letter-sending screen under Robolectric. Each test signs in two users and opens
 * LetterSendActivity on an unsent letter from Alice to Bob, checking what the screen shows before
 * acting. The helper send() loads the screen and waits for the stamp list. stampAndDrop() then
 * pulls the paper away, picks up the first stamp with a raw ACTION_DOWN and releases it over or
 * beside the envelope through dispatchTouchEvent. The tests differ in where the stamp lands and in
 * whether the server has already taken the letter, and they check the stamp count, the started
 * activity and isSend.
 */
package com.dalbevo.slowtime

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.letter.LetterReadActivity
import com.dalbevo.slowtime.letter.LetterSendActivity
import com.dalbevo.slowtime.stamp.StampListActivity
import com.dalbevo.slowtime.utils.Mail
import com.dalbevo.slowtime.utils.api
import com.dalbevo.slowtime.utils.getJson
import kotlinx.android.synthetic.main.activity_letter_send.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** At the default mdpi, where the paper's pull is capped at 270 px. */
@RunWith(RobolectricTestRunner::class)
class SendTest : AppTest() {
    /**
     * 150 digits cycling through 1234567890 (it % 10 for 1..150). send() expects the content view
     * to hold content.substring(50), its last 100 characters, so the length matters.
     */
    private val content = (1..150).joinToString("") { "${it % 10}" }

    /**
     * Signs in Bob and then Alice, and opens the send screen on an unsent letter from Alice to
     * Bob. Every test starts here, so the header checks below run once for all of them.
     */
    private fun send(): LetterSendActivity {
        val bob = signIn("13500000001", "Bob")
        val alice = signIn("13500000002", "Alice")
        val activity = open(LetterSendActivity::class.java, "mail" to letter(alice, bob, content, send = false))
        assertEquals(content.substring(50), activity.tv_letter_content.text.toString())
        assertEquals("Bob  收", activity.tv_to.text.toString())
        assertEquals("Alice  寄", activity.tv_from.text.toString())
        // Bob's zip code is read one digit per child view, so the test expects six TextView
        // children at indexes 0 to 5 of ll_tonum.
        assertEquals(bob.zipCode, (0..5).joinToString("") { (activity.ll_tonum.getChildAt(it) as TextView).text })
        assertEquals(alice.zipCode, activity.tv_from_code.text.toString())
        // the new user's three stamps of one kind, and "+"
        waitFor { activity.rv_stamp.findViewHolderForAdapterPosition(1) != null }
        assertEquals(2, activity.rv_stamp.adapter!!.itemCount)
        return activity
    }

    /** Pulls the paper into the envelope, then picks up the first stamp and drops it where given. */
    private fun stampAndDrop(activity: LetterSendActivity, x: (Rect) -> Int, y: (Rect) -> Int) {
        // A 100 px pull is expected to spring back to translationY 0, while the 1000 px pull that
        // follows must hide the paper. The two seconds of idle let its animation end before step
        // reads 1.
        drag(activity, activity.ll_paper, 0f, 100f)
        assertEquals(0f, activity.ll_paper.translationY)
        drag(activity, activity.ll_paper, 0f, 1000f)
        assertEquals(View.GONE, activity.ll_paper.visibility)
        idle(2000)
        assertEquals(1, activity.step)
        val stamp = activity.rv_stamp.findViewHolderForAdapterPosition(0)!!.itemView
        val at = IntArray(2).also { stamp.getLocationOnScreen(it) }
        // ACTION_DOWN 10 px inside the first stamp takes one stamp into the hand, so the cell's
        // count drops from 3 to 2 before anything is dropped.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 10f, at[1] + 10f, 0))
        assertEquals(2, activity.recentStamp!!.count)
        assertEquals("2", stamp.findViewById<TextView>(R.id.tv_sign_num).text.toString())
        // The drop point is computed from the envelope bottom's global rectangle through the
        // callers' lambdas; for example, right - 20 and top + 20 land just inside its top right
        // corner.
        val envelope = Rect().also { activity.iv_envelope_bottom.getGlobalVisibleRect(it) }
        // MOVE at 50 ms and UP at 100 ms use the same point, so the stamp is released exactly
        // where it was dragged.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x(envelope).toFloat(), y(envelope).toFloat(), 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x(envelope).toFloat(), y(envelope).toFloat(), 0))
    }

    @Test
    fun aStampDroppedOnTheEnvelopeSendsTheLetterAndOpensIt() {
        val activity = send()
        // Position 1 is the "+" cell; clicking its image is expected to open the stamp shop.
        activity.rv_stamp.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.iv_stamp).performClick()
        follow(activity, StampListActivity::class.java)

        // the send answers only after the stamp has landed and the time of the animations has passed
        synchronized(server) {
            stampAndDrop(activity, { it.right - 20 }, { it.top + 20 })
            idle(5000)
        }
        waitFor { activity.isSend }
        idle(3000)
        val read = follow(activity, LetterReadActivity::class.java)
        // The read screen gets the same mail id, still unread and with emailType 2.
        assertEquals(Mail(activity.mail.id, isRead = false, emailType = 2), read.mail)
        // The current user's first stamp kind now counts 2 on the server, one fewer than the three
        // it started with.
        assertEquals(2, api.getUserStamp(MyApplication.slowApplication.user.accessToken).blockingFirst().data!!.stamps[0].count)
    }

    @Test
    fun aRefusedSendIsToldAndTheLetterStays() {
        val activity = send()
        // The same mail is first sent straight through the API, so the send that the dropped stamp
        // triggers is expected to be refused.
        api.sendMail(getJson(mapOf("stampId" to "1")), MyApplication.slowApplication.user.accessToken, activity.mail.id).blockingFirst()
        stampAndDrop(activity, { it.right - 20 }, { it.top + 20 })
        // The test waits for the snackbar text, then checks that the envelope is still shown and
        // that no screen was started.
        waitFor { activity.findViewById<TextView>(R.id.snackbar_text)?.text == "信件已寄出" }
        idle(3000)
        assertEquals(View.VISIBLE, activity.rl_envelope.visibility)
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    /** The cell that the list gives a position once the cell at another has left the screen: that one, if of the same view type. */
    private fun LetterSendActivity.recycled(from: Int, to: Int): View {
        val adapter = rv_stamp.adapter!!
        val cell = rv_stamp.findViewHolderForAdapterPosition(from)!!.takeIf { it.itemViewType == adapter.getItemViewType(to) }
                ?: adapter.createViewHolder(rv_stamp, adapter.getItemViewType(to))
        adapter.bindViewHolder(cell, to)
        return cell.itemView
    }

    @Test
    fun recycledCellsKeepTheAddButtonAndTheStampsApart() {
        val activity = send()
        // A cell bound to the "+" position must hide the count label that a stamp cell showed.
        assertEquals(View.INVISIBLE, activity.recycled(0, 1).findViewById<View>(R.id.tv_sign_num).visibility)
        // A cell bound back to the stamp position must not keep the "+" click that opens the shop.
        activity.recycled(1, 0).findViewById<View>(R.id.iv_stamp).performClick()
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun aStampDroppedElsewhereGoesBackWithItsCount() {
        val activity = send()
        // left + 20, bottom + 200 lies 200 px below the envelope, outside it, so the stamp should
        // fly back.
        stampAndDrop(activity, { it.left + 20 }, { it.bottom + 200 })
        idle(3000)
        // The stamp taken into the hand returns: the count is 3 again, shown and visible, and
        // nothing is sent or opened.
        assertEquals(3, activity.recentStamp!!.count)
        val stamp = activity.rv_stamp.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("3", stamp.findViewById<TextView>(R.id.tv_sign_num).text.toString())
        assertEquals(View.VISIBLE, stamp.findViewById<TextView>(R.id.tv_sign_num).visibility)
        assertNull(shadowOf(activity).peekNextStartedActivity())
        assertEquals(false, activity.isSend)
    }
}
