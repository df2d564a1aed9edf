/*
 * Robolectric tests of MainActivity: the friend list rv_list, the recommendation panel rl_bottom,
 * the write button and settings link, pulling to refresh, and raising or lowering the panel. Each
 * test signs in two new users; the second is the app's user, and the first is expected as the one
 * recommended. row waits for a list position to be bound before returning its view, since the
 * lists load asynchronously.
 */
package com.dalbevo.slowtime

import android.view.View
import android.widget.TextView
import com.dalbevo.slowtime.letter.LetterListActivity
import com.dalbevo.slowtime.letter.LetterWriteActivity
import com.dalbevo.slowtime.setting.SettingActivity
import com.dalbevo.slowtime.utils.Friend
import com.dalbevo.slowtime.utils.MailContent
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.dip
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainTest : AppTest() {
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.row(position: Int): View {
        waitFor { rv_list.findViewHolderForAdapterPosition(position) != null }
        return rv_list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun mainListsFriendsRecommendsAndOpensTheirScreens() {
        signIn("13900000001", "Bob")
        val alice = signIn("13900000002", "Alice", "女")
        val activity = main()
        // The list starts with one row, the system user, and the panel appears once a
        // recommendation has loaded.
        waitFor { activity.rv_list.adapter?.itemCount == 1 && activity.rl_bottom.visibility == View.VISIBLE }
        assertEquals("Bob", activity.tv_nickname.text.toString())
        // The button's text follows the recommended user's sex: male here, female in the last
        // test.
        assertEquals("写信给他", activity.tv_send.text.toString())
        val system = activity.row(0)
        assertEquals("从前慢", system.findViewById<TextView>(R.id.tv_name).text.toString())
        // The system user's row has no unread mark.
        assertEquals(View.INVISIBLE, system.findViewById<View>(R.id.iv_status).visibility)

        // The row opens that friend's letter list.
        system.performClick()
        val friend = shadowOf(activity).nextStartedActivity
        assertEquals(LetterListActivity::class.java.name, friend.component!!.className)
        assertEquals("从前慢", (friend.extras!!["friend"] as Friend).nickname)

        // Writing to the recommended user opens the writer.
        activity.rl_send.performClick()
        val write = shadowOf(activity).nextStartedActivity
        assertEquals(LetterWriteActivity::class.java.name, write.component!!.className)
        // a reply-form letter: the addressee in fromUser, the writer in toUser
        val mail = write.extras!!["mail"] as MailContent
        assertEquals("Bob", mail.fromUser.nickname)
        assertEquals(alice.userHash, mail.toUser.userHash)

        activity.ll_setting.performClick()
        follow(activity, SettingActivity::class.java)
    }

    @Test
    fun pullingTheListPastTheMarkReloadsBothLists() {
        val bob = signIn("13900000003", "Bob")
        val alice = signIn("13900000004", "Alice")
        val activity = main()
        waitFor { activity.rv_list.adapter?.itemCount == 1 && activity.rl_bottom.visibility == View.VISIBLE }
        // The letter is sent after the lists have loaded, so only a reload can show it.
        letter(bob, alice, "Dear Alice")

        // A 400 px pull down that starts near the top of the list.
        drag(activity, activity.rv_list, 0f, 400f, 0.1f)
        // Bob is a friend now, with a new letter, and nobody is left to recommend
        waitFor { activity.rv_list.adapter?.itemCount == 2 && activity.rl_bottom.visibility == View.INVISIBLE }
        // Bob's row follows the system row and shows the unread mark for his letter.
        val row = activity.row(1)
        assertEquals("Bob", row.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.iv_status).visibility)
        // The pull prompt is back once loading ends.
        assertEquals("下拉刷新", activity.tv_loading.text.toString())
    }

    @Test
    fun recommendPanelMovesBetweenRaisedAndLowered() {
        signIn("13900000005", "Bob", "女")
        signIn("13900000006", "Alice")
        val activity = main()
        waitFor { activity.rl_bottom.visibility == View.VISIBLE }
        assertEquals("写信给她", activity.tv_send.text.toString())
        // The panel's lowered offset, 190dp in pixels.
        val lowered = activity.dip(190).toFloat()
        // A tap on the panel lowers it; a tap on its sign raises it.
        activity.rl_bottom.performClick()
        assertEquals(lowered, activity.rl_bottom.translationY)
        activity.iv_commend_sign.performClick()
        assertEquals(0f, activity.rl_bottom.translationY)
        // a drag down past 60dp lowers it, a short one up leaves it lowered, a long one raises it
        drag(activity, activity.rl_bottom, 0f, activity.dip(61).toFloat() + 1, 0.2f)
        // The drag starts a fifth of the way down the panel; 61dp plus a pixel is just past the
        // 60dp mark, so the panel lowered.
        assertEquals(lowered, activity.rl_bottom.translationY)
        // Starting from lowered, 100dp up leaves it lowered and 150dp up raises it.
        drag(activity, activity.rl_bottom, 0f, -activity.dip(100).toFloat(), 0.2f)
        assertEquals(lowered, activity.rl_bottom.translationY)
        drag(activity, activity.rl_bottom, 0f, -activity.dip(150).toFloat(), 0.2f)
        assertEquals(0f, activity.rl_bottom.translationY)
    }
}
