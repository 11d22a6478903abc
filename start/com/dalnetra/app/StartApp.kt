/*
 * Opens the app's launcher activity outside the test run so its first screen can be seen. main
 * runs the nested Screen test through JUnitCore, which lets the Robolectric runner set up the
 * Android environment. Screen starts both local servers, builds the activity named for the
 * launcher intent, draws its window into a PNG and prints the visible texts. The servers are
 * stopped whether or not these steps succeed.
 */
package com.dalnetra.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.ReplicateStandIn
import standin.YouTubeStandIn

/**
 * The start: the app in its host, Robolectric, outside the test run. Starts the stand-in servers of
 * stubs/, opens the manifest's launcher activity, saves a picture of the screen as
 * target/start-screen.png and prints the screen's visible texts.
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // Failures print their stack traces and give exit code 1, so a calling script can tell a
        // broken start from a good one.
        val result = JUnitCore.runClasses(Screen::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    class Screen {
        @Test
        fun start() {
            // The property chooses the token ReplicateStandIn expects after "Bearer ", with
            // "standin-token" otherwise.
            val replicate = ReplicateStandIn(System.getProperty("recipebook.token", "standin-token")).start()
            val youtube = YouTubeStandIn().start()
            System.setProperty("recipebook.replicate.base", replicate.baseUrl)
            System.setProperty("recipebook.youtube.base", youtube.baseUrl)
            try {
                val app = RuntimeEnvironment.getApplication()
                val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
                // resolveActivity gives null when no activity declares the launcher filter, and
                // the !! then fails the run.
                val info = app.packageManager.resolveActivity(launch, 0)!!.activityInfo
                launch.setClassName(app, info.name)
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(info.name) as Class<android.app.Activity>
                val activity = Robolectric.buildActivity(cls, launch).setup().get()
                shadowOf(Looper.getMainLooper()).idle()
                val root = activity.window.decorView
                // A decor view with a width or height of 0 would make createBitmap throw.
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                // The path is relative to the working directory, and writing fails if target/ does
                // not exist.
                val png = File("target/start-screen.png")
                png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Started ${info.name}; picture: ${png.absolutePath}")
                printTexts(root)
            } finally {
                replicate.stop(); youtube.stop()
            }
        }

        private fun printTexts(v: View) {
            // A hidden or gone view is skipped together with everything inside it.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) {
                // A blank field shows its hint in parentheses, so an empty EditText with hint
                // "Link" prints "(Link)".
                val t = v.text?.toString().orEmpty().ifBlank { v.hint?.let { "($it)" }.orEmpty() }
                if (t.isNotBlank()) println("  " + t)
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
        }
    }
}
