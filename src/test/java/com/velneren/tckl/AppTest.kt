package com.velneren.tckl

import android.content.SharedPreferences
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.work.impl.WorkManagerImpl
import com.velneren.tckl.data.TickleDatabase
import com.velneren.tckl.data.TickleRepository
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the real TcklApplication as the system would (its library provider set up, Koin started by
 * onCreate's IO coroutine) and clears what outlives one test in the process.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication() as TcklApplication
    val koin get() = KoinContextHandler.get()
    val repository get() = koin.get<TickleRepository>(TickleRepository::class)
    val preferences get() = koin.get<SharedPreferences>(SharedPreferences::class)

    @Before
    fun startApp() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.velneren.tckl.lifecycle-process")
        waitFor { runCatching { KoinContextHandler.getOrNull()?.getOrNull<SharedPreferences>(SharedPreferences::class) }.getOrNull() != null }
    }

    @After
    fun stopApp() {
        stopKoin()
        TickleDatabase.getInstance(app)?.close()
        TickleDatabase.destroyInstance()
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
