// Stand-in for Anko's listener helpers (org.jetbrains.anko.sdk25.coroutines), which no registry
// serves here: the handlers run on the main thread, as slowtime's callers use them.
package org.jetbrains.anko.sdk25.coroutines

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

fun View.onClick(handler: (View?) -> Unit) = setOnClickListener { handler(it) }

fun TextView.textChangedListener(init: TextChangedListener.() -> Unit) =
        addTextChangedListener(TextChangedListener().apply(init))

class TextChangedListener : TextWatcher {
    private var afterTextChanged: ((Editable?) -> Unit)? = null

    fun afterTextChanged(listener: (Editable?) -> Unit) {
        afterTextChanged = listener
    }

    override fun afterTextChanged(s: Editable?) {
        afterTextChanged?.invoke(s)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
