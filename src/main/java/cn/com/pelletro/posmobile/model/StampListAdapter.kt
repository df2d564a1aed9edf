/*
 * Lists stamps for purchase with a per-stamp count that a tap on the icon raises and the minus
 * control lowers. Each change writes the new count into that Stamp object and then passes the
 * whole list to onChange. The badge text is where each tap reads the current count from, so
 * binding must set it before either click handler runs. The badge and the bottom bar are visible
 * only while the count is above zero.
 */
package cn.com.pelletro.posmobile.model

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.utils.Stamp
import com.dalbevo.slowtime.utils.getImage
import com.dalbevo.slowtime.view.FontTextView
import org.jetbrains.anko.sdk25.coroutines.onClick

class StampListAdapter(var data: List<Stamp>, var onChange: ((List<Stamp>) -> Unit)) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = View.inflate(parent.context, R.layout.item_stamp_buy, null)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView = holder.itemView
        itemView.findViewById<ImageView>(R.id.iv_stamp).getImage(data[position].icon, R.drawable.stamp)
        // A recycled cell shows this stamp's count, not the one it was last bound to.
        itemView.findViewById<FontTextView>(R.id.tv_sign_num).text = "${data[position].count}"
        // A count of 0 hides both the badge and the bottom bar, and any positive count shows them.
        val shown = if (data[position].count > 0) View.VISIBLE else View.INVISIBLE
        itemView.findViewById<FontTextView>(R.id.tv_sign_num).visibility = shown
        itemView.findViewById<LinearLayout>(R.id.ll_bottom).visibility = shown
        itemView.findViewById<ImageView>(R.id.iv_stamp).onClick {
            // The new count is read from the badge text, not from data. For example, a badge
            // showing "2" gives 3, which is stored in data[position].count and shown.
            val count = Integer.parseInt(itemView.findViewById<FontTextView>(R.id.tv_sign_num).text.toString()) + 1
            data[position].count = count
            itemView.findViewById<FontTextView>(R.id.tv_sign_num).text = "$count"
            // onChange gets the same list instance after the Stamp has been updated, so the
            // listener sees the new count.
            onChange(data)
            itemView.findViewById<FontTextView>(R.id.tv_sign_num).visibility = View.VISIBLE
            itemView.findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.VISIBLE
        }
        itemView.findViewById<FontTextView>(R.id.tv_minus).onClick {
            // Works like the icon tap but subtracts one. When the result reaches 0, the badge and
            // bottom bar are hidden again, matching the zero case at bind time.
            val count = Integer.parseInt(itemView.findViewById<FontTextView>(R.id.tv_sign_num).text.toString()) - 1
            data[position].count = count
            itemView.findViewById<FontTextView>(R.id.tv_sign_num).text = "$count"
            onChange(data)
            if (count == 0) {
                itemView.findViewById<FontTextView>(R.id.tv_sign_num).visibility = View.INVISIBLE
                itemView.findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.INVISIBLE
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
