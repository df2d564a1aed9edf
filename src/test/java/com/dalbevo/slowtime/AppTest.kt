package com.dalbevo.slowtime

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.utils.MailContent
import com.dalbevo.slowtime.utils.MailUser
import com.dalbevo.slowtime.utils.User
import com.dalbevo.slowtime.utils.api
import com.dalbevo.slowtime.utils.getJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.SlowServer
import java.io.Serializable
import java.time.Duration

/** What the tests share: the stand-in server, signing in through the app's ApiService, and waiting for the app's work. */
open class AppTest {
    companion object {
        /** The port of the first server, kept by the next ones: the app's ApiService is made once. */
        var port = 0
    }

    lateinit var server: SlowServer

    @Before
    fun startServer() {
        server = SlowServer(port)
        port = server.baseUrl.substringAfterLast(':').trim('/').toInt()
        System.setProperty("slowtime.baseurl", server.baseUrl)
    }

    @After
    fun stopServer() = server.stop()

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!what() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        assertTrue("waited in vain", what())
    }

    /** Signs in as the user of this phone, named on first use, and keeps it as LoginActivity does. */
    fun signIn(phone: String, nickname: String = "", sex: String = "男"): User {
        api.loginCode(getJson(mapOf("phoneNumber" to phone))).blockingFirst()
        val login = getJson(mapOf("phoneNumber" to phone, "loginCode" to server.loginCode(phone)))
        var user = api.login(login).blockingFirst().data!!.user
        if (nickname.isNotEmpty()) {
            val profile = getJson(mapOf("nickName" to nickname, "profile" to "$nickname's intro", "sex" to sex))
            user = api.edituser(user.accessToken, profile).blockingFirst().data!!.user
        }
        MyApplication.slowApplication.user = user
        return user
    }

    /** The user as a letter names its writer or addressee. */
    fun mailUser(user: User) = MailUser(user.nickname, user.userHash, user.zipCode)

    fun toast() = "${ShadowToast.getTextOfLatestToast() ?: ""}".trim()

    /** Starts a screen with the extras that its callers give. */
    fun <T : Activity> open(type: Class<T>, vararg extras: Pair<String, Serializable>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), type)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** A letter written by from to to, sent with one of from's stamps unless kept as a draft. */
    fun letter(from: User, to: User, content: String, send: Boolean = true): MailContent {
        val mail = api.postMail(getJson(mapOf("toUser" to to.userHash, "content" to content)), from.accessToken).blockingFirst().data!!.mail
        if (send) api.sendMail(getJson(mapOf("stampId" to "1")), from.accessToken, mail.id).blockingFirst()
        return mail
    }

    /** The letters between me and another user, as my list of them shows them. */
    fun mails(with: User, me: User) = api.getMails(with.userHash, me.accessToken).blockingFirst().data!!.mails

    /** Starts the activity that this one asked for, checking that it is of this type. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** A finger put down on the view (at this share of its height), moved by dx, dy in steps and lifted, through the activity. */
    fun drag(activity: Activity, view: View, dx: Float, dy: Float, down: Float = 0.5f) {
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height * down
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..10) activity.dispatchTouchEvent(MotionEvent.obtain(0, 10L * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
        idle()
    }
}
