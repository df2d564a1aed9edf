/*
 * Covers the stamp shop, the WeChat payment screens, the settings list, the profile change form
 * and the feedback letter. Each test signs in a fresh user by phone number and drives one screen
 * through Robolectric. Buttons are pressed with performClick, and results are read from views,
 * toasts, the stored user and the activity the shadow reports as started. No WeChat client exists
 * in the test environment, so paying ends in the notInstalled toast. The payment callback is
 * exercised by calling WXPayEntryActivity.onResp directly with a PayResp.
 */
package com.dalbevo.slowtime

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.letter.LetterDeleteDialogFragment
import com.dalbevo.slowtime.letter.LetterSendActivity
import com.dalbevo.slowtime.login.LoginActivity
import com.dalbevo.slowtime.setting.ChangeActivity
import com.dalbevo.slowtime.setting.ProtocolActivity
import com.dalbevo.slowtime.setting.ReportActivity
import com.dalbevo.slowtime.setting.SettingActivity
import com.dalbevo.slowtime.stamp.PayActivity
import com.dalbevo.slowtime.stamp.StampListActivity
import com.dalbevo.slowtime.utils.PayStampWrapper
import com.dalbevo.slowtime.utils.User
import com.dalbevo.slowtime.utils.api
import com.dalbevo.slowtime.utils.findPreference
import com.dalbevo.slowtime.utils.getJson
import com.dalbevo.slowtime.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.android.synthetic.main.activity_change.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ShopSettingsTest : AppTest() {
    /**
     * Toast text expected whenever a payment step needs the WeChat client; the tests reach it both
     * from the shop's next button and from the pay screen.
     */
    private val notInstalled = "未检测到微信客户端，请安装后重试"

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Returns the TextView itself, not its text, so callers can read either the text or the
     * visibility.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)

    @Test
    fun shopCountsStampsTotalsInYuanAndOrders() {
        signIn("13300000001", "Alice")
        val activity = Robolectric.buildActivity(StampListActivity::class.java).setup().get()
        val list = activity.findViewById<android.support.v7.widget.RecyclerView>(R.id.rv_stamp)
        // Waits until three cells are bound, since the stamps arrive asynchronously.
        waitFor { list.findViewHolderForAdapterPosition(2) != null }
        val total = activity.findViewById<TextView>(R.id.tv_count)
        val (first, second) = listOf(0, 1).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        first.click(R.id.iv_stamp)
        first.click(R.id.iv_stamp)
        assertEquals("2", first.text(R.id.tv_sign_num).text.toString())
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.ll_bottom).visibility)
        // Two of the first stamp give 2.4 yuan, so that stamp costs 1.2. The second stamp adds 2.0
        // (4.4), and the third, reached below, adds 5.0 (9.4).
        assertEquals("共 2.4 元", total.text.toString())
        second.click(R.id.iv_stamp)
        assertEquals("共 4.4 元", total.text.toString())
        // the cell recycled for the third stamp shows and counts that one
        val cell = list.findViewHolderForAdapterPosition(1)!!
        // The holder of position 1 is rebound to position 2, as the list does on scrolling. second
        // is that holder's itemView, so its label must turn invisible because the third stamp's
        // count is 0.
        list.adapter!!.bindViewHolder(cell, 2)
        assertEquals(View.INVISIBLE, second.text(R.id.tv_sign_num).visibility)
        second.click(R.id.iv_stamp)
        assertEquals("共 9.4 元", total.text.toString())
        // Minus on the rebound cell takes the third stamp back (9.4 - 5 = 4.4). After rebinding to
        // position 1, two minuses on the first stamp leave only the second's 2.0, shown as "共 2 元"
        // without a decimal.
        second.click(R.id.tv_minus)
        list.adapter!!.bindViewHolder(cell, 1)
        first.click(R.id.tv_minus)
        first.click(R.id.tv_minus)
        assertEquals(View.INVISIBLE, first.text(R.id.tv_sign_num).visibility)
        assertEquals(View.INVISIBLE, first.findViewById<View>(R.id.ll_bottom).visibility)
        assertEquals("共 2 元", total.text.toString())
        // the first stamp is at 0 now: an order line for it would be refused
        activity.findViewById<View>(R.id.ll_next).performClick()
        // Waiting for the WeChat toast shows that the order went through even though the first
        // stamp is at 0.
        waitFor { toast() == notInstalled }
        second.click(R.id.tv_minus)
        // With every count at 0, the total label is hidden.
        assertEquals(View.INVISIBLE, total.visibility)
    }

    @Test
    fun payScreenShowsTheTotalAndNeedsWeChat() {
        val alice = signIn("13300000002", "Alice")
        // One of stamp 2 is ordered through the API so that the pay screen gets a real order
        // parameter.
        val order = PayStampWrapper(listOf(mapOf("stampId" to "2", "count" to "1")))
        val param = api.makeOrder(getJson(order), alice.accessToken).blockingFirst().data!!
        // The price is passed as 250 and shown as 2.5, so the pay screen divides it by 100.
        val activity = open(PayActivity::class.java, "price" to 250, "param" to param)
        assertEquals("购买邮票", activity.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("总计： 2.5", activity.findViewById<TextView>(R.id.tv_count).text.toString())
        activity.findViewById<View>(R.id.tv_we).performClick()
        assertEquals(notInstalled, toast())
    }

    @Test
    fun paymentResultsAreToldAndSuccessBringsBackTheOpenSendScreen() {
        val bob = signIn("13300000003", "Bob")
        val alice = signIn("13300000004", "Alice")
        // The send screen is built directly from an intent carrying a letter "Hi". Its first
        // adapter is kept so that a reload can be detected by identity.
        val send = Robolectric.buildActivity(LetterSendActivity::class.java,
                Intent(MyApplication.slowApplication, LetterSendActivity::class.java).putExtra("mail", letter(alice, bob, "Hi", false))).setup()
        val stamps = send.get().findViewById<android.support.v7.widget.RecyclerView>(R.id.rv_stamp)
        waitFor { stamps.adapter != null }
        val before = stamps.adapter
        // covered by the shop and the payment
        send.pause().stop()

        // Builds a new payment callback screen, feeds it a response with the given errCode and
        // expects it to finish at once whatever the code.
        fun pay(code: Int): WXPayEntryActivity {
            val activity = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
            activity.onResp(PayResp().apply { errCode = code })
            assertTrue(activity.isFinishing)
            return activity
        }
        // These are WeChat's codes: -2 is a user cancel and -1 an error, each told by a toast; 0
        // is success, which also starts the send screen.
        pay(-2)
        assertEquals("用户已取消支付", toast())
        pay(-1)
        assertEquals("支付出错，请稍后重试", toast())
        val back = shadowOf(pay(0)).nextStartedActivity
        assertEquals("购买邮票成功", toast())
        assertEquals(LetterSendActivity::class.java.name, back.component!!.className)
        // CLEAR_TOP together with SINGLE_TOP lets the still-open send screen receive the intent
        // through onNewIntent instead of a new instance being created.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, back.flags)
        // the open send screen gets it, keeps its letter and reloads its stamps
        send.newIntent(back).restart().resume()
        waitFor { stamps.adapter !== before }
        assertEquals("Hi", send.get().mail.content)
    }

    @Test
    fun settingsOpenTheirScreensAndLogoutClearsTheUser() {
        signIn("13300000005", "Alice")
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup()
        var activity = settings.get()
        activity.findViewById<View>(R.id.rl_change).performClick()
        follow(activity, ChangeActivity::class.java)
        activity.findViewById<View>(R.id.rl_protocol).performClick()
        follow(activity, ProtocolActivity::class.java)
        activity.findViewById<View>(R.id.rl_report).performClick()
        follow(activity, ReportActivity::class.java)

        // the dialog that the system recreates, without its actions, closes
        activity.findViewById<View>(R.id.rl_logout).performClick()
        // recreate() returns a new activity instance, so activity is reassigned; the old reference
        // would point at the destroyed one.
        activity = settings.recreate().get()
        // Pending fragment transactions are run so that the lookup by the tag "save" sees the
        // restored state.
        activity.fragmentManager.executePendingTransactions()
        assertNull(activity.fragmentManager.findFragmentByTag("save"))
        activity.findViewById<View>(R.id.rl_logout).performClick()
        activity.fragmentManager.executePendingTransactions()
        // The logout confirmation reuses LetterDeleteDialogFragment. Its ok button must blank the
        // stored token and start the login screen with NEW_TASK and CLEAR_TASK, which leaves no
        // earlier screen behind.
        val dialog = activity.fragmentManager.findFragmentByTag("save") as LetterDeleteDialogFragment
        assertEquals("\n退出登录", dialog.view.findViewById<TextView>(R.id.tv_content).text.toString())
        dialog.view.findViewById<View>(R.id.tv_ok).performClick()
        assertEquals("", MyApplication.slowApplication.defaultPreferences.findPreference("user", User()).accessToken)
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
    }

    @Test
    fun changeIsPrefilledAndSavesOnlyAChange() {
        // The third argument signs Alice in as 女, so the form should open with the woman option
        // shown in white text.
        signIn("13300000006", "Alice", "女")
        val activity = Robolectric.buildActivity(ChangeActivity::class.java).setup().get()
        assertEquals("Alice", activity.et_name.text.toString())
        assertEquals("Alice's intro", activity.et_info.text.toString())
        // Five ASCII characters leave 4 on the name counter; the profile counter test in
        // StartLoginTest shows how characters are weighed.
        assertEquals("4", activity.tv_name_num.text.toString())
        assertEquals(Color.WHITE, activity.tv_woman.currentTextColor)
        // Saving with nothing changed shows no toast and keeps the screen open, even after two
        // seconds.
        activity.tv_right.performClick()
        idle(2000)
        assertEquals("", toast())
        assertFalse(activity.isFinishing)

        activity.et_name.setText("")
        activity.tv_right.performClick()
        assertEquals("请填写笔名", toast())
        // Seven CJK characters push the name counter to -1, one past the six that fit, and saving
        // is refused.
        activity.et_name.setText("长".repeat(7))
        assertEquals("-1", activity.tv_name_num.text.toString())
        activity.tv_right.performClick()
        assertEquals("笔名太长了，修改下吧", toast())
        activity.et_name.setText("Alicia")
        activity.tv_man.performClick()
        activity.tv_right.performClick()
        // Only a real change is saved: name and sex reach the user object, and the screen closes
        // within a second.
        waitFor { toast() == "修改成功" }
        assertEquals("Alicia", MyApplication.slowApplication.user.nickname)
        assertEquals("男", MyApplication.slowApplication.user.sex)
        idle(1000)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun feedbackGoesToTheSystemUser() {
        val alice = signIn("13300000007", "Alice")
        val activity = Robolectric.buildActivity(ReportActivity::class.java).setup().get()
        val letter = activity.findViewById<TextView>(R.id.et_letter)
        // The letter field starts with a heading and an indent. The sender field starts with the
        // nickname and today's date in yyyy年MM月dd日 form.
        assertEquals("从前慢:\n       ", letter.text.toString())
        assertEquals("Alice\n" + SimpleDateFormat("yyyy年MM月dd日").format(Date()), activity.findViewById<TextView>(R.id.et_from).text.toString())
        // An empty letter is refused with a toast before anything is sent.
        letter.text = ""
        activity.findViewById<View>(R.id.tv_right).performClick()
        assertEquals("信件内容为空", toast())
        letter.text = "从前慢:\n       A fine app."
        activity.findViewById<View>(R.id.tv_right).performClick()
        waitFor { toast() == "已发送" }
        idle(2000)
        assertTrue(activity.isFinishing)
        // The sent letter is read back from the system user's mail list, where exactly one mail of
        // emailType 2 is expected.
        val sent = api.getMails(MyApplication.slowApplication.systemUserhash, alice.accessToken).blockingFirst().data!!.mails
        assertEquals(listOf(2), sent.map { it.emailType })
    }
}
