/*
 * Robolectric tests of app-wide pieces: the custom font, the kept user and preferences, small
 * utilities, Glide placeholders, the requests ApiService sends, the loading dialog with its error
 * toasts, and the redirect on a stale token. Each test gets a fresh SlowServer from AppTest on the
 * shared port. The helper sent swaps that server for a JDK HttpServer on the same port for one
 * call, so the ApiService, built once against that port, reaches the recorder. It then starts a
 * new SlowServer so AppTest's @After still has one to stop.
 */
package com.dalbevo.slowtime

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.letter.LetterWriteActivity
import com.dalbevo.slowtime.login.LoginActivity
import com.dalbevo.slowtime.stamp.StampListActivity
import com.dalbevo.slowtime.utils.CommonUtils
import com.dalbevo.slowtime.utils.MailContent
import com.dalbevo.slowtime.utils.MailUser
import com.dalbevo.slowtime.utils.PrefWrapper
import com.dalbevo.slowtime.utils.User
import com.dalbevo.slowtime.utils.api
import com.dalbevo.slowtime.utils.findPreference
import com.dalbevo.slowtime.utils.formartTime
import com.dalbevo.slowtime.utils.getImage
import com.dalbevo.slowtime.utils.getJson
import com.dalbevo.slowtime.utils.getValue
import com.dalbevo.slowtime.utils.lazyvar
import com.dalbevo.slowtime.utils.putPreference
import com.dalbevo.slowtime.utils.resId2Uri
import com.dalbevo.slowtime.utils.setValue
import com.dalbevo.slowtime.view.FontTextView
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.SlowServer
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class AppPartsTest : AppTest() {
    /**
     * Family name that Robolectric's shadow keeps for the typeface; the assertions expect it to
     * equal the asset file name given to createFromAsset.
     */
    private fun font(view: TextView) = shadowOf(view.typeface).fontDescription.familyName

    /**
     * Depth-first search that checks the view itself first and returns the first match under it,
     * or null; it reaches the snackbar's text from the window's decor view rather than from the
     * activity's content.
     */
    private fun find(view: View, id: Int): View? = if (view.id == id) view else
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().mapNotNull { find(group.getChildAt(it), id) }.firstOrNull() }

    @Test
    fun textsAndTheSnackbarAreInTheAppFont() {
        // setup() drives the activity through create, start and resume, so its layout is inflated
        // before views are looked up.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("fangzheng_liukai.ttf", font(activity.findViewById<FontTextView>(R.id.tv_next)))
        MyApplication.slowApplication.showSnackbar(activity.findViewById(R.id.tv_next), "网络不通")
        // Runs queued main-looper work so the snackbar is shown before its text is searched for.
        idle()
        val text = find(activity.window.decorView, R.id.snackbar_text) as TextView
        assertEquals("网络不通", text.text.toString())
        assertEquals("fangzheng_liukai.ttf", font(text))
    }

    @Test
    fun theKeptUserAndPreferencesAreReadBackAfterARestart() {
        // The user set here is what must persist; the second MyApplication acts as the app after a
        // restart.
        MyApplication.slowApplication.user = User(nickname = "Alice", accessToken = "t")
        val restarted = MyApplication()
        // attachBaseContext is protected, so it is called by reflection, with the running app's
        // base context so that the new instance sees the same preferences.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
                .apply { isAccessible = true }.invoke(restarted, MyApplication.slowApplication.baseContext)
        assertEquals(User(nickname = "Alice", accessToken = "t"), restarted.user)
        // PrefWrapper reads the same kept user, and a write through it on the next line must show
        // up under the "user" key of the restarted app's preferences.
        assertEquals("Alice", PrefWrapper._user.nickname)
        PrefWrapper._user = User(nickname = "Bob")
        assertEquals("Bob", restarted.defaultPreferences.findPreference("user", User()).nickname)

        val prefs = restarted.defaultPreferences
        // Each pair is a value and a default of the same type: a Long, String, Int, Boolean, Float
        // and MailUser each round-trip through one key, which every step overwrites.
        listOf(7L to 0L, "seven" to "", 7 to 0, true to false, 7f to 0f, MailUser("Bob", "h", "100000") to MailUser("", "", "")).forEach {
            prefs.putPreference("kept", it.first)
            assertEquals(it.first, prefs.findPreference("kept", it.second))
        }
        // A key that was never written yields the default given.
        assertEquals(MailUser("Carol", "c", "1"), prefs.findPreference("never", MailUser("Carol", "c", "1")))
    }

    @Test
    fun utilitiesFormatBuildAndThrottle() {
        // A yyyy-MM-dd date becomes year, month and day with the markers 年, 月 and 号, keeping the
        // zero padding.
        assertEquals("2018年05月03号", "2018-05-03".formartTime())
        // Writes the RequestBody into an okio Buffer to read the exact JSON that getJson
        // serializes.
        val body = Buffer().also { getJson(mapOf("phoneNumber" to "1")).writeTo(it) }.readUtf8()
        assertEquals("""{"phoneNumber":"1"}""", body)
        assertEquals("application/json; charset=utf-8", getJson(1).contentType().toString())
        // The URI carries the package name as host and the numeric resource id as path.
        assertEquals("android.resource://com.dalbevo.slowtime/${R.drawable.stamp}", MyApplication.slowApplication.resId2Uri(R.drawable.stamp).toString())

        // The first call only records the click time; its result is ignored.
        CommonUtils.isFastClick
        // A second call at once counts as fast; after 250 ms it no longer does, so the window the
        // code uses is shorter than that.
        assertTrue(CommonUtils.isFastClick)
        Thread.sleep(250)
        assertFalse(CommonUtils.isFastClick)

        var reads = 0
        val written = mutableListOf<String?>()
        // lazyvar<String> yields LazyV<String?>, so value is String? and the setter block receives
        // String?.
        var value by lazyvar<String> { getV { reads++; "first" }; setV { written.add(it) } }
        assertEquals("first", value)
        value = "second"
        assertEquals("second", value)
        // Two reads but one getter call: after the first read, and after a write, the value is
        // served without calling getV again.
        assertEquals(1, reads)
        // The setter block saw the written value exactly once.
        assertEquals(listOf("second"), written)
    }

    @Test
    fun imagesShowThePlaceholderUntilGlideLoadsThem() {
        // A signed-in user is needed for the stamp list to load from the server.
        signIn("13200000003", "Alice")
        val list = open(StampListActivity::class.java).findViewById<RecyclerView>(R.id.rv_stamp)
        // The list fills asynchronously, so the first row is awaited before its ImageView is used.
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        val image = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.iv_stamp)
        // The URL is served by SlowServer; R.drawable.stamp is the placeholder.
        image.getImage(server.baseUrl + "icons/9.png", R.drawable.stamp)
        // Right after the call the placeholder is shown; the next line waits until Glide swaps in
        // the fetched image.
        assertEquals(R.drawable.stamp, shadowOf(image.drawable).createdFromResId)
        waitFor { shadowOf(image.drawable).createdFromResId != R.drawable.stamp }
        // Glide crops what it fetched to the view
        assertEquals(image.width, (image.drawable as BitmapDrawable).bitmap.width)
    }

    /** The request that this call of the app's ApiService sends, as "METHOD path?query body", and its headers. */
    private fun sent(call: () -> Any): Pair<String, Headers> {
        // Frees the port so the recorder can bind to it.
        server.stop()
        // Stays empty if no request arrives.
        var request = "" to Headers()
        // A backlog of 0 lets the JDK pick its default.
        val recorder = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        // One handler for every path, run on the recorder's thread.
        recorder.createContext("/") {
            val body = it.requestBody.reader().readText()
            // Method, path, a question mark and the query, then the body; trim drops the trailing
            // space when the body is empty, as in the GET cases below.
            request = "${it.requestMethod} ${it.requestURI.path}?${it.requestURI.query} $body".trim() to it.requestHeaders
            // A minimal success reply so that the blocking call returns.
            val reply = "{\"code\":\"OK\",\"message\":\"\"}".toByteArray()
            // The exact byte length is sent as Content-Length before the body is written and
            // closed.
            it.sendResponseHeaders(200, reply.size.toLong())
            it.responseBody.use { out -> out.write(reply) }
        }
        recorder.start()
        try {
            call()
        } finally {
            // Runs even when the call throws, so a SlowServer is back on the same port for the
            // remaining steps and for @After.
            recorder.stop(0)
            server = SlowServer(port)
        }
        // The last request the recorder saw.
        return request
    }

    @Test
    fun callsCarryTheAppsUserAgent() {
        // The value of the User-Agent header on a loginCode call.
        val agent = sent { api.loginCode(getJson(mapOf("phoneNumber" to "13200000001"))).blockingFirst() }.second.getFirst("User-Agent")
        assertEquals("slowtime/15/1.0/robolectric/robolectric", agent)
    }

    @Test
    fun callsNoScreenMakesSendWhatTheirAnnotationsSay() {
        // The same JSON body is expected for every POST and PATCH below.
        val body = """{"email":"a@b.cn"}"""
        assertEquals("POST /user-service/v1/users?type=withVerificationCode $body",
                sent { api.userRegister(getJson(mapOf("email" to "a@b.cn"))).blockingFirst() }.first)
        // The first argument becomes a path segment and the others become query parameters.
        assertEquals("GET /user-service/v1/verificationCodes?email=a@b.cn&verificationCode=123456",
                sent { api.checkVerificationCode("verificationCodes", "a@b.cn", "123456").blockingFirst() }.first)
        assertEquals("POST /user-service/v1/emails?type=register $body",
                sent { api.sendVerificationCode(getJson(mapOf("email" to "a@b.cn")), "register").blockingFirst() }.first)
        assertEquals("PATCH /user-service/v1/users/me/passwords?type=byVerificationCode $body",
                sent { api.resetPasswd(getJson(mapOf("email" to "a@b.cn"))).blockingFirst() }.first)
        // userState is sent without the access token header.
        val (robots, headers) = sent { api.userState().blockingFirst() }
        assertEquals("GET /robot-service/v1/users/me/robots?online=all", robots)
        assertNull(headers.getFirst("X-User-AccessToken"))
    }

    @Test
    fun requestsShowALoadingDialogAndTellRefusalsAndFailures() {
        val alice = signIn("13200000002", "Alice")
        // A letter in reply form, addressed to a user the server does not know.
        val nobody = MailContent(fromUser = MailUser("Nobody", "nobody", "000000"), toUser = mailUser(alice))
        val write = open(LetterWriteActivity::class.java, "mail" to nobody)
        write.findViewById<TextView>(R.id.et_letter).text = "Hello"
        // Sending shows a loading dialog at once.
        write.findViewById<View>(R.id.tv_right).performClick()
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        // a 404 answer reaches the screen with its body
        waitFor { toast() == "收信人不存在" }
        // Once the refusal is shown the dialog is gone, and the writer stays open for another try.
        assertFalse(loading.isShowing)
        assertFalse(write.isFinishing)
        // With nothing on the port, the second try fails to connect and yields the network toast.
        server.stop()
        write.findViewById<View>(R.id.tv_right).performClick()
        waitFor { toast() == "请检查网络设置" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // A new server on the port lets @After stop one.
        server = SlowServer(port)
    }

    @Test
    fun aStaleTokenSendsTheUserToLogin() {
        // A kept user whose token the server will refuse.
        MyApplication.slowApplication.user = User(userHash = "h", accessToken = "stale")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { toast() == "登录状态已过期，请重新登录" }
        // The login screen is started through the application, and its flags must be exactly
        // FLAG_ACTIVITY_NEW_TASK.
        val login = shadowOf(MyApplication.slowApplication).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, login.flags)
    }
}
