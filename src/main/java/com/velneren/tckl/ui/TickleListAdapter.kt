/*
 * Binds a list of Tickle items to RecyclerView rows, showing each contact name, repeat name,
 * message, next due date and a play or pause icon. setTickles stores a sorted copy of the list
 * together with the listener that the row click handlers call, then redraws every row. sortTickles
 * re-sorts the current list with the stored listener, but only after setTickles has run once.
 * getItemAt lets swipe handling look up the tickle shown at a row position.
 */
package com.velneren.tckl.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velneren.tckl.R
import com.velneren.tckl.data.Tickle
import com.velneren.tckl.toDateString
import java.util.concurrent.TimeUnit

class TickleListAdapter :
    RecyclerView.Adapter<TickleListAdapter.TickleListViewHolder>() {
    /**
     * Kept in display order, so a row's adapter position indexes straight into this list.
     */
    private var tickles: List<Tickle> = emptyList()

    /**
     * Set only by setTickles; sortTickles checks whether it is initialized so that it can reuse
     * it.
     */
    private lateinit var listener: OnInteractionListener

    inner class TickleListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var playPauseView: ImageView = itemView.findViewById(R.id.btn_play_pause)
        var nameView: TextView = itemView.findViewById(R.id.tv_contact_name)
        var frequencyView: TextView = itemView.findViewById(R.id.tv_frequency)
        var messageView: TextView = itemView.findViewById(R.id.tv_tickle_message)
        var dateView: TextView = itemView.findViewById(R.id.tv_next_tickle_date)

        /**
         * The handlers read adapterPosition when the click happens rather than at bind time, so a
         * re-bound row reports its current tickle; NO_POSITION means the row is mid-update, and
         * the click is dropped.
         */
        init {
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onItemClicked(tickles[adapterPosition])
                }
            }
            itemView.setOnLongClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onItemLongClicked(tickles[adapterPosition])
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return@setOnLongClickListener true
                }
                return@setOnLongClickListener false
            }
            playPauseView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onPlayPauseClicked(tickles[adapterPosition])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TickleListViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.tickle_list_item, parent, false)
        return TickleListViewHolder(view)
    }

    override fun getItemCount(): Int {
        return tickles.size
    }

    override fun onBindViewHolder(holder: TickleListViewHolder, position: Int) {
        val currentTickle = tickles[position]

        holder.nameView.text = currentTickle.contact.name
        holder.frequencyView.text = currentTickle.repeat.name
        holder.messageView.text = currentTickle.message
        // The due time is scheduledOn plus minimumInterval days in milliseconds; for example, an
        // interval of 2 days adds 172,800,000 ms.
        holder.dateView.text =
            if (currentTickle.scheduled) currentTickle.scheduledOn.plus(TimeUnit.DAYS.toMillis(currentTickle.minimumInterval))
                .toDateString()
            else holder.dateView.context.getString(R.string.next_tickle_date_not_scheduled)

        // The icon mirrors the scheduled flag that also decides the date text above.
        holder.playPauseView.setImageResource(
            if (currentTickle.scheduled) android.R.drawable.ic_media_pause
            else android.R.drawable.ic_media_play
        )
    }

    override fun getItemId(position: Int): Long {
        return tickles[position].id
    }

    /**
     * sortedWith returns a new, stable-sorted list, so tickles with equal keys keep their input
     * order.
     */
    fun setTickles(
        tickles: List<Tickle>,
        sortedBy: TickleListActivity.SortOrder = TickleListActivity.SortOrder.NAME,
        listener: OnInteractionListener
    ) {
        this.listener = listener
        this.tickles = when (sortedBy) {
            // String comparison goes by character code, so "Zed" sorts before "adam".
            TickleListActivity.SortOrder.NAME ->
                tickles.sortedWith(Comparator { first, second ->
                    when {
                        // A contact with no name sorts as an empty name, first.
                        (first.contact.name ?: "") > (second.contact.name ?: "") -> 1
                        (first.contact.name ?: "") < (second.contact.name ?: "") -> -1
                        else -> 0
                    }
                })
            // Ordered by next due date (scheduled time plus minimum interval)
            else -> tickles.sortedWith(Comparator { first, second ->
                when {
                    // This computes the same due time that onBindViewHolder displays, so rows run
                    // from the earliest date to the latest.
                    first.scheduledOn + TimeUnit.DAYS.toMillis(first.minimumInterval) > second.scheduledOn + TimeUnit.DAYS.toMillis(
                        second.minimumInterval
                    ) -> 1
                    first.scheduledOn + TimeUnit.DAYS.toMillis(first.minimumInterval) < second.scheduledOn + TimeUnit.DAYS.toMillis(
                        second.minimumInterval
                    ) -> -1
                    else -> 0
                }
            })
        }
        notifyDataSetChanged()
    }

    fun sortTickles(sortOrder: TickleListActivity.SortOrder) {
        // Before any setTickles call the list is still empty and there is no listener, so the
        // request is ignored.
        if (::listener.isInitialized) {
            setTickles(tickles, sortOrder, listener)
            notifyDataSetChanged()
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the current list.
     */
    fun getItemAt(adapterPosition: Int): Tickle {
        return tickles[adapterPosition]
    }

    /**
     * Each callback receives the Tickle object itself, looked up from the row's current position.
     */
    interface OnInteractionListener {
        fun onItemClicked(tickle: Tickle)
        fun onItemLongClicked(tickle: Tickle): Boolean
        fun onPlayPauseClicked(tickle: Tickle)
    }
}
