package com.dalnetra.app

/**
 * withVersion never writes "ur" or "en" into versions, and versionFor never reads those keys from
 * it.
 */
data class Recipe(
    val id: String,
    // Base (English) fields
    val title: String = "",
    val cuisine: String = "",
    val servings: String = "",
    val prepTime: String = "",
    val cookTime: String = "",
    val ingredients: List<Ingredient> = emptyList(),
    val steps: List<String> = emptyList(),
    val notes: String = "",
    // Which Main Dish group this recipe belongs to. Defaults to "My Dishes".
    val category: String = Categories.DEFAULT,
    val photoRel: String? = null,
    val pagePhotoRel: String? = null,      // optional page photo
    /** Optional extra page photos. */
    val pagePhotosRel: List<String> = emptyList(),
    /** Per-language versions of the whole recipe. EN/UR live in the base
     *  fields + *Ur below; any OTHER language is stored here, keyed by
     *  language code. */
    val versions: Map<String, RecipeVersion> = emptyMap(),
    val videoRel: String? = null,
    val audioRel: String? = null,
    /** Optional YouTube link for the recipe. */
    val youtubeUrl: String? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    // Optional Urdu (RTL) version of the SAME recipe.
    val titleUr: String = "",
    val cuisineUr: String = "",
    val servingsUr: String = "",
    val prepTimeUr: String = "",
    val cookTimeUr: String = "",
    val ingredientsUr: List<Ingredient> = emptyList(),
    val stepsUr: List<String> = emptyList(),
    val notesUr: String = "",
    /** Typed recipe text read from the page photo. Empty until read. */
    val pageText: String = ""
) {
    /** True when an Urdu version exists (title, ingredients, steps or notes filled). */
    val hasUrduVersion: Boolean
        get() = titleUr.isNotBlank() || ingredientsUr.isNotEmpty() ||
            stepsUr.isNotEmpty() || notesUr.isNotBlank()

    /** Drop the Urdu version (fall back to English). */
    fun withUrduCleared(): Recipe = copy(
        titleUr = "", cuisineUr = "", servingsUr = "", prepTimeUr = "",
        cookTimeUr = "", ingredientsUr = emptyList(), stepsUr = emptyList(),
        notesUr = ""
    )

    /** Snapshot a draft as this recipe's Urdu version. */
    fun withUrduVersion(d: RecipeDraft): Recipe = copy(
        titleUr = d.title, cuisineUr = d.cuisine, servingsUr = d.servings,
        prepTimeUr = d.prepTime, cookTimeUr = d.cookTime,
        ingredientsUr = d.ingredients, stepsUr = d.steps, notesUr = d.notes
    )

    /** All page-photo file names (single pagePhotoRel counted first). */
    val allPagePhotoRels: List<String>
        get() = listOfNotNull(pagePhotoRel) + pagePhotosRel

    /** The stored version for [lang], normalised. UR reads the Urdu fields;
     *  other languages read [versions]. Null for EN, and when no version
     *  exists in that language. */
    fun versionFor(lang: String): RecipeVersion? {
        // The "ur" and "en" checks below compare against the normalized code.
        val c = ReadingLangs.normalize(lang)
        // Only title, ingredients, steps or notes count here: Urdu cuisine, servings or times
        // alone still yield null.
        if (c == "ur") return if (hasUrduVersion) RecipeVersion(
            titleUr, cuisineUr, servingsUr, prepTimeUr, cookTimeUr,
            ingredientsUr, stepsUr, notesUr) else null
        if (c == "en") return null  // EN is always the base
        // Keys in versions are normalized codes, as written by withVersion, so the lookup
        // normalizes too; an unnormalized key never matches.
        return versions[ReadingLangs.normalize(lang)]
    }

    /** A copy with [lang]'s version set to [d]. UR writes the Urdu fields;
     *  other languages write [versions]; EN leaves the recipe unchanged. */
    fun withVersion(lang: String, d: RecipeDraft): Recipe {
        val c = ReadingLangs.normalize(lang)
        // Every Urdu field is overwritten from the draft, blanks included, so a blank draft makes
        // hasUrduVersion false.
        if (c == "ur") return withUrduVersion(d)
        // The draft is discarded here; English text lives only in the base fields.
        if (c == "en") return this   // EN is the base; no version set
        // Adding to the map replaces any earlier version stored under the same normalized code
        // rather than keeping both.
        return copy(versions = versions + (ReadingLangs.normalize(lang) to RecipeVersion.fromDraft(d)))
    }

    /** Drop EVERY language's version (UR + others) so the whole recipe
     *  falls back to the English base. Photos and media are untouched. */
    fun withAllVersionsCleared(): Recipe = withUrduCleared().copy(versions = emptyMap())
}
