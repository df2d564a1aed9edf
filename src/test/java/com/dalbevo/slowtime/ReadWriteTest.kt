/*
 * Robolectric tests of reading and writing letters: a received letter with its envelope and reply
 * button, a sent one without them, a reply that is checked for blank text and then put in the
 * envelope, a draft kept on back and reopened, and feedback to the system user. Letters are made
 * through the API and read back with mails to check what the screens saved. read opens the reader
 * the way a list would, with only the letter's id and a type, and waits for its text to load.
 */
package com.dalbevo.slowtime

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.letter.LetterReadActivity
import com.dalbevo.slowtime.letter.LetterSendActivity
import com.dalbevo.slowtime.letter.LetterWriteActivity
import com.dalbevo.slowtime.utils.Friend
import com.dalbevo.slowtime.utils.Mail
import com.dalbevo.slowtime.utils.MailContent
import com.dalbevo.slowtime.utils.MailUser
import com.dalbevo.slowtime.utils.User
import com.dalbevo.slowtime.utils.api
import kotlinx.android.synthetic.main.activity_letter_read.*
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
class ReadWriteTest : AppTest() {
    /** What the list and the main screen hand the writer: the addressee in fromUser, the writer in toUser. */
    private fun reply(to: User, me: User) = MailContent(fromUser = mailUser(to), toUser = mailUser(me))

    private fun LetterWriteActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Alice's screen of a letter between Bob and her, as her list opens it. */
    private fun read(from: User, to: User, type: Int): LetterReadActivity {
        // The letter is made through the API; only its id and the given type go to the reader.
        val mail = letter(from, to, "Dear ${to.nickname}, how are you?")
        // a tap on the right before the letter has come does nothing
        val activity = synchronized(server) {
            open(LetterReadActivity::class.java, "friend" to Friend(nickname = "Bob", zipCode = ""), "mail" to Mail(mail.id, emailType = type))
                    .also { it.tv_right.performClick() }
        }
        // The screen fetches the letter, so the test waits until its content is shown.
        waitFor { activity.tv_letter.text.toString() == mail.content }
        return activity
    }

    @Test
    fun aReceivedLetterShowsTheEnvelopeAndOffersAReply() {
        val bob = signIn("13600000001", "Bob")
        val alice = signIn("13600000002", "Alice")
        val activity = read(bob, alice, 1)
        // The signature area shows the writer and today's date.
        assertEquals("Bob\n" + SimpleDateFormat("yyyy年MM月dd号").format(Date()), activity.tv_from.text.toString())
        assertEquals(View.VISIBLE, activity.rl_envelope.visibility)
        assertEquals("Alice  收", activity.tv_to.text.toString())
        assertEquals("Bob  寄", activity.tv_from_top.text.toString())
        // The addressee's zip code is spread over the first six child TextViews of ll_tonum.
        assertEquals(alice.zipCode, (0..5).joinToString("") { (activity.ll_tonum.getChildAt(it) as TextView).text })
        // Opening a received letter marks it read on the server.
        assertTrue(mails(bob, alice)[0].isRead)

        // Reply opens the writer and closes the reader.
        activity.tv_right.performClick()
        val write = follow(activity, LetterWriteActivity::class.java)
        assertTrue(activity.isFinishing)
        assertEquals("Bob", write.text(R.id.tv_title))
        // The reply starts with the addressee's name, a colon, a line break and seven spaces.
        assertEquals("Bob:\n       ", write.text(R.id.et_letter))
    }

    @Test
    fun aSentLetterSaysSoAndHasNoEnvelope() {
        val bob = signIn("13600000001", "Bob")
        // Alice signed in last, so this letter is from the app user to Bob, opened with type 2.
        val activity = read(signIn("13600000002", "Alice"), bob, 2)
        assertEquals("已寄出", activity.tv_right.text.toString())
        assertEquals(View.GONE, activity.rl_envelope.visibility)
        activity.tv_right.performClick()
        // Here a tap on the right button does not close the reader.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aReplyIsSignedAndPutInTheEnvelope() {
        val bob = signIn("13600000005", "Bob")
        val alice = signIn("13600000006", "Alice")
        // A new reply from Alice to Bob.
        val activity = open(LetterWriteActivity::class.java, "mail" to reply(bob, alice))
        assertEquals("装入信封", activity.text(R.id.tv_right))
        // The signature date uses 日, unlike the 号 in the reader and the lists, and it cannot be
        // edited.
        assertEquals("Alice\n" + SimpleDateFormat("yyyy年MM月dd日").format(Date()), activity.text(R.id.et_from))
        assertFalse(activity.findViewById<View>(R.id.et_from).isEnabled)
        // Blank text counts as empty: the left button stays 返回 and sending is refused with a
        // toast.
        activity.findViewById<TextView>(R.id.et_letter).text = "  "
        assertEquals("返回", activity.text(R.id.tv_left))
        activity.findViewById<View>(R.id.tv_right).performClick()
        assertEquals("信件内容为空", toast())

        activity.findViewById<TextView>(R.id.et_letter).text = "Bob:\n       Long time no see."
        activity.findViewById<View>(R.id.tv_right).performClick()
        // The writer closes and opens the send screen with the letter it saved.
        waitFor { activity.isFinishing }
        val send = follow(activity, LetterSendActivity::class.java)
        assertEquals("Bob:\n       Long time no see.", send.mail.content)
        // The saved letter is the newest between the two, with emailType 3.
        assertEquals(3, mails(bob, alice)[0].emailType)
    }

    @Test
    fun backWithTextKeepsADraftWhichOpensAgainForEditing() {
        val bob = signIn("13600000007", "Bob")
        val alice = signIn("13600000008", "Alice")
        val reply = open(LetterWriteActivity::class.java, "mail" to reply(bob, alice))
        reply.findViewById<TextView>(R.id.et_letter).text = "Bob:\n       half a letter"
        // Once there is text, the left button offers to save a draft.
        assertEquals("存草稿", reply.text(R.id.tv_left))
        // Back saves the draft and closes without opening another screen.
        reply.onBackPressed()
        waitFor { reply.isFinishing }
        assertNull(shadowOf(reply).peekNextStartedActivity())
        val draft = mails(bob, alice)[0]
        assertEquals(3, draft.emailType)

        // Reopened with the premail extra; the key press inside the lock is expected to be
        // dropped, since the text awaited below has no extra a.
        val activity = synchronized(server) {
            open(LetterWriteActivity::class.java, "premail" to draft).also {
                // nothing can be typed before the draft has come
                it.findViewById<View>(R.id.et_letter).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
            }
        }
        waitFor { activity.text(R.id.et_letter) == "Bob:\n       half a letter" }
        assertEquals("Bob", activity.text(R.id.tv_title))
        assertEquals("存草稿", activity.text(R.id.tv_left))
        // Appends to the loaded draft and sends it on.
        activity.findViewById<TextView>(R.id.et_letter).append(", now whole.")
        activity.findViewById<View>(R.id.tv_right).performClick()
        waitFor { activity.isFinishing }
        val send = follow(activity, LetterSendActivity::class.java)
        // The send screen gets the draft's own id, and the count below shows that no second letter
        // was made.
        assertEquals(draft.id, send.mail.id)
        assertEquals("Bob:\n       half a letter, now whole.", send.mail.content)
        assertEquals(1, mails(bob, alice).size)
    }

    @Test
    fun feedbackToTheSystemUserIsSentWithoutAStamp() {
        val alice = signIn("13600000009", "Alice")
        // The system user's hash as the app knows it.
        val system = MyApplication.slowApplication.systemUserhash
        // Feedback is a reply to the system user.
        val activity = open(LetterWriteActivity::class.java,
                "mail" to MailContent(fromUser = MailUser("从前慢", system, "100000"), toUser = mailUser(alice)))
        assertEquals("发送反馈", activity.text(R.id.tv_right))
        activity.findViewById<TextView>(R.id.et_letter).append("Thanks!")
        // Unlike a normal reply, text here does not turn the left button into a draft offer.
        assertEquals("返回", activity.text(R.id.tv_left))
        activity.findViewById<View>(R.id.tv_right).performClick()
        waitFor { activity.isFinishing }
        // Feedback goes out directly, and no send screen is opened.
        assertNull(shadowOf(activity).peekNextStartedActivity())
        // The letter shows up in the system conversation with emailType 2.
        assertEquals(2, api.getMails(system, alice.accessToken).blockingFirst().data!!.mails[0].emailType)
    }
}
