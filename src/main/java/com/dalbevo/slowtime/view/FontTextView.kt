package com.dalbevo.slowtime.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView

/**
 * TextView in the app's font, the asset fangzheng_liukai.ttf.
 */
class FontTextView(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    init {
        typeface = Typeface.createFromAsset(context.assets, "fangzheng_liukai.ttf")
    }
}
