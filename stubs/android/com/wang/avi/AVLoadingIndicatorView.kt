// Stand-in for AVLoadingIndicatorView (com.wang.avi), which no registry serves here: a plain
// indeterminate progress bar that shows the app is busy; no animation library is rebuilt.
package com.wang.avi

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar

class AVLoadingIndicatorView(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs) {
    fun smoothToShow() {
        visibility = View.VISIBLE
    }
}
