/*
 * Renders a list of History rows for the history screen, one item per row showing its timestamp,
 * status name and status message. The activity's observer calls setHistory with each new list,
 * which replaces the stored list and rebinds everything. The view holder looks up its three text
 * views once at creation so binding only sets their text.
 */
package com.velneren.tckl.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velneren.tckl.R
import com.velneren.tckl.data.History
import com.velneren.tckl.toDateString

class TickleHistoryAdapter(val viewModel: TickleViewModel) : RecyclerView.Adapter<TickleHistoryAdapter.TickleHistoryViewHolder>() {

    /**
     * Starts empty so item count is zero until the first setHistory call.
     */
    private var historyList: List<History> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TickleHistoryViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.history_list_item, parent, false)

        return TickleHistoryViewHolder(view)
    }

    override fun getItemCount(): Int = historyList.size

    override fun onBindViewHolder(holder: TickleHistoryViewHolder, position: Int) {
        val historyRow = historyList[position]


        holder.itemView.run {
            // Alternates row backgrounds: positions 0, 2, 4 use colorAccent5 and 1, 3, 5 use
            // colorAccent4.
            val colorRes = if (position % 2 == 0) {
                R.color.colorAccent5
            } else {
                R.color.colorAccent4
            }

            setBackgroundColor(context.getColor(colorRes))
        }

        holder.timestampView.text = historyRow.timestamp.toDateString()
        holder.statusView.text = historyRow.status.name
        holder.statusMessageView.text = historyRow.statusMessage
    }

    override fun getItemId(position: Int): Long {
        return historyList[position].id
    }

    fun setHistory(historyList: List<History>) {
        this.historyList = historyList
        // The whole list is replaced rather than diffed, so every visible row is rebound after
        // each update.
        notifyDataSetChanged()
    }

    inner class TickleHistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var timestampView: TextView = itemView.findViewById(R.id.tv_timestamp)
        var statusView: TextView = itemView.findViewById(R.id.tv_status)
        var statusMessageView: TextView = itemView.findViewById(R.id.tv_status_message)


        init {
            itemView.setOnClickListener {
            }

            itemView.setOnLongClickListener {
                return@setOnLongClickListener false
            }
        }
    }
}
