package com.dalbevo.slowtime.view

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * A list row: its last child is the content, which slides sideways to show the menu behind it, the
 * first child, laid at the end edge.
 */
class SwipeItemLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val content: View get() = getChildAt(childCount - 1)
    private val menuWidth: Float get() = getChildAt(0).width.toFloat()

    fun slideTo(offset: Float) {
        content.translationX = Math.max(-menuWidth, Math.min(0f, offset))
    }

    /**
     * Added to the RecyclerView that holds the rows: a sideways drag opens or closes a row, and a
     * touch outside the open row only closes it. Plain taps reach the row's views.
     */
    class OnSwipeItemTouchListener(context: Context) : RecyclerView.OnItemTouchListener {
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        private var item: SwipeItemLayout? = null
        private var opened: SwipeItemLayout? = null
        private var downX = 0f
        private var downY = 0f
        private var startOffset = 0f

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.x
                    downY = e.y
                    item = rv.findChildViewUnder(e.x, e.y) as? SwipeItemLayout
                    if (opened != null && opened !== item) {
                        opened!!.slideTo(0f)
                        opened = null
                        item = null
                        return true
                    }
                    startOffset = item?.content?.translationX ?: 0f
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = Math.abs(e.x - downX)
                    if (item != null && dx > touchSlop && dx > Math.abs(e.y - downY)) {
                        rv.parent?.requestDisallowInterceptTouchEvent(true)
                        return true
                    }
                }
                // a tap on the open row reaches its menu or content, and closes it
                MotionEvent.ACTION_UP -> if (opened != null && opened === item) {
                    opened!!.slideTo(0f)
                    opened = null
                }
            }
            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            val row = item ?: return
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> row.slideTo(startOffset + e.x - downX)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Past half the menu the row settles open, else it closes.
                    val open = row.content.translationX < -row.menuWidth / 2
                    row.slideTo(if (open) -row.menuWidth else 0f)
                    opened = if (open) row else null
                }
            }
        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    }
}
