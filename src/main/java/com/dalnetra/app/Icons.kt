package com.dalnetra.app

/**
 * Button symbols in the three icon styles: "filled" (emoji, the default),
 * "outline" (plainer symbols) and "text" (a short word).
 */
object Icons {

    /** Valid styles, in the order Settings offers them. */
    val STYLES: List<String> = listOf("filled", "outline", "text")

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

    private val TEXT = mapOf(
        "scan" to "Scan", "audio" to "Audio", "close" to "Close", "share" to "Share",
        "online" to "Online", "youtube" to "YouTube", "speak" to "Speak", "home" to "Home",
        "account" to "Account", "settings" to "Settings", "save" to "Save", "delete" to "Delete",
        "photo" to "Photo", "video" to "Video", "back" to "Back"
    )

    /** Any style not in [STYLES] (or null) becomes "filled". */
    fun normalize(style: String?): String = if (style != null && style in STYLES) style else "filled"

    /** The symbol for [key] in [style]; "" for an unknown key. */
    fun glyph(key: String, style: String): String = when (normalize(style)) {
        "outline" -> OUTLINE
        "text" -> TEXT
        else -> FILLED
    }[key] ?: ""
}
