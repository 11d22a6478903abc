package com.dalnetra.app

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
        activity.findViewById<Button>(R.id.navYoutube).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(YouTubeImportActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component?.className)

        activity.findViewById<Button>(R.id.navOnline).performClick()
        shadowOf(Looper.getMainLooper()).idle()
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
        assertEquals("→", activity.findViewById<Button>(R.id.btnBack).text.toString())
        assertEquals(Themes.byId("midnight").bg, (decor.background as ColorDrawable).color)
    }
}
