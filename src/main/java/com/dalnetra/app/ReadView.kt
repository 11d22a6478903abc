package com.dalnetra.app

/**
 * Pure logic behind the reading view: page language detection, assembling a
 * recipe's text, and choosing between the original and a translation.
 */
object ReadView {

    /**
     * Detect the page's language from its script: Urdu/Arabic scripts mean Urdu,
     * otherwise English. A deliberately simple heuristic.
     */
    fun detectPageLang(text: String): String =
        if (text.any { isArabicScript(it) }) "ur" else "en"

    /**
     * True when the page is not already in the selected language.
     */
    fun needsTranslation(pageLang: String, selectedLang: String): Boolean =
        ReadingLangs.normalize(pageLang) != ReadingLangs.normalize(selectedLang)

    /**
     * The full text of a recipe (for translating the whole page). Falls back to an
     * assembly of the parts when there is no stored full text.
     */
    fun textOf(draft: RecipeDraft): String {
        // A non-blank stored fullText wins over the individual fields, even if they differ.
        val full = draft.fullText.trim()
        if (full.isNotEmpty()) return full
        return buildString {
            if (draft.title.isNotBlank()) append(draft.title.trim()).append("\n\n")
            if (draft.ingredients.isNotEmpty()) {
                append(RecipeText.ingredientsToText(draft.ingredients)).append("\n\n")
            }
            // Steps are numbered from 1, one per line, for example "1. Boil water".
            draft.steps.forEachIndexed { i, step ->
                append("${i + 1}. ").append(step.trim()).append('\n')
            }
            if (draft.notes.isNotBlank()) append("\n").append(draft.notes.trim())
        }.trim()
    }

    /**
     * What to show: the original, or the translation falling back to the original
     * when there is no translation to show.
     */
    fun resolve(original: String, translated: String?, showOriginal: Boolean): String {
        if (showOriginal) return original
        // A null or blank translation shows the original rather than an empty page.
        return translated?.trim().orEmpty().ifEmpty { original }
    }

    /**
     * Covers the Unicode Arabic, Arabic Supplement and both Arabic Presentation Forms blocks; Urdu
     * uses this script, so Arabic pages also detect as "ur".
     */
    fun isArabicScript(c: Char): Boolean = when (c) {
        in '\u0600'..'\u06FF', in '\u0750'..'\u077F', in '\uFB50'..'\uFDFF', in '\uFE70'..'\uFEFF' -> true
        else -> false
    }
}
