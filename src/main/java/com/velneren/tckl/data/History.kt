/*
 * Records one status event for a tickle as a row in history_table, stamped with its creation time
 * unless a timestamp is given.
 */
package com.velneren.tckl.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "history_table")
data class History(
    val tickleId: Long,
    val timestamp: Long = System.currentTimeMillis(),
    val status: Status,
    val statusMessage: String? = null
) {
    enum class Status {
        CREATED,
        ENQUEUED,
        SENT,
        DELIVERED,
        ERROR,
        DELETED,
        PAUSED,
        SENDING,
        STOPPED,
        UPDATED
    }

    /**
     * Left at 0, autoGenerate makes Room assign the next id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    override fun toString(): String {
        return "$id : $timestamp : $status : $statusMessage ::"
    }
}
