/*
 * Picks a profile chip's text and avatar kind from an optional user, using the localized guest
 * string when there is none.
 */
package com.dalnetra.app

object ProfileChip {
    fun label(user: AccountUser?, lang: String = "en"): String {
        if (user == null) return I18n.str(lang, "profile_guest")
        return user.displayName?.trim()?.takeIf { it.isNotEmpty() }
            ?: user.email.substringBefore("@").trim().takeIf { it.isNotEmpty() }
            ?: user.email.ifBlank { I18n.str(lang, "profile_guest") }
    }

    fun avatar(user: AccountUser?): ChipAvatar =
        when {
            user == null -> ChipAvatar.GUEST
            user.photoUrl.isNullOrBlank() -> ChipAvatar.INITIAL
            else -> ChipAvatar.PHOTO
        }

    fun initial(user: AccountUser?, lang: String = "en"): String {
        val base = label(user, lang)
        // Prefers the first letter or digit; a label with none falls back to its first character,
        // and only an empty label gives "?".
        val first = base.firstOrNull { it.isLetterOrDigit() } ?: base.firstOrNull() ?: return "?"
        return first.toString().uppercase()
    }
}
