package com.velneren.tckl

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host here, as a phone would: Robolectric creates
 * TcklApplication from the manifest, the library provider the manifest declares is set up, and the
 * launcher activity is started. Prints the screen's toolbar title and list rows and writes a
 * screenshot to the path in -Dscreen (target/screen.png by default). Not a test: the README's start
 * command runs it by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The authority must match the one the manifest declares for this provider; it starts
        // ProcessLifecycleOwner, which the app observes.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "${app.packageName}.lifecycle-process")
        // TcklApplication starts Koin on an IO coroutine; its last module gives the preferences.
        while (runCatching { KoinContextHandler.getOrNull()?.getOrNull<SharedPreferences>(SharedPreferences::class) }.getOrNull() == null) Thread.sleep(20)

        // The launcher activity is whatever the manifest names; !! fails if none is declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() runs create, start, post-create, resume and visible, as a phone does on launch.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // Room delivers the list from its own threads to the main looper.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }

        val root = activity.window.decorView
        // first() throws if the screen has no Toolbar, and below no RecyclerView.
        println("Toolbar: " + root.all().filterIsInstance<Toolbar>().first().title)
        root.all().filterIsInstance<RecyclerView>().first().let { list ->
            println("Rows: ${list.childCount}")
            // Only laid-out rows are children, so this lists what is on screen, not every item.
            for (i in 0 until list.childCount) {
                println("  " + list.getChildAt(i).all().filterIsInstance<TextView>().joinToString(" | ") { it.text })
            }
        }

        // NATIVE graphics mode makes draw produce real pixels; the size comes from the layout done
        // by visible().
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("screen") ?: "target/screen.png")
        // absoluteFile keeps parentFile non-null for a bare file name; mkdirs creates the folder
        // on first run.
        file.absoluteFile.parentFile.mkdirs()
        // The quality argument is ignored for PNG, which is lossless.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    /**
     * Depth first, each parent before its children.
     */
    private fun View.all(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()
}
