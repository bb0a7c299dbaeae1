package com.velneren.tckl.ui

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.velneren.tckl.data.Tickle

/**
 * Swipe in either horizontal direction hands the tickle to the listener; dragging is not
 * supported.
 */
class TickleSwipeSimpleCallback(
    private val tickleAdapter: TickleListAdapter,
    private val tickleSwipeListener: TickleSwipeListener
) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        //Disabled on purpose.
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val swipedPosition = viewHolder.adapterPosition
        // Reads the position before the listener runs so the tickle and the removal notice use the
        // same row; a row that has no position during a data update is left alone.
        if (swipedPosition != RecyclerView.NO_POSITION) {
            val swipedTickle = tickleAdapter.getItemAt(swipedPosition)
            tickleSwipeListener.onTickleSwiped(swipedTickle, swipedPosition)
            // Tells the list the row is gone right after the swipe is handed to the listener.
            tickleAdapter.notifyItemRemoved(swipedPosition)
        }
    }

    interface TickleSwipeListener {
        fun onTickleSwiped(tickle: Tickle, adapterPosition: Int)
    }

}
