package com.dalnetra.app

/**
 * Folder (type-of-cuisine) taxonomy: the built-in folders plus helpers for a user's custom ones.
 */
object Categories {
    /** Fallback folder. */
    const val DEFAULT = "My Dishes"

    /**
     * Order here is display order, and allFolders appends custom folders after it. Matching is
     * case-insensitive, so entries must differ by more than case.
     */
    val FOLDERS: List<String> = listOf(
        DEFAULT,
        // South Asian
        "Desi", "Pakistani", "Peshawari Dishes", "Afghani Rice",
        // Middle Eastern
        "Arabian Dishes", "Arabian Rice", "Arabian Meat Dishes", "Meat Dishes",
        // Western
        "Breakfast Dishes", "Desserts", "Arabian Desserts",
        // East Asian
        "Chinese",
        // Southern Europe
        "Italian", "Spanish",
        "Other",
    )

    /** Longest name accepted for a new custom folder. */
    const val MAX_FOLDER_NAME: Int = 40

    /** Maps a stored name to its built-in folder (case-insensitively), or [DEFAULT] if none matches. */
    fun normalize(raw: String?): String {
        val v = raw?.trim().orEmpty()
        if (v.isEmpty()) return DEFAULT
        // Returns the built-in spelling, e.g. " desi " gives "Desi". A custom folder name falls to
        // DEFAULT here; use the overload with custom folders to keep it.
        return FOLDERS.firstOrNull { it.equals(v, ignoreCase = true) } ?: DEFAULT
    }

    fun isBuiltIn(name: String?): Boolean {
        val v = name?.trim().orEmpty()
        return FOLDERS.any { it.equals(v, ignoreCase = true) }
    }

    /** Sanitises a stored list of custom folders: trims, and drops blanks, duplicates, or anything
     *  that collides with a built-in. */
    fun sanitizeCustomFolders(raw: List<String>): List<String> {
        val out = mutableListOf<String>()
        for (item in raw) {
            val v = item.trim()
            if (v.isEmpty() || isBuiltIn(v)) continue
            // The first spelling wins, e.g. ["Soups", "soups"] gives ["Soups"]. The scan over out
            // makes this quadratic in list length.
            if (out.none { it.equals(v, ignoreCase = true) }) out.add(v)
        }
        return out
    }

    /** Built-in folders followed by a user's custom ones, in display order. */
    fun allFolders(custom: List<String>): List<String> = FOLDERS + sanitizeCustomFolders(custom)

    /** True for a name that isn't a built-in but matches one of the user's custom folders. */
    fun isCustom(name: String?, custom: List<String>): Boolean {
        val v = name?.trim().orEmpty()
        if (v.isEmpty() || isBuiltIn(v)) return false
        return sanitizeCustomFolders(custom).any { it.equals(v, ignoreCase = true) }
    }

    /** [normalize] plus a user's custom folders: a stored name that matches either a built-in or a
     *  custom one (case-insensitively) resolves to that folder. Never blank; otherwise falls back to DEFAULT. */
    fun normalize(raw: String?, custom: List<String>): String {
        val v = raw?.trim().orEmpty()
        if (v.isEmpty()) return DEFAULT
        // Built-ins are checked first, so a custom entry can never override a built-in spelling.
        FOLDERS.firstOrNull { it.equals(v, ignoreCase = true) }?.let { return it }
        return sanitizeCustomFolders(custom).firstOrNull { it.equals(v, ignoreCase = true) } ?: DEFAULT
    }

    /** A name is valid for a NEW folder iff it's non-blank, within [MAX_FOLDER_NAME], and not a
     *  case-insensitive duplicate of a built-in or an existing custom folder. */
    fun validNewFolderName(raw: String?, custom: List<String>): String? {
        val v = raw?.trim().orEmpty()
        // The length limit applies after trimming, so surrounding spaces don't count toward the
        // 40.
        if (v.isEmpty() || v.length > MAX_FOLDER_NAME) return null
        if (isBuiltIn(v)) return null
        if (sanitizeCustomFolders(custom).any { it.equals(v, ignoreCase = true) }) return null
        return v
    }

    /** Moves every recipe currently filed under [folder] into [DEFAULT]; recipes in other folders
     *  are left unchanged. */
    fun moveDishesToDefault(recipes: List<Recipe>, folder: String, custom: List<String>): List<Recipe> {
        // Both sides resolve through the same custom list, so case and whitespace variants match.
        // Unrecognised categories resolve to DEFAULT, so they are rewritten only when the target
        // itself is DEFAULT.
        val target = normalize(folder, custom)
        return recipes.map { if (normalize(it.category, custom) == target) it.copy(category = DEFAULT) else it }
    }
}
