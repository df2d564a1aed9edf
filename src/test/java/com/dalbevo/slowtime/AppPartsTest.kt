package com.dalbevo.slowtime

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.login.LoginActivity
import com.dalbevo.slowtime.utils.PrefWrapper
import com.dalbevo.slowtime.utils.User
import com.dalbevo.slowtime.utils.api
import com.dalbevo.slowtime.utils.findPreference
import com.dalbevo.slowtime.utils.getJson
import com.dalbevo.slowtime.view.FontTextView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SlowServer
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class AppPartsTest : AppTest() {
    private fun font(view: TextView) = shadowOf(view.typeface).fontDescription.familyName

    private fun find(view: View, id: Int): View? = if (view.id == id) view else
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().mapNotNull { find(group.getChildAt(it), id) }.firstOrNull() }

    @Test
    fun textsAndTheSnackbarAreInTheAppFont() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("fangzheng_liukai.ttf", font(activity.findViewById<FontTextView>(R.id.tv_next)))
        MyApplication.slowApplication.showSnackbar(activity.findViewById(R.id.tv_next), "网络不通")
        idle()
        val text = find(activity.window.decorView, R.id.snackbar_text) as TextView
        assertEquals("网络不通", text.text.toString())
        assertEquals("fangzheng_liukai.ttf", font(text))
    }

    @Test
    fun theKeptUserIsWrittenAndReadBack() {
        PrefWrapper._user = User(nickname = "Alice", accessToken = "t")
        assertEquals("Alice", PrefWrapper._user.nickname)
        val again = MyApplication.slowApplication.getSharedPreferences("slow", 0).findPreference("user", User())
        assertEquals(User(nickname = "Alice", accessToken = "t"), again)
    }

    @Test
    fun callsCarryTheAppsUserAgent() {
        server.stop()
        var agent = ""
        val recorder = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        recorder.createContext("/") {
            agent = it.requestHeaders.getFirst("User-Agent")
            val reply = "{\"code\":\"OK\",\"message\":\"\"}".toByteArray()
            it.sendResponseHeaders(200, reply.size.toLong())
            it.responseBody.use { body -> body.write(reply) }
        }
        recorder.start()
        try {
            api.loginCode(getJson(mapOf("phoneNumber" to "13200000001"))).blockingFirst()
        } finally {
            recorder.stop(0)
            server = SlowServer(port)
        }
        assertEquals("slowtime/15/1.0/robolectric/robolectric", agent)
    }

    @Test
    fun aStaleTokenSendsTheUserToLogin() {
        MyApplication.slowApplication.user = User(userHash = "h", accessToken = "stale")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { toast() == "登录状态已过期，请重新登录" }
        val login = shadowOf(MyApplication.slowApplication).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
    }
}
