package com.dalnetra.app

/**
 * Button symbols in the two icon styles: "filled" (emoji, the default)
 * and "outline" (plainer symbols).
 */
object Icons {

    /** Valid styles, in the order Settings offers them. */
    val STYLES: List<String> = listOf("filled", "outline")

    private val FILLED = mapOf(
        "scan" to "📷", "audio" to "🎙", "close" to "✖", "share" to "📤", "online" to "🌐",
        "youtube" to "▶", "speak" to "🎤", "home" to "🏠", "account" to "👤", "settings" to "⚙",
        "save" to "💾", "delete" to "🗑", "photo" to "🖼", "video" to "🎬", "back" to "←"
    )

    private val OUTLINE = mapOf(
        "scan" to "◎", "audio" to "♪", "close" to "✕", "share" to "↗", "online" to "⊕",
        "youtube" to "▷", "speak" to "◌", "home" to "⌂", "account" to "☺", "settings" to "✲",
        "save" to "✓", "delete" to "✗", "photo" to "▣", "video" to "▭", "back" to "←"
    )

    /** Any style not in [STYLES] (or null) becomes "filled". */
    fun normalize(style: String?): String = if (style != null && style in STYLES) style else "filled"

    /** The symbol for [key] in [style]; "" for an unknown key. */
    fun glyph(key: String, style: String): String = when (normalize(style)) {
        "outline" -> OUTLINE
        else -> FILLED
    }[key] ?: ""
}
