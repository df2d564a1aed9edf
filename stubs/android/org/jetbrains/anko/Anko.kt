// Stand-in for the Anko library (org.jetbrains.anko), which no registry serves here: only the
// members that slowtime calls, written from those callers.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import java.io.Serializable

/** An intent for T with each pair as an extra (Strings and Serializable models). */
inline fun <reified T : Activity> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
        Intent(this, T::class.java).apply { params.forEach { putExtra(it.first, it.second as Serializable?) } }

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
        startActivity(intentFor<T>(*params))

@Suppress("UNCHECKED_CAST")
fun <T : View> Activity.find(id: Int): T = findViewById<View>(id) as T

/** dp to px by the screen's density. */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

var View.backgroundColor: Int
    get() = throw UnsupportedOperationException("write only")
    set(value) = setBackgroundColor(value)

var View.backgroundResource: Int
    get() = throw UnsupportedOperationException("write only")
    set(value) = setBackgroundResource(value)

var TextView.textColor: Int
    get() = throw UnsupportedOperationException("write only")
    set(value) = setTextColor(value)
