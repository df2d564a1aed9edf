package com.dalbevo.slowtime.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.EditText

/**
 * EditText in the app's font, the asset fangzheng_liukai.ttf.
 */
class FontEditText(context: Context, attrs: AttributeSet? = null) : EditText(context, attrs) {
    init {
        typeface = Typeface.createFromAsset(context.assets, "fangzheng_liukai.ttf")
    }
}
