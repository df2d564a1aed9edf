/*
 * Base for the app's screens. On each resume it hides the support action bar and draws content
 * under a transparent status bar with dark status icons. After creation it wires an optional back
 * button to onBack.
 */
package com.dalbevo.slowtime.base

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.dalbevo.slowtime.R
import org.jetbrains.anko.sdk25.coroutines.onClick

open class BaseActivity : RxAppCompatActivity() {

    val handler: Handler by lazy { Handler() }
    val slowContext: BaseActivity by lazy { this }
    val mActivity: BaseActivity by lazy { this }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        // The layout may have no view with id ll_left; then no listener is set and Back stays with
        // the system.
        var view = findViewById<LinearLayout>(R.id.ll_left)
        if (view != null) {
            view.onClick {
                onBack()
            }
        }
        super.onPostCreate(savedInstanceState)
    }

    /**
     * Subclasses override this to change what the ll_left button does; by default it just closes
     * the screen.
     */
    open fun onBack() {
        finish()
    }

    override fun onResume() {
        supportActionBar?.hide()
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        super.onResume()
    }

    /**
     * Sets the same window flags as onResume but leaves the action bar alone.
     */
    fun Activity.requestFullScreen() {
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

}
