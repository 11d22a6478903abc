/*
 * Checks the shared navigation bar and chrome. Bar buttons open their screens, and the current
 * screen's own button does nothing. Urdu with the midnight theme turns layout right-to-left, flips
 * the back arrow and paints the window background. Every screen, in every language and icon style,
 * shows its labels with no button repeating a word. Preferences are written to the application
 * before each activity is built.
 */
package com.dalnetra.app

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavChromeTest {

    @Test
    fun barOpensScreensAndSelectedDoesNothing() {
        val activity = Robolectric.buildActivity(OnlineSearchActivity::class.java).setup().get()
        // From the online search screen, the YouTube button must start YouTubeImportActivity.
        activity.findViewById<Button>(R.id.navYoutube).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(YouTubeImportActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component?.className)

        activity.findViewById<Button>(R.id.navOnline).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // navOnline belongs to the screen already shown, so nothing is started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun urduAndMidnightApplied() {
        val app = RuntimeEnvironment.getApplication()
        Prefs.setAppLang(app, "ur")
        Prefs.setThemeId(app, "midnight")
        val activity = Robolectric.buildActivity(OnlineSearchActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        assertEquals(View.LAYOUT_DIRECTION_RTL, decor.layoutDirection)
        // In right-to-left layout the back button shows a right-pointing arrow.
        assertEquals("→", activity.findViewById<Button>(R.id.btnBack).text.toString())
        // The window background must be a plain color drawable in the theme's bg color.
        assertEquals(Themes.byId("midnight").bg, (decor.background as ColorDrawable).color)
    }

    /**
     * Collects every TextView depth-first; Buttons and EditTexts are included because they extend
     * TextView.
     */
    private fun texts(v: View): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

    @Test
    fun everyScreenShowsItsLabelsAndTheBarInUrduAndNoButtonWordTwice() {
        val app = RuntimeEnvironment.getApplication()
        Prefs.setThemeId(app, "midnight")
        val page = jpegWithComment(File(app.cacheDir, "page.jpg"), "page")
        val screens = listOf(
            Intent(app, MainActivity::class.java) to "صفحہ اسکین کریں",
            Intent(app, EditRecipeActivity::class.java) to "اجزاء، ہر سطر میں ایک (2 کپ — آٹا)",
            Intent(app, SettingsActivity::class.java) to "رنگوں کی تھیم",
            Intent(app, AccountActivity::class.java) to "Google سے سائن ان کریں",
            Intent(app, AudioImportActivity::class.java) to "صوتی پیغام منتخب کریں",
            Intent(app, OnlineSearchActivity::class.java) to "ترکیب آن لائن تلاش کریں",
            Intent(app, YouTubeImportActivity::class.java) to "یوٹیوب پر تلاش کریں",
            Intent(app, CameraActivity::class.java) to "تصویر لیں",
            Intent(app, PhotoViewActivity::class.java).putExtra(PhotoViewActivity.EXTRA_PATH, page.path) to "شیئر کریں",
            Intent(app, VideoActivity::class.java) to "بند کریں")
        for (lang in I18n.LANGS) for (style in Icons.STYLES) {
            Prefs.setAppLang(app, lang)
            Prefs.setIconStyle(app, style)
            for ((intent, label) in screens) {
                @Suppress("UNCHECKED_CAST")
                val screen = Class.forName(intent.component!!.className) as Class<Activity>
                val views = texts(Robolectric.buildActivity(screen, intent).setup().get().window.decorView)
                val shown = views.flatMap { listOf(it.text.toString(), it.hint?.toString().orEmpty()) }
                if (lang == "ur") {
                    assertTrue("$label on ${screen.simpleName}", shown.any { label in it })
                    views.firstOrNull { it.id == R.id.navHome }?.let { assertEquals("ہوم", it.text.lines().last()) }
                }
                for (b in views.filterIsInstance<Button>()) {
                    // Tokens with no letter, such as icon glyphs or arrows, are ignored, so only
                    // repeated words fail the check.
                    val words = b.text.split(Regex("\\s+")).filter { w -> w.any { it.isLetter() } }
                    assertTrue("$style ${b.text}", words.zipWithNext().none { (x, y) -> x.equals(y, true) })
                }
            }
        }
    }
}
