/*
 * Robolectric tests of LetterListActivity: which letters a friend's list shows and in what order,
 * where its rows lead, and deleting a letter by swipe. Alice signs in after Bob, so she is the
 * app's user and every list is hers. Swipes go through drag as whole gestures dispatched to the
 * activity, so row sliding is decided by the app's touch handling as it would be for a real
 * finger.
 */
package com.dalbevo.slowtime

import android.view.View
import android.widget.TextView
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.letter.LetterDeleteDialogFragment
import com.dalbevo.slowtime.letter.LetterListActivity
import com.dalbevo.slowtime.letter.LetterReadActivity
import com.dalbevo.slowtime.letter.LetterWriteActivity
import com.dalbevo.slowtime.utils.Friend
import com.dalbevo.slowtime.utils.Mail
import com.dalbevo.slowtime.utils.User
import kotlinx.android.synthetic.main.activity_letter_write.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LettersTest : AppTest() {
    /**
     * The extra that LetterListActivity is opened with, built from the other user's profile.
     */
    private fun friend(user: User) = Friend(nickname = user.nickname, userHash = user.userHash, zipCode = user.zipCode)

    /**
     * Rows are bound asynchronously, so this waits until the adapter has laid out the position.
     */
    private fun LetterListActivity.row(position: Int): View {
        val list = findViewById<android.support.v7.widget.RecyclerView>(R.id.rv_letter)
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Letters are made during the test, so their rows are expected to carry today's date in this
     * form.
     */
    private val today = SimpleDateFormat("yyyy年MM月dd号").format(Date())

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun letterListShowsTheLettersWithAFriendAndOpensThem() {
        val bob = signIn("13700000001", "Bob")
        val alice = signIn("13700000002", "Alice")
        letter(bob, alice, "Hello Alice")
        letter(alice, bob, "Hi Bob")
        // Created but not sent, so it stays a draft.
        letter(alice, bob, "A draft", send = false)
        val activity = open(LetterListActivity::class.java, "friend" to friend(bob))
        assertEquals("Bob", activity.findViewById<TextView>(R.id.tv_title).text.toString())
        // newest first: the draft, the sent letter, the received one, unread
        val types = (0..2).map { activity.row(it) }
        assertEquals(listOf("A draft", "Hi Bob", "Hello Alice"), types.map { it.text(R.id.tv_letter) })
        // Each row's time is the date followed by a marker for draft, sent or received.
        assertEquals(listOf("存", "寄", "收").map { today + it }, types.map { it.text(R.id.tv_time) })
        // Only the received letter, still unread, shows the status mark.
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.VISIBLE), types.map { it.findViewById<View>(R.id.iv_status).visibility })

        // Tapping the received row opens the reader with emailType 1.
        types[2].findViewById<View>(R.id.rl_main).performClick()
        val read = shadowOf(activity).nextStartedActivity
        assertEquals(LetterReadActivity::class.java.name, read.component!!.className)
        assertEquals(1, (read.extras!!["mail"] as Mail).emailType)
        // A draft opens with the premail extra instead, which carries its text.
        types[0].findViewById<View>(R.id.rl_main).performClick()
        val draft = shadowOf(activity).nextStartedActivity
        assertEquals("A draft", (draft.extras!!["premail"] as Mail).abstract)

        // The right-hand button opens the writer addressed to Bob, with Alice's name on the first
        // line of the signature.
        activity.findViewById<View>(R.id.tv_right).performClick()
        val write = follow(activity, LetterWriteActivity::class.java)
        assertEquals("Bob", write.tv_title.text.toString())
        assertEquals("Alice", write.et_from.text.toString().lines()[0])
    }

    /** Bob's two letters to Alice, in her list of the letters with him. */
    private fun twoLetters(): Pair<User, LetterListActivity> {
        val bob = signIn("13700000001", "Bob")
        val alice = signIn("13700000002", "Alice")
        letter(bob, alice, "First")
        letter(bob, alice, "Second")
        return bob to open(LetterListActivity::class.java, "friend" to friend(bob))
    }

    @Test
    fun aSwipedRowOffersDeleteWhichAsksAndDeletesAndTheLastClosesTheList() {
        // Alice, signed in last, is the app user whose list this is.
        val (bob, activity) = twoLetters()
        val alice = MyApplication.slowApplication.user
        // as a user reaches it: the row swiped aside, then its menu tapped
        fun delete(): LetterDeleteDialogFragment {
            val row = activity.row(0)
            val menu = row.findViewById<View>(R.id.tv_delete)
            // Half the row's width is past half the menu, so the row settles fully open at minus
            // the menu width.
            drag(activity, row, -row.width / 2f, 0f)
            assertEquals(-menu.width.toFloat(), row.findViewById<View>(R.id.rl_main).translationX)
            // A drag of zero on the open row's menu is a tap: the touch listener closes the row on
            // lift and lets the click reach the delete button.
            drag(activity, menu, 0f, 0f)
            assertEquals(0f, row.findViewById<View>(R.id.rl_main).translationX)
            // The dialog is added by a fragment transaction, which is run here so the dialog can
            // be found by its tag.
            activity.fragmentManager.executePendingTransactions()
            val dialog = activity.fragmentManager.findFragmentByTag("delete") as LetterDeleteDialogFragment
            // Confirms the delete; the caller then waits for the server to drop the letter.
            dialog.view.findViewById<View>(R.id.tv_ok).performClick()
            return dialog
        }
        // With a letter left, _last is false and the list stays open, showing the remaining
        // letter.
        assertFalse(delete()._last)
        waitFor { mails(bob, alice).size == 1 }
        assertEquals("First", activity.row(0).text(R.id.tv_letter))
        assertFalse(activity.isFinishing)
        // Deleting the only letter sets _last, and the list finishes.
        assertTrue(delete()._last)
        waitFor { mails(bob, alice).isEmpty() }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun swipeOpensOnlyPastHalfTheMenuAndClosesOnATouchElsewhere() {
        val activity = twoLetters().second
        val row = activity.row(0)
        val menu = row.findViewById<View>(R.id.tv_delete).width.toFloat()
        val main = row.findViewById<View>(R.id.rl_main)
        // A third of the menu is short of half, so the row slides back closed.
        drag(activity, row, -menu / 3, 0f)
        assertEquals(0f, main.translationX)
        // The full menu width opens it.
        drag(activity, row, -menu, 0f)
        assertEquals(-menu, main.translationX)
        // a tap on the other row only closes this one
        drag(activity, activity.row(1), 0f, 0f)
        // The touch down on the other row closed the open one and was intercepted whole, so that
        // row's click never fired.
        assertEquals(0f, main.translationX)
        // Neither the swipes nor that tap started a screen.
        assertNull(shadowOf(activity).peekNextStartedActivity())
        // With no row open, the tap passes through to the row's content and opens the reader.
        drag(activity, row, 0f, 0f)
        assertEquals(LetterReadActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
