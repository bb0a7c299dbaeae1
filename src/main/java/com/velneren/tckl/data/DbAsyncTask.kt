/*
 * Runs a caller's block on an AsyncTask background thread and forwards its result and each
 * lifecycle event to an optional listener; with no listener every event is dropped.
 */
package com.velneren.tckl.data

import android.os.AsyncTask

class DbAsyncTask(
    private val listener: AsyncTaskListener? = null,
    val block: () -> Any?
) : AsyncTask<Any, Any, Any>() {
    /**
     * Implementers must supply onTaskCompleted; every other callback defaults to doing nothing.
     */
    interface AsyncTaskListener {
        fun onTaskCompleted(result: Any?)

        fun taskCancelled() {}
        fun onTaskCancelled(result: Any?) {}
        fun taskPreExecute() {}
        fun onProgressUpdated(vararg values: Any?) {}
    }

    override fun doInBackground(vararg params: Any?): Any? {
        return block.invoke()
    }

    override fun onProgressUpdate(vararg values: Any?) {
        listener?.onProgressUpdated(*values)
    }

    override fun onPostExecute(result: Any?) {
        listener?.onTaskCompleted(result)
    }

    override fun onCancelled(result: Any?) {
        listener?.onTaskCancelled(result)
    }

    override fun onCancelled() {
        listener?.taskCancelled()
    }

    override fun onPreExecute() {
        listener?.taskPreExecute()
    }
}
