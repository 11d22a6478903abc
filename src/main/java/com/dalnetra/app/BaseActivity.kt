package com.dalnetra.app

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.activity.ComponentActivity

/**
 * Shared base: wraps the base context via [AppContext], applies the persisted
 * colour theme, and keeps the back arrow pointing the right way.
 */
open class BaseActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        // Wrapping here, before any onCreate, means every resource lookup in subclasses goes
        // through AppContext.
        super.attachBaseContext(AppContext.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply the persisted colour-scheme style BEFORE create so every view inflates the palette.
        try { setTheme(themeStyleRes(Prefs.themeId(this))) } catch (_: Throwable) {}
        // If setTheme throws, the manifest theme stays in effect.
        super.onCreate(savedInstanceState)
    }

    /** Flip an RTL back arrow for the app's selected language. */
    protected fun fixBackArrow() {
        if (!I18n.isRtl(Prefs.appLang(this))) return
        // Only a button whose text is exactly "←" is flipped, so calling this twice leaves "→" as
        // is.
        findViewById<Button?>(R.id.btnBack)?.let { b ->
            if (b.text.toString() == "←") b.text = "→"
        }
    }

    /** Layout direction for the given language. */
    protected fun directionFor(lang: String): Int =
        if (ReadingLangs.isRtl(lang)) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
}
