/*
 * Wraps a TickleDao so callers get tickles and their history in three ways: as LiveData, as plain
 * values, or through writes that return at once. Plain-value reads block the caller with
 * runBlocking until the DAO answers. Writes run in GlobalScope or a DbAsyncTask. Inserting or
 * updating a tickle can add a History row once the tickle write has finished.
 */
package com.velneren.tckl.data

import android.util.Log
import androidx.lifecycle.LiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class TickleRepository(private val tickleDao: TickleDao) {
    companion object {
        private const val TAG = "~#TickleRepository"
    }

    /**
     * Read once at construction, so every getAllTickles call returns this same LiveData instance.
     */
    private val allTickles: LiveData<List<Tickle>> = tickleDao.allTickles
    private lateinit var tickleHistory: LiveData<List<History>>

    fun getAllTickles(): LiveData<List<Tickle>> {
        return allTickles
    }

    fun getMissedTickles(now: Long): List<Tickle> {
        // Blocks the calling thread until the DAO query returns; the other plain-value reads below
        // follow the same pattern.
        return runBlocking {
            val result = async { tickleDao.getMissedTickles(now) }
            result.start()
            result.await()
        }
    }

    fun getTickle(id: Long): Tickle {
        return runBlocking {
            val result = async { tickleDao.getTickle(id) }
            result.start()
            result.await()
        }
    }

    fun getLiveTickle(id: Long): LiveData<Tickle?> {
        return tickleDao.getLiveTickle(id)
    }

    fun getActiveTickleCount(): Int {
        return runBlocking {
            val result = async { tickleDao.getActiveTickleCount() }
            result.start()
            result.await()
        }
    }

    fun getTickleCount(): Int {
        return runBlocking {
            val result = async { tickleDao.getCount() }
            result.start()
            result.await()
        }
    }

    fun insert(tickle: Tickle) {
        GlobalScope.launch {
            // The insert runs on IO, and the id it returns keys the CREATED history row, so that
            // row is written only after the tickle row exists.
            val tickleId = withContext(Dispatchers.IO) {
                return@withContext tickleDao.insert(tickle)
            }
            tickleDao.insert(History(tickleId, status = History.Status.CREATED))
        }
    }

    fun update(tickle: Tickle, updateHistory: Boolean = false) {
        Log.d(TAG, "Update " + tickle + " Scheduled:" + tickle.scheduled)
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                tickleDao.update(tickle)
            }
            // An UPDATED history row is added only on request, and only after the update has run.
            if (updateHistory) {
                tickleDao.insert(History(tickle.id, status = History.Status.UPDATED))
            }
        }
    }

    fun deleteAllTickles() {
        DbAsyncTask {
            tickleDao.deleteAllTickles()
        }.execute()
    }

    fun delete(tickle: Tickle) {
        DbAsyncTask {
            tickleDao.delete(tickle)
        }.execute()
    }

    fun getTickleHistory(tickleId: Long): LiveData<List<History>> {
        // Each call overwrites the field, so it holds only the most recently requested tickle's
        // history.
        tickleHistory = tickleDao.getTickleHistory(tickleId)
        return tickleHistory
    }

    fun insert(history: History) {
        // Returns before the row is written.
        GlobalScope.launch {
            tickleDao.insert(history)
        }
    }
}
