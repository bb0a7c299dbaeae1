/*
 * Declares Room's queries over both tables: tickles by id, all tickles, the scheduled count and
 * overdue ones, plus history per tickle. Suspend methods run from coroutines; the LiveData ones
 * emit again when the tables change.
 */
package com.velneren.tckl.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface TickleDao {
    @Insert
    suspend fun insert(tickle: Tickle): Long

    @Query("SELECT * FROM tickle_table WHERE id = :id")
    fun getLiveTickle(id: Long): LiveData<Tickle?>

    @Query("SELECT * FROM tickle_table WHERE id = :id")
    suspend fun getTickle(id: Long): Tickle

    /**
     * Not suspend, so callers must run these off the main thread, which Room rejects otherwise.
     */
    @Delete
    fun delete(tickle: Tickle)

    @Update
    fun update(tickle: Tickle)

    @Query("DELETE FROM tickle_table")
    fun deleteAllTickles()

    @get:Query("SELECT * FROM tickle_table ORDER BY id ASC")
    val allTickles: LiveData<List<Tickle>>

    @Query("SELECT COUNT() FROM tickle_table WHERE scheduled = 1")
    suspend fun getActiveTickleCount(): Int

    @Query("SELECT * FROM history_table WHERE tickleId = :tickleId ORDER BY timestamp DESC")
    fun getTickleHistory(tickleId: Long): LiveData<List<History>>

    @Query("SELECT COUNT() FROM history_table")
    suspend fun getCount(): Int

    @Insert
    suspend fun insert(history: History)

    /**
     * The filter ignores scheduled, so a row left at scheduledOn 0 matches any positive now.
     */
    @Query("SELECT * FROM tickle_table WHERE scheduledOn < :now")
    suspend fun getMissedTickles(now: Long): MutableList<Tickle>
}
