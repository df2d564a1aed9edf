/*
 * Shows a letter's stamps as cells, followed by one extra cell that shows an add icon. Each stamp
 * cell shows its icon and, when its count is above one, a count badge. Every touch on a stamp cell
 * goes straight to onItemClick, and a tap on the add icon calls onAddClick. Both kinds of cell use
 * the same layout.
 */
package cn.com.pelletro.posmobile.model

import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.utils.Stamp
import com.dalbevo.slowtime.utils.getImage
import com.dalbevo.slowtime.view.FontTextView
import org.jetbrains.anko.sdk25.coroutines.onClick

class LetterSendAdapter(var data : MutableList<Stamp>, val onAddClick : () -> Unit, val onItemClick : (View, Stamp, MotionEvent, Int, TextView) -> Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // One extra slot at the end for the "add" button
    override fun getItemCount(): Int {
        return data.size + 1
    }

    // The add slot has a view type of its own, so a cell is never recycled between it and a stamp
    override fun getItemViewType(position: Int): Int {
        return if(position == data.size) 1 else 0
    }

    /**
     * viewType is not read here. Both kinds of cell inflate the same layout and differ only in how
     * onBindViewHolder fills it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = View.inflate(parent.context, R.layout.item_stamp_select, null)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView = holder.itemView
        if(position != data.size) {
            itemView.findViewById<ImageView>(R.id.iv_stamp).getImage(data[position].icon)
            // A count of 1 hides the badge, so only repeats are marked. For example, a count of 3
            // shows "3". INVISIBLE keeps the badge's layout space.
            if(data[position].count > 1) {
                itemView.findViewById<FontTextView>(R.id.tv_sign_num).text = "${data[position].count}"
                itemView.findViewById<FontTextView>(R.id.tv_sign_num).visibility = View.VISIBLE
            } else {
                itemView.findViewById<FontTextView>(R.id.tv_sign_num).visibility = View.INVISIBLE
            }
            // The callback receives every MotionEvent, not only clicks, along with the icon and
            // badge views. Its Boolean result becomes the listener's, so it decides whether the
            // touch is consumed.
            itemView.setOnTouchListener { _, event ->
                onItemClick(itemView.findViewById(R.id.iv_stamp), data[position], event, position, itemView.findViewById(R.id.tv_sign_num))
            }
        }else{
            itemView.findViewById<ImageView>(R.id.iv_stamp).setImageResource(R.drawable.add)
            itemView.findViewById<ImageView>(R.id.iv_stamp).onClick {
                onAddClick()
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
