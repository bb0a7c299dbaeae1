package com.velneren.tckl

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velneren.tckl.data.Contact
import com.velneren.tckl.data.Tickle
import com.velneren.tckl.ui.TickleListActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class TickleListTest : AppTest() {

    @Test
    fun launcherShowsStoredTickles() {
        repository.insert(Tickle(contact = Contact("Ann", "555"), message = "Hi", repeat = Tickle.Period.WEEKLY, wobble = false))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        assertEquals(TickleListActivity::class.java, activity.javaClass)

        val list = activity.findViewById<RecyclerView>(R.id.tickle_recycler_view)
        waitFor { list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals("Ann", row.findViewById<TextView>(R.id.tv_contact_name).text)
        assertEquals("WEEKLY", row.findViewById<TextView>(R.id.tv_frequency).text)
        assertEquals("Hi", row.findViewById<TextView>(R.id.tv_tickle_message).text)
        assertEquals(app.getString(R.string.next_tickle_date_not_scheduled), row.findViewById<TextView>(R.id.tv_next_tickle_date).text)
    }
}
