package com.dalnetra.app

object ReadingLangs {
    /** Ordered: en, ur, hi, ar. */
    val LIST = listOf("en", "ur", "hi", "ar")
    const val ORIGINAL = "en"
    /**
     * Every listed language except "en": ur, hi, ar.
     */
    val TRANSLATABLE = LIST - ORIGINAL

    /**
     * Case and surrounding spaces are ignored (" UR " gives "ur"); null, blank or unlisted codes
     * become "en".
     */
    fun normalize(raw: String?): String {
        val c = raw?.trim()?.lowercase().orEmpty()
        return if (c in LIST) c else ORIGINAL
    }

    /**
     * Expects a normalized code; "UR" returns false.
     */
    fun isRtl(lang: String): Boolean = lang == "ur" || lang == "ar"

    fun nativeName(lang: String): String = when (normalize(lang)) {
        "ur" -> "اردو"
        "hi" -> "हिन्दी"
        "ar" -> "العربية"
        else -> "English"
    }

    fun englishName(lang: String): String = when (normalize(lang)) {
        "ur" -> "Urdu"
        "hi" -> "Hindi"
        "ar" -> "Arabic"
        else -> "English"
    }

    /** UI label: native script in Urdu, English names otherwise. */
    fun displayName(lang: String, appLang: String): String =
        if (I18n.normalize(appLang) == "ur") nativeName(lang) else englishName(lang)

    /** Description of the target script for a language; empty for English. */
    fun scriptNote(lang: String): String = when (normalize(lang)) {
        "ur" -> "proper Urdu script"
        "hi" -> "Devanagari script"
        "ar" -> "proper Arabic script"
        else -> ""
    }
}
