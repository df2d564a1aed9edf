// Stand-in for a device: starts the stand-in server (on the port of -Dslowtime.port, any free one
// by default) and the app as a user starts it, the launcher WelcomeActivity under Robolectric with
// MyApplication, then prints the screen that it reaches and the texts on it.
// Run: mvn -B -q test -Dtest=StartApp
package stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalbevo.slowtime.WelcomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = SlowServer(Integer.getInteger("slowtime.port", 0))
        System.setProperty("slowtime.baseurl", server.baseUrl)
        println("slowtime server at ${server.baseUrl}")
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        val next = shadowOf(welcome).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        println("slowtime reached ${screen.javaClass.simpleName}:")
        texts(screen.window.decorView).forEach { println("  $it") }
        server.stop()
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf("${view.text}".ifEmpty { "[${view.hint ?: ""}]" })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
