package com.dalnetra.app

/** Plain domain-text helpers (no Android dependencies). */
object RecipeText {

    /** Provenance note markers appended to internet acquisitions, stored
     *  verbatim in the notes. */
    const val NOTE_FROM_ONLINE = "From online search."
    const val NOTE_FROM_YOUTUBE = "From YouTube."

    /** Split a free-form ingredient line into Ingredient(name, quantity).
     *  Recognised forms: "QTY — NAME", "QTY – NAME", "QTY - NAME" (the spaced
     *  hyphen, so plain hyphenated names like "up-side-down" survive). When no
     *  quantity separator is found the whole line is the name. */
    fun splitIngredientLine(line: String): Ingredient {
        val t = line.trim()
        if (t.isEmpty()) return Ingredient()
        // The spaced hyphen comes last, so a line written by joinIngredientLine (em dash) splits
        // on the em dash even when the quantity itself contains " - ".
        for (sep in listOf(" — ", " – ", " - ")) {
            val i = t.indexOf(sep)
            // The separators are tried in list order and the first one found wins, even if another
            // separator appears earlier in the line. For example, "2 - eggs — beaten" gives
            // quantity "2 - eggs" and name "beaten".
            if (i > 0) {
                val q = t.substring(0, i).trim()
                val n = t.substring(i + sep.length).trim()
                return Ingredient(name = n, quantity = q)
            }
        }
        return Ingredient(name = t)
    }

    /** Join Ingredient back to a single display/edit line. */
    fun joinIngredientLine(ing: Ingredient): String {
        val name = ing.name.trim()
        val q = ing.quantity.trim()
        return when {
            // A quantity-only ingredient is written as the bare quantity. Splitting it again gives
            // an ingredient whose name is that text.
            name.isEmpty() -> q
            q.isEmpty() -> name
            else -> "$q — $name"
        }
    }

    /** Ingredients -> one line per ingredient (editable text form). */
    fun ingredientsToText(list: List<Ingredient>): String =
        list.filter { it.name.isNotBlank() || it.quantity.isNotBlank() }
            .joinToString("\n") { joinIngredientLine(it) }

    /** Lines -> ingredients, skipping blanks. */
    fun textToIngredients(text: String): List<Ingredient> =
        text.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { splitIngredientLine(it) }
            .filter { it.name.isNotEmpty() }

    /** Steps -> one line per step, without added numbering. */
    fun stepsToText(steps: List<String>): String =
        steps.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")

    /** Lines -> steps, skipping blanks, stripping any leading "1." / "1)" the
     *  user may have typed. */
    fun textToSteps(text: String): List<String> =
        text.lines()
            .map { it.trim().replace(Regex("^\\d+[.)]\\s+"), "") }
            .filter { it.isNotEmpty() }

    /**
     * The resolved display view for a reading language. For a non-English
     * language a present version is used; otherwise the English text is
     * returned marked untranslated. English is always "translated" (it is
     * the source).
     */
    fun viewOf(r: Recipe, lang: String): RecipeView {
        // Normalising first means every spelling that ReadingLangs maps to "en" takes the
        // source-text branch.
        val l = ReadingLangs.normalize(lang)
        if (l == "en") {
            return RecipeView(
                lang = "en", hasTranslation = true,
                title = r.title, cuisine = r.cuisine, servings = r.servings,
                prepTime = r.prepTime, cookTime = r.cookTime,
                ingredients = r.ingredients, steps = r.steps, notes = r.notes,
            )
        }
        val v = r.versionFor(l)
        return if (v != null) {
            RecipeView(
                lang = l, hasTranslation = true, title = v.title,
                cuisine = v.cuisine, servings = v.servings,
                prepTime = v.prepTime, cookTime = v.cookTime,
                ingredients = v.ingredients, steps = v.steps, notes = v.notes,
            )
        } else {
            // The fallback reports lang "en" rather than the requested language, so callers can
            // tell which language the text is actually in.
            RecipeView(
                lang = "en", hasTranslation = false,
                title = r.title, cuisine = r.cuisine, servings = r.servings,
                prepTime = r.prepTime, cookTime = r.cookTime,
                ingredients = r.ingredients, steps = r.steps, notes = r.notes,
            )
        }
    }

    /**
     * The view a detail screen should open on: the app language [appLang]
     * when the recipe has a version in it, else English.
     */
    fun preferredViewLang(r: Recipe, appLang: String): String {
        val app = ReadingLangs.normalize(appLang)
        if (app == "en") return "en"
        // Without a version in the app language, this opens on English rather than on an
        // untranslated view.
        return if (r.versionFor(app) != null) app else "en"
    }

    /** Case-insensitive substring search across title, cuisine and ingredients
     *  of the English text and, when present, the Urdu version. */
    fun filter(recipes: List<Recipe>, query: String): List<Recipe> {
        val q = query.trim().lowercase()
        // A blank query returns the same list, unfiltered.
        if (q.isEmpty()) return recipes
        return recipes.filter { r ->
            matches(q, r.title, r.cuisine, r.ingredients) ||
                (r.hasUrduVersion &&
                    matches(q, r.titleUr, r.cuisineUr, r.ingredientsUr))
        }
    }

    private fun matches(q: String, title: String, cuisine: String, ing: List<Ingredient>): Boolean {
        if (title.lowercase().contains(q)) return true
        if (cuisine.lowercase().contains(q)) return true
        return ing.any {
            // This also matches the quantity and name joined by one space. For example, "2 cups
            // flour" matches quantity "2 cups" and name "flour", although the edit form joins them
            // with " — ".
            it.name.lowercase().contains(q) ||
                "${it.quantity} ${it.name}".lowercase().contains(q)
        }
    }

    /**
     * True when the English (original-language) text of a recipe changed between
     * [old] and [edited]. Urdu-only edits (which write the ur_* fields) do NOT count.
     */
    fun englishTextChanged(old: Recipe, edited: Recipe): Boolean =
        old.title != edited.title ||
            old.cuisine != edited.cuisine ||
            old.servings != edited.servings ||
            old.prepTime != edited.prepTime ||
            old.cookTime != edited.cookTime ||
            old.ingredients != edited.ingredients ||
            old.steps != edited.steps ||
            old.notes != edited.notes

    /** Recipes whose normalised category is the given folder. */
    fun inFolder(recipes: List<Recipe>, folder: String): List<Recipe> =
        inFolder(recipes, folder, emptyList())

    /** Same, but against the live folder set (custom folders included). */
    fun inFolder(
        recipes: List<Recipe>, folder: String, custom: List<String>,
    ): List<Recipe> {
        val f = Categories.normalize(folder, custom)
        // Both sides are normalised with the same custom list, so different spellings of one
        // folder compare equal.
        return recipes.filter { Categories.normalize(it.category, custom) == f }
    }

    /** Per-folder counts for the grid badges (folders with 0 still listed). */
    fun folderCounts(recipes: List<Recipe>): Map<String, Int> =
        folderCounts(recipes, Categories.FOLDERS, emptyList())

    /** Same, over a caller-supplied folder list (the live one — custom
     *  folders included). Recipes whose folder is not listed are not counted. */
    fun folderCounts(
        recipes: List<Recipe>, folders: List<String>, custom: List<String>,
    ): Map<String, Int> {
        // Seeding every folder with 0 keeps empty folders in the result.
        val counts = folders.associateWith { 0 }.toMutableMap()
        for (r in recipes) {
            val f = Categories.normalize(r.category, custom)
            // Recipes whose folder is not in the list are skipped rather than added as new keys.
            if (f in counts) counts[f] = (counts[f] ?: 0) + 1
        }
        return counts
    }

    /**
     * Append a provenance note marking where the recipe was sourced from.
     * Idempotent: does nothing if the exact [noteLine] is already present,
     * so re-imports don't stack duplicate notes.
     */
    fun withSourceNote(notes: String, noteLine: String): String {
        val existing = notes.trim()
        // This is a substring test, so a marker inside longer note text also counts as present.
        // The notes are then returned as given, untrimmed.
        if (noteLine in existing) return notes
        // Surrounding whitespace on the existing notes is dropped before the marker goes on its
        // own line.
        return if (existing.isEmpty()) noteLine else "$existing\n$noteLine"
    }

    /**
     * A single line of the recipe's key facts in one display language:
     * cuisine, servings, prep and cook time joined with " • ". Labels use
     * the bundled localization. Only non-blank facts are included.
     */
    fun metaLine(view: RecipeView, lang: String): String {
        val parts = mutableListOf<String>()
        if (view.cuisine.isNotBlank()) parts.add(view.cuisine.trim())
        // Labels are joined to values with no separator, so each label string must carry its own
        // spacing or colon.
        if (view.servings.isNotBlank()) parts.add(I18n.str(lang, "meta_serves") + view.servings.trim())
        if (view.prepTime.isNotBlank()) parts.add(I18n.str(lang, "meta_prep") + view.prepTime.trim())
        if (view.cookTime.isNotBlank()) parts.add(I18n.str(lang, "meta_cook") + view.cookTime.trim())
        return parts.joinToString("  •  ")
    }

    /** English convenience overload. */
    fun metaLine(r: Recipe): String = metaLine(viewOf(r, "en"), "en")

    /**
     * A plain-text rendering of one language version (or its untranslated
     * fallback) in [lang]: title, key facts, ingredients, numbered steps,
     * and any notes. Labels use the bundled localization so an Urdu share
     * is Urdu-headed.
     */
    fun shareText(r: Recipe, lang: String): String {
        val view = viewOf(r, lang)
        val sb = StringBuilder()
        sb.appendLine("🍽  ${view.title.trim()}")
        val meta = metaLine(view, lang)
        if (meta.isNotEmpty()) sb.appendLine(meta)
        if (view.ingredients.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine(I18n.str(lang, "share_ingredients"))
            view.ingredients.forEach { ing ->
                val line = joinIngredientLine(ing)
                // Ingredients with neither name nor quantity are skipped rather than printed as
                // empty bullets.
                if (line.isNotEmpty()) sb.appendLine("• $line")
            }
        }
        if (view.steps.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine(I18n.str(lang, "share_method"))
            // Numbering follows list position and counts every step.
            view.steps.forEachIndexed { i, step -> sb.appendLine("${i + 1}. ${step.trim()}") }
        }
        if (view.notes.isNotBlank()) {
            sb.appendLine()
            sb.appendLine(I18n.str(lang, "share_notes"))
            sb.appendLine(view.notes.trim())
        }
        sb.appendLine()
        // This footer is the last line and has no trailing newline.
        sb.append(I18n.str(lang, "share_from"))
        return sb.toString()
    }

    /** English convenience overload. */
    fun shareText(r: Recipe): String = shareText(r, "en")
}
