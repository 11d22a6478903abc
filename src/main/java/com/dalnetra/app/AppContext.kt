package com.dalnetra.app

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Builds a configuration context that renders resources in the user's chosen
 * app language, falling back to English if the saved language can't be read.
 */
object AppContext {
    fun wrap(base: Context): Context {
        // Any failure reading the saved language falls back to English rather than breaking
        // context creation.
        val lang = try { Prefs.appLang(base) } catch (_: Exception) { "en" }
        val locale = I18n.localeFor(lang)
        // The process-wide default locale is changed too, so Locale-dependent formatting matches
        // the resources.
        Locale.setDefault(locale)
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocale(locale)
        // Layout direction follows the locale, so right-to-left languages mirror.
        cfg.setLayoutDirection(locale)
        return base.createConfigurationContext(cfg)
    }
}

/**
 * Resolves a color theme id to its style resource by resource name. Unknown or
 * missing styles fall back to the default theme.
 */
fun Context.themeStyleRes(themeId: String): Int {
    val name = Themes.byId(themeId).styleResName
    // getIdentifier returns 0 when this package has no style by that name, which selects the
    // default theme.
    val resolved = resources.getIdentifier(name, "style", packageName)
    return if (resolved != 0) resolved else R.style.Theme_RecipeBook
}
