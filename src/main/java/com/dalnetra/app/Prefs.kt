/*
 * Keeps small app settings in one private SharedPreferences file: each getter reads a key and each
 * setter writes it with apply(), which updates the in-memory copy at once and writes to disk in
 * the background. Language, theme and icon values pass through their normalize functions on both
 * write and read, so stored values and defaults get the same treatment.
 */
package com.dalnetra.app

import android.content.Context

/**
 * Small on-device preferences.
 */
object Prefs {
    /**
     * All keys below live in this one file, so renaming it would leave earlier saved values
     * unread.
     */
    private const val FILE = "recipebook_prefs"
    private const val KEY_TOKEN = "replicate_token"
    private const val KEY_SPEECH_LANG = "speech_lang"
    private const val KEY_APP_LANG = "app_lang"
    private const val KEY_THEME = "theme_id"
    private const val KEY_ICON_STYLE = "icon_style"

    /**
     * Trimmed on read as well as on write, and an absent key yields an empty string rather than
     * null.
     */
    fun token(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, "").orEmpty().trim()

    fun setToken(ctx: Context, token: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_TOKEN, token.trim()).apply()
    }

    /** BCP-47 speech language tag, e.g. "en-US". */
    fun speechLang(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY_SPEECH_LANG, "en-US") ?: ""

    /**
     * Stored as given, with no trim or check, and speechLang returns it unchanged.
     */
    fun setSpeechLang(ctx: Context, tag: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_SPEECH_LANG, tag).apply()
    }

    /** App UI language. Defaults to English. */
    fun appLang(ctx: Context): String =
        I18n.normalize(
            ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .getString(KEY_APP_LANG, "en"),
        )

    /**
     * Saving the normalized code keeps the stored value in the same form that appLang returns.
     */
    fun setAppLang(ctx: Context, code: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_APP_LANG, I18n.normalize(code)).apply()
    }

    /** Selected color theme id. Defaults to "classic". */
    fun themeId(ctx: Context): String =
        Themes.normalizeId(
            ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .getString(KEY_THEME, Themes.DEFAULT_ID),
        )

    fun setThemeId(ctx: Context, id: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_THEME, Themes.normalizeId(id)).apply()
    }

    /** Active color palette, resolved from the saved theme id. */
    fun theme(ctx: Context): Themes.Palette = Themes.byId(themeId(ctx))

    /** Selected icon style. Defaults to "filled". */
    fun iconStyle(ctx: Context): String =
        Icons.normalize(
            ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .getString(KEY_ICON_STYLE, "filled"),
        )

    /**
     * Follows the same pattern as setAppLang, using Icons.normalize.
     */
    fun setIconStyle(ctx: Context, style: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_ICON_STYLE, Icons.normalize(style)).apply()
    }
}
