/*
 * Shows a mutable list of Friend records in a RecyclerView, one item_friend row per entry, with
 * the nickname and a status icon shown only when that friend has new mail. Tapping a row passes
 * its Friend to the onItemClick callback given at construction. The adapter reads the list
 * directly, so changes to it show only after a notify call.
 */
package cn.com.pelletro.posmobile.model

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.utils.Friend
import com.dalbevo.slowtime.view.FontTextView
import org.jetbrains.anko.sdk25.coroutines.onClick

class FriendListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    var data: MutableList<Friend>
    val onItemClick: (Friend) -> (Unit)
    constructor(data: MutableList<Friend>, onItemClick: (Friend) -> (Unit)) {
        this.data = data
        this.onItemClick = onItemClick
    }
    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var root = View.inflate(parent.context, R.layout.item_friend, null)
        return FriendListAdapter.ViewHolder(root)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView = holder.itemView
        itemView.findViewById<FontTextView>(R.id.tv_name).text = data[position].nickname

        val status = itemView.findViewById<ImageView>(R.id.iv_status)
        // INVISIBLE rather than GONE keeps the icon's space, so the nickname stays in the same
        // place whether or not there is new mail.
        status.visibility = if (data[position].hasNewMail) View.VISIBLE else View.INVISIBLE
        itemView.onClick {
            // The list is read when the row is tapped, using the position captured when the row
            // was bound.
            onItemClick(data[position])
        }
    }

    class ViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView)
    }
}
