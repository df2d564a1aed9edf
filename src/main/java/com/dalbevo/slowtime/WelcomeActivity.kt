/*
 * Shows a full-screen splash and, 1300 ms after each resume, opens the main screen when the
 * application's user has a non-empty access token, or the login screen otherwise, finishing itself
 * either way. The delayed step is posted on the activity's own handler so that onPause can drop
 * it.
 */
package com.dalbevo.slowtime

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import com.dalbevo.slowtime.base.MyApplication
import com.dalbevo.slowtime.login.LoginActivity
import org.jetbrains.anko.startActivity

class WelcomeActivity : Activity() {
    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
    }

    override fun onResume() {
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LOW_PROFILE
        super.onResume()
        handler.postDelayed({

            // An empty token counts as logged out, and the token is read when the delay fires, not
            // when the activity resumes.
            if(MyApplication.slowApplication.user.accessToken.length>0){
                startActivity<MainActivity>()
                finish()
            }else{
                startActivity<LoginActivity>()
                finish()
            }
        }, 1300)
    }

    // Leaving before the delay ends cancels the move on; a resume posts it again.
    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
    }
}
