/*
 * Exercises the splash, login and first-profile screens. afterSplash() times the welcome screen
 * and returns the class it starts. The login tests type a phone number, read the issued code back
 * through server.loginCode, and then check the stored user and the next screen. The countdown test
 * swaps RxJava's computation scheduler for a TestScheduler so that seconds pass only when
 * advanced, and the @After hook resets the plugins afterwards. The InfoActivity tests check the
 * form's validation, its character counters and its sex toggle.
 */
package com.dalbevo.slowtime

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.login.InfoActivity
import com.dalbevo.slowtime.login.LoginActivity
import com.dalbevo.slowtime.setting.ProtocolActivity
import com.dalbevo.slowtime.utils.User
import com.dalbevo.slowtime.utils.findPreference
import com.dalbevo.slowtime.utils.putPreference
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import kotlinx.android.synthetic.main.activity_info.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartLoginTest : AppTest() {
    private val clock = TestScheduler()

    /**
     * RxJavaPlugins.reset() removes the scheduler handler that the countdown test installs, so no
     * later test runs on the frozen clock.
     */
    @After
    fun resetClock() = RxJavaPlugins.reset()

    /**
     * Expects the welcome screen to start nothing after 1000 ms and to have finished and started
     * its successor by 1300 ms, then returns that successor's class name.
     */
    private fun afterSplash(): String {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        idle(1000)
        assertNull(shadowOf(welcome).peekNextStartedActivity())
        idle(300)
        assertTrue(welcome.isFinishing)
        return shadowOf(welcome).nextStartedActivity.component!!.className
    }

    @Test
    fun startOpensLoginOnAFreshInstall() {
        assertEquals(LoginActivity::class.java.name, afterSplash())
    }

    @Test
    fun startOpensMainWhenTheKeptUserHasAToken() {
        // as after a restart: the user is only in the "slow" preferences
        MyApplication.slowApplication.defaultPreferences.putPreference("user", User(userHash = "h", accessToken = "t"))
        assertEquals(MainActivity::class.java.name, afterSplash())
    }

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup()

    private fun LoginActivity.view(id: Int) = findViewById<TextView>(id)

    @Test
    fun loginSignsANewUserInAndOpensTheProfile() {
        val activity = login().get()
        activity.view(R.id.et_phone).setText("13800000001")
        activity.view(R.id.tv_code).performClick()
        waitFor { toast() == "已发送" }
        // Picks a code that cannot match: 000000, unless that happens to be the server's code, in
        // which case 111111.
        activity.view(R.id.et_code).setText("000000".takeIf { it != server.loginCode("13800000001") } ?: "111111")
        activity.view(R.id.tv_next).performClick()
        waitFor { toast() == "验证码错误" }
        // A wrong code must leave the user without a token.
        assertEquals("", MyApplication.slowApplication.user.accessToken)

        activity.view(R.id.et_code).setText(server.loginCode("13800000001"))
        activity.view(R.id.tv_next).performClick()
        waitFor { MyApplication.slowApplication.user.accessToken.isNotEmpty() }
        follow(activity, InfoActivity::class.java)
        // A new user goes on to the profile screen, and the phone number is kept in the stored
        // user.
        assertEquals("13800000001", MyApplication.slowApplication.defaultPreferences.findPreference("user", User()).phoneNumber)
    }

    @Test
    fun loginOfAKnownUserOpensMain() {
        signIn("98765432", "Known")
        // Clearing the in-memory user means the login has to fetch the known profile, which the
        // nickname wait then proves.
        MyApplication.slowApplication.user = User()
        val activity = login().get()
        activity.view(R.id.et_phone).setText("98765432")
        activity.view(R.id.tv_code).performClick()
        waitFor { toast() == "已发送" }
        activity.view(R.id.et_code).setText(server.loginCode("98765432"))
        activity.view(R.id.tv_next).performClick()
        waitFor { MyApplication.slowApplication.user.nickname == "Known" }
        follow(activity, MainActivity::class.java)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun agreementLinkOpensTheProtocol() {
        val activity = login().get()
        activity.view(R.id.tv_protocol).performClick()
        val protocol = follow(activity, ProtocolActivity::class.java)
        assertEquals("用户协议", protocol.findViewById<TextView>(R.id.tv_title).text.toString())
    }

    @Test
    fun phoneNumbersOfTheMainlandAndHongKongPass() {
        val activity = login().get()
        listOf("13412345678", "13912345678", "14712345678", "15012345678", "16612345678", "17012345678",
                "16712345678", "18912345678", "19112345678", "19712345678", "51234567", "91234567").forEach { assertTrue(it, activity.isPhoneLegal(it)) }
        listOf("13492345678", "15412345678", "16012345678", "19412345678", "1381234567", "+8613812345678",
                "41234567", "512345678", "").forEach { assertFalse(it, activity.isPhoneLegal(it)) }
        activity.view(R.id.et_phone).setText("12345")
        activity.view(R.id.tv_code).performClick()
        assertEquals("请输入正确的手机号", toast())
    }

    @Test
    fun codeCountdownSendsOnceAndResetsWhenLeaving() {
        // Timers that run on the computation scheduler now follow clock, so they advance only
        // through advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val controller = login()
        val activity = controller.get()
        activity.view(R.id.et_phone).setText("13800000002")
        activity.view(R.id.tv_code).performClick()
        waitFor { server.loginCode("13800000002") != null }
        val code = server.loginCode("13800000002")
        fun tick(seconds: Long): String {
            clock.advanceTimeBy(seconds, TimeUnit.SECONDS)
            idle()
            return activity.view(R.id.tv_code).text.toString()
        }
        // The label shows 61 minus the elapsed seconds: 60 after one second, 1 after sixty, then
        // back to the default text at sixty-one.
        assertEquals("重新发送(60)", tick(1))
        // A click while counting must not request a new code, so the code on the server stays the
        // same.
        activity.view(R.id.tv_code).performClick()
        assertEquals("重新发送(1)", tick(59))
        assertEquals(code, server.loginCode("13800000002"))
        assertEquals("获取验证码", tick(1))

        activity.view(R.id.tv_code).performClick()
        // Five seconds into a new countdown the label reads 56. Pausing the screen must reset it
        // at once, and after resuming, a click starts again from 60.
        assertEquals("重新发送(56)", tick(5))
        controller.pause()
        assertEquals("获取验证码", activity.view(R.id.tv_code).text.toString())
        controller.resume()
        activity.view(R.id.tv_code).performClick()
        assertEquals("重新发送(60)", tick(1))
    }

    @Test
    fun profileIsCheckedThenSavedAndKept() {
        signIn("13800000003")
        val activity = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        // Validation checks the name first and then the introduction; each empty field is told by
        // a toast and nothing is saved.
        activity.tv_next.performClick()
        assertEquals("请填写笔名", toast())
        activity.et_name.setText("慢慢")
        activity.tv_next.performClick()
        assertEquals("请填写个人介绍", toast())
        activity.et_info.setText("写信的人")
        activity.tv_woman.performClick()
        activity.tv_next.performClick()
        // Saving fills in the user's nickname, sex and profile and opens the main screen.
        waitFor { MyApplication.slowApplication.user.nickname == "慢慢" }
        assertEquals("女", MyApplication.slowApplication.user.sex)
        assertEquals("写信的人", MyApplication.slowApplication.user.profile)
        follow(activity, MainActivity::class.java)
    }

    @Test
    fun profileCountersWeighOtherThanAsciiDouble() {
        signIn("13800000004")
        val activity = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        fun name(text: String): String {
            activity.et_name.setText(text)
            return activity.tv_name_num.text.toString()
        }
        // The name counter shows the room left: three ASCII characters leave 5, five CJK
        // characters 1, six CJK 0, and thirteen ASCII -1, at which point the counter turns red.
        assertEquals("5", name("abc"))
        assertEquals("1", name("五个字五个"))
        assertEquals("0", name("六个字六个字"))
        assertEquals("-1", name("abcdefghijklm"))
        assertEquals(Color.parseColor("#c90000"), activity.tv_name_num.currentTextColor)
        // The introduction holds exactly 50 CJK characters, and 51 give -1. While the name is
        // still over its limit, the name error wins.
        activity.et_info.setText("介".repeat(50))
        assertEquals("0", activity.tv_info_num.text.toString())
        activity.tv_next.performClick()
        assertEquals("笔名太长了，修改下吧", toast())
        // A short name is restored so that the next save fails on the introduction alone.
        name("ok")
        activity.et_info.setText("介".repeat(51))
        assertEquals("-1", activity.tv_info_num.text.toString())
        activity.tv_next.performClick()
        assertEquals("个人介绍太长了，修改下吧", toast())
        // Choosing man gives it white text on a #c90000 color background, while woman falls back
        // to grey text on the bg_edit drawable.
        activity.tv_man.performClick()
        assertEquals("男", activity.sex)
        assertEquals(Color.WHITE, activity.tv_man.currentTextColor)
        assertEquals(Color.parseColor("#8c8c8c"), activity.tv_woman.currentTextColor)
        assertEquals(Color.parseColor("#c90000"), (activity.tv_man.background as ColorDrawable).color)
        assertEquals(R.drawable.bg_edit, shadowOf(activity.tv_woman.background).createdFromResId)
    }
}
