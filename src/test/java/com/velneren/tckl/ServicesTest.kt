/*
 * Runs the app's background parts directly: MessageWorker with hand-built WorkerParameters, the
 * SMS sent and delivered receivers with a hand-built PendingResult, MyIntentService, and the
 * messaging service. Each test stores a tickle, triggers one part, and then reads back history
 * rows, notifications, toasts, the shadow SmsManager or the log. History rows are written off the
 * test thread, so checks wait for them, and they compare sets wherever the order of rows is not
 * fixed.
 */
package com.velneren.tckl

import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.SmsManager
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.firebase.messaging.FirebaseMessagingService
import com.velneren.tckl.data.History
import com.velneren.tckl.services.MessageWorker
import com.velneren.tckl.services.MyIntentService
import com.velneren.tckl.services.SmsDeliveredReceiver
import com.velneren.tckl.services.SmsSentReceiver
import com.velneren.tckl.services.TickleFirebaseMessagingService
import com.velneren.tckl.ui.TickleListActivity
import java.util.UUID
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class ServicesTest : AppTest() {
    /**
     * All notifications posted so far, read through the shadow NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun runWorker(tickleId: Long): ListenableWorker.Result {
        // doWork runs on the test thread. The executor and the two listeners only fill constructor
        // slots, and the listeners raise an error if they are ever called.
        val executor = Executors.newSingleThreadExecutor()
        // The tickle id goes in under "tickleId". The message for an unknown id in the next test
        // shows that the worker reads it from this key.
        val parameters = WorkerParameters(UUID.randomUUID(), Data.Builder().putLong("tickleId", tickleId).build(), emptyList(),
            WorkerParameters.RuntimeExtras(), 1, 0, executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> error("unused") }, { _, _, _ -> error("unused") })
        return MessageWorker(app, parameters).doWork()
    }

    private fun receive(receiver: BroadcastReceiver, tickleId: Long?, resultCode: Int, resultData: String? = null) {
        // Gives the receiver the result code and result data that it reads in onReceive.
        receiver.pendingResult = BroadcastReceiver.PendingResult(resultCode, resultData, null, 2, true, false, null, 0, 0)
        // A null id leaves the extra out entirely, so the receiver sees no id at all.
        receiver.onReceive(app, Intent().apply { tickleId?.let { putExtra("tickleId", it) } })
    }

    @Test
    fun workerSendsTheMessage() {
        // The host has no SMS service to ask which subscription sends; a phone with one SIM has it.
        SmsManager::class.java.getDeclaredField("mSubId").apply { isAccessible = true }.setInt(SmsManager.getDefault(), 1)
        // Sending needs every app permission and the telephony messaging feature. Without the
        // permissions the worker fails, as the next test shows.
        shadowOf(app).grantPermissions(*APPLICATION_PERMISSIONS)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        val stored = store("Ann", scheduled = true, scheduledOn = 1)
        // scheduledOn 1 lies long in the past. After sending, the worker moves it forward, and the
        // wait below checks for that.
        assertEquals(ListenableWorker.Result.success(), runWorker(stored.id))

        val sms = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        // The message goes out as a multipart send to the contact's number, with the single part
        // "Hi".
        assertEquals(listOf("555", "[Hi]"), listOf(sms.destinationAddress, sms.parts.toString()))
        // The sent intent and the delivery intent point at the app's own receivers, which the
        // receiver tests below drive by hand.
        assertEquals(SmsSentReceiver::class.java.name, shadowOf(sms.sentIntents.single()).savedIntent.component!!.className)
        assertEquals(SmsDeliveredReceiver::class.java.name, shadowOf(sms.deliveryIntents.single()).savedIntent.component!!.className)
        waitFor { repository.getTickle(stored.id).scheduledOn > 1 }
        // Only SENDING is recorded at this point. SENT and DELIVERED come later from the
        // receivers.
        assertEquals(listOf(History.Status.SENDING), history(stored).map { it.status })
    }

    @Test
    fun workerFailsWithoutPermissionOrTickle() {
        // No permissions are granted in this test, so the worker fails before it sends anything.
        val stored = store("Ann", scheduled = true)
        val result = runWorker(stored.id)
        // The failure result carries the message shown to the user under "message". The same text
        // appears in a history row and a toast, and the tickle is left unscheduled.
        assertEquals(ListenableWorker.Result.failure(Data.Builder().putString("message", "User has revoked a required permission.").build()), result)
        waitFor { history(stored).size == 3 }
        // Each row is written by its own coroutine, so only the set is certain.
        assertEquals(setOf("SENDING null", "ERROR User has revoked a required permission.", "STOPPED Cancelled due to Error."),
            history(stored).map { "${it.status} ${it.statusMessage}" }.toSet())
        assertFalse(repository.getTickle(stored.id).scheduled)
        assertEquals("User has revoked a required permission.", ShadowToast.getTextOfLatestToast())

        // An id with no stored tickle fails with a message that names the id.
        assertEquals("Tickle for id:99 was null.", runWorker(99).outputData.getString("message"))
    }

    @Test
    fun sentReportNotifiesAndRecords() {
        val stored = store("Ann")
        // RESULT_OK posts one notification with three actions and records SENT, because notify_me
        // has not been set to false.
        receive(SmsSentReceiver(), stored.id, Activity.RESULT_OK)
        val notification = notifications.single()
        assertEquals(listOf("Pause", "Edit", "History"), notification.actions.map { it.title.toString() })
        assertEquals("Tickle Sent", shadowOf(notification).contentTitle)
        waitFor { history(stored).isNotEmpty() }
        assertEquals(History.Status.SENT, history(stored).single().status)
    }

    @Test
    fun sentReportRulesForFailuresIdsAndSetting() {
        val stored = store("Ann")
        // Setting notify_me to false stops the notification but still leaves the history rows.
        preferences.edit().putBoolean("notify_me", false).commit()
        receive(SmsSentReceiver(), stored.id, Activity.RESULT_OK)
        // A result code other than OK is recorded as ERROR, with the result data as its message.
        receive(SmsSentReceiver(), stored.id, SmsManager.RESULT_ERROR_NO_SERVICE, "no service")
        waitFor { history(stored).size == 2 }
        assertTrue(notifications.isEmpty())
        assertEquals(setOf("ERROR no service", "SENT null"), history(stored).map { "${it.status} ${it.statusMessage}" }.toSet())

        // A missing id makes the sent receiver throw, and a negative id does the same in the
        // delivered receiver.
        assertThrows(IllegalStateException::class.java) { receive(SmsSentReceiver(), null, Activity.RESULT_OK) }
        assertThrows(IllegalStateException::class.java) { receive(SmsDeliveredReceiver(), -5, Activity.RESULT_OK) }
    }

    @Test
    fun deliveredReportRecords() {
        val stored = store("Ann")
        receive(SmsDeliveredReceiver(), stored.id, Activity.RESULT_OK)
        // A cancelled delivery is recorded as ERROR, with its result data as the message.
        receive(SmsDeliveredReceiver(), stored.id, Activity.RESULT_CANCELED, "not delivered")
        waitFor { history(stored).size == 2 }
        assertEquals(setOf("DELIVERED null", "ERROR not delivered"), history(stored).map { "${it.status} ${it.statusMessage}" }.toSet())
    }

    @Test
    fun intentServiceAddsHistoryByStatusName() {
        val stored = store("Ann")
        for (status in listOf("DELIVERED", "SENDING", "nonsense")) {
            // addHistory starts the service with the status name. The test builds the service from
            // that started intent and handles it right away.
            MyIntentService.addHistory(app, stored.id, status, "m")
            Robolectric.buildIntentService(MyIntentService::class.java, shadowOf(app).nextStartedService).create().handleIntent()
            idle()
            // Each run shows a toast with the exact name it was given, even "nonsense".
            assertEquals(status, ShadowToast.getTextOfLatestToast())
        }
        waitFor { history(stored).size == 3 }
        // A name that matches no status is stored as ERROR. Sorting by id puts the rows in the
        // order they were inserted.
        assertEquals(listOf("DELIVERED", "SENDING", "ERROR"), history(stored).sortedBy { it.id }.map { it.status.name })
    }

    @Test
    fun pushMessageShowsNotificationThatOpensList() {
        // The extras notification.title and notification.body act as the notification payload. A
        // message without them posts nothing.
        fun push(intent: Intent) = Robolectric.buildService(TickleFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        push(Intent().putExtra("kind", "data only"))
        assertTrue(notifications.isEmpty())

        push(Intent().putExtra("notification.title", "News").putExtra("notification.body", "Body"))
        val notification = notifications.single()
        assertEquals(listOf("News", "Body"), listOf(shadowOf(notification).contentTitle, shadowOf(notification).contentText))
        assertEquals(TickleListActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // The new-token action reaches the token callback, which logs the token.
        push(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t1"))
        assertNotEquals(null, ShadowLog.getLogsForTag("~#TickleFirebaseMessagingService").find { it.msg == "Token t1" })
    }
}
