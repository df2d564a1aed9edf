// Stand-in for SuperSwipeRefreshLayout (com.github.nuptboyzhb.lib), which no registry serves here:
// pull the list down at its top and the header follows; releasing past the threshold refreshes.
package com.github.nuptboyzhb.lib

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

class SuperSwipeRefreshLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface OnPullRefreshListener {
        fun onRefresh()
        fun onPullDistance(distance: Int)
        fun onPullEnable(enable: Boolean)
    }

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val threshold = (64 * resources.displayMetrics.density).toInt()
    private var header: View? = null
    private var listener: OnPullRefreshListener? = null
    private var targetScrollWithLayout = false
    private var refreshing = false
    private var pullEnable = false
    private var startY = 0f

    fun setHeaderView(view: View) {
        header?.let { removeView(it) }
        header = view
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        view.visibility = View.GONE
    }

    fun setTargetScrollWithLayout(scroll: Boolean) {
        targetScrollWithLayout = scroll
    }

    fun setOnPullRefreshListener(listener: OnPullRefreshListener) {
        this.listener = listener
    }

    /**
     * In this stub, setRefreshing(true) only sets the flag and neither shows the header nor moves
     * the target, unlike the library, which brings its header into view when refreshing starts;
     * setRefreshing(false) hides the header through pullTo(0).
     */
    fun setRefreshing(refreshing: Boolean) {
        this.refreshing = refreshing
        if (!refreshing) pullTo(0)
    }

    private fun target(): View? = (0 until childCount).map { getChildAt(it) }.firstOrNull { it !== header }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> startY = ev.y
            MotionEvent.ACTION_MOVE -> return !refreshing && ev.y - startY > touchSlop && target()?.canScrollVertically(-1) == false
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> pullTo(Math.max(0f, (ev.y - startY) / 2).toInt())
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (pullEnable && !refreshing) {
                refreshing = true
                pullTo(threshold)
                listener?.onRefresh()
            } else if (!refreshing) pullTo(0)
        }
        return true
    }

    private fun pullTo(distance: Int) {
        header?.visibility = if (distance > 0) View.VISIBLE else View.GONE
        if (targetScrollWithLayout) target()?.translationY = distance.toFloat()
        listener?.onPullDistance(distance)
        if (pullEnable != distance >= threshold) {
            pullEnable = distance >= threshold
            listener?.onPullEnable(pullEnable)
        }
    }
}
