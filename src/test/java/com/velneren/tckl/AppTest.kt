package com.velneren.tckl

import android.content.SharedPreferences
import android.os.Looper
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.work.impl.WorkManagerImpl
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.velneren.tckl.data.Contact
import com.velneren.tckl.data.History
import com.velneren.tckl.data.Tickle
import com.velneren.tckl.data.TickleDao
import com.velneren.tckl.data.TickleDatabase
import com.velneren.tckl.data.TickleRepository
import com.velneren.tckl.di.provideSettingsPreferences
import org.junit.After
import org.junit.Before
import kotlinx.coroutines.runBlocking
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the real TcklApplication as the system would (its library provider set up, Koin started by
 * onCreate's IO coroutine) and clears what outlives one test in the process.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication() as TcklApplication
    val koin get() = KoinContextHandler.get()
    val repository get() = koin.get<TickleRepository>(TickleRepository::class)
    /**
     * Read through the app's own provider, so tests see the same file as the app.
     */
    val preferences get() = provideSettingsPreferences(app)
    val dao get() = koin.get<TickleDao>(TickleDao::class)

    /** Stores a tickle at once and returns it with its id. */
    fun store(name: String? = "Ann", scheduled: Boolean = false, scheduledOn: Long = 0, repeat: Tickle.Period = Tickle.Period.WEEKLY): Tickle {
        // minimumInterval comes straight from numberOfDays, with no wobble.
        val tickle = Tickle(contact = Contact(name, "555"), message = "Hi", repeat = repeat, wobble = false,
            scheduled = scheduled, scheduledOn = scheduledOn, minimumInterval = repeat.numberOfDays)
        // Blocks until the row exists; the returned id is written into the mutable id.
        tickle.id = runBlocking { dao.insert(tickle) }
        return tickle
    }

    /**
     * Long.MAX_VALUE as the time makes every tickle count as missed, so this lists them all.
     */
    fun tickles(): List<Tickle> = repository.getMissedTickles(Long.MAX_VALUE)

    /**
     * Unique work is named by the tickle id; get() blocks until WorkManager answers.
     */
    fun work(tickle: Tickle): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork(tickle.id.toString()).get()

    fun history(tickle: Tickle): List<History> = dao.getTickleHistory(tickle.id).let { live ->
        live.observeForever { }
        waitFor { live.value != null }
        live.value!!
    }

    fun analytics(): List<String> = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Before
    fun startApp() {
        // The authority must match the manifest's entry for this provider.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.velneren.tckl.lifecycle-process")
        // Koin starts on an IO coroutine and the preferences come from its last module, so their
        // presence means all modules are loaded.
        waitFor { runCatching { KoinContextHandler.getOrNull()?.getOrNull<SharedPreferences>(SharedPreferences::class) }.getOrNull() != null }
        waitForStartup()
    }

    /**
     * Waits until onCreate's IO coroutine has run to its end. It suspends only to add its observer
     * on the main thread, which the waiting idles, before app_version_code is written.
     */
    fun waitForStartup() = waitFor {
        preferences.getInt("app_version_code", 0) == 1 &&
            Thread.getAllStackTraces().values.none { trace -> trace.any { it.className.startsWith("${TcklApplication::class.java.name}\$onCreate") } }
    }

    @After
    fun stopApp() {
        // Each test's app starts Koin again, which fails while one is still running.
        stopKoin()
        // Not closed: background writes may still be opening it, and each test has its own files.
        TickleDatabase.destroyInstance()
        // ProcessLifecycleOwner is one per process; each test's app starts it afresh.
        val process = ProcessLifecycleOwner.get()
        // Back to a fresh owner: nothing started or resumed, ON_PAUSE and ON_STOP already sent.
        mapOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true, "mRegistry" to LifecycleRegistry(process))
            .forEach { (name, value) -> ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(process, value) }
        // Clears the WorkManager singletons so getInstance builds a new one for the next test's
        // app.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, for work done on other threads. */
    fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            // Idles first so main-thread posts the condition depends on run before each check.
            idle()
            if (condition()) return
            // Throws IllegalStateException once time is up and the condition still fails.
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            Thread.sleep(20)
        }
    }
}
