/*
 * Lists Mail entries with their abstract, update time plus a type label, and an unread marker, and
 * lets the user open or delete each one. Tapping the main area calls onItemClick. Delete opens a
 * LetterDeleteDialogFragment whose confirm callback calls onDelete, removes the entry from the
 * shared list, then either redraws the rows or finishes the Activity once the list is empty. The
 * Activity given at construction supplies the dialog's fragment manager and is the one finished.
 */
package cn.com.pelletro.posmobile.model

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.dalbevo.slowtime.R
import com.dalbevo.slowtime.letter.LetterDeleteDialogFragment
import com.dalbevo.slowtime.utils.Mail
import com.dalbevo.slowtime.utils.formartTime
import com.dalbevo.slowtime.view.FontTextView
import org.jetbrains.anko.sdk25.coroutines.onClick

class LetterListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    val onDelete: (Mail) -> (Unit)
    var data: MutableList<Mail>
    val onItemClick: (Mail) -> (Unit)
    var aContext: Activity

    constructor(aContext: Activity, data: MutableList<Mail>, onItemClick: (Mail) -> (Unit), onDelete: (Mail) -> (Unit)) {
        this.data = data
        this.onItemClick = onItemClick
        this.onDelete = onDelete
        this.aContext = aContext
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var root = View.inflate(parent.context, R.layout.item_letter, null)
        return LetterListAdapter.ViewHolder(root)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView = holder.itemView
        itemView.findViewById<FontTextView>(R.id.tv_letter).text = data[position].abstract

        // Type suffix: 1 received, 2 sent, otherwise saved
        itemView.findViewById<FontTextView>(R.id.tv_time).text = "" + data[position].updateTime.formartTime() + "" + when (data[position].emailType) {
            1 -> "收"
            2 -> "寄"
            else -> "存"
        }
        val status = itemView.findViewById<ImageView>(R.id.iv_status)

        // The marker appears only for unread received mail (type 1), so sent or saved entries
        // never show it, even when isRead is false.
        status.visibility = if (!data[position].isRead && data[position].emailType == 1) View.VISIBLE else View.INVISIBLE
        itemView.findViewById<RelativeLayout>(R.id.rl_main).onClick {
            onItemClick(data[position])
        }
        itemView.findViewById<FontTextView>(R.id.tv_delete).onClick {
            // last is computed before removal, so it is true only when this entry is the only one
            // left.
            LetterDeleteDialogFragment().setData(_delete = {
                onDelete(data[position])
                data.removeAt(position)
                if (data.size > 0) {
                    // With 3 entries, deleting one leaves 2, so the rows are redrawn.
                    notifyDataSetChanged()
                } else {
                    // With 1 entry, deleting it leaves 0, so the Activity closes instead of
                    // showing an empty list.
                    aContext.finish()
                }
            }, last = data.size == 1)
                    .show(aContext.fragmentManager, "delete")
        }
    }

    class ViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView)
    }
}
