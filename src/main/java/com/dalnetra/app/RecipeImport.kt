package com.dalnetra.app

import java.net.URLEncoder

/**
 * Free, no-key recipe lookup against two public catalogs:
 *  1. DummyJSON (`dummyjson.com/recipes/search`) — readable ingredients/instructions lists, prep
 *     and cook times, and dish photos.
 *  2. TheMealDB (`themealdb.com`).
 *
 * The functions here build search URLs and parse raw JSON responses into [ImportedRecipe]s.
 */
object RecipeImport {

    data class ImportedRecipe(
        val name: String,
        val cuisine: String,
        /** Already formatted for the form, e.g. "2 people" / "30 min". */
        val servings: String,
        val prepTime: String,
        val cookTime: String,
        val ingredients: List<Ingredient>,
        val steps: List<String>,
        val imageUrl: String,
        /** Which catalog the recipe came from. */
        val source: String,
    )

    sealed class Outcome {
        data class Ok(val recipe: ImportedRecipe, val matchedQuery: String, val exact: Boolean) : Outcome()
        object Empty : Outcome()
        object Err : Outcome()
    }

    private const val DUMMYJSON_BASE = "https://dummyjson.com/recipes/search"
    private const val MEALDB_BASE = "https://www.themealdb.com/api/json/v1/1/search.php"

    // ---- pure: query building --------------------------------------------------------

    fun dummyJsonUrl(query: String): String =
        "$DUMMYJSON_BASE?q=" + URLEncoder.encode(query.trim(), "UTF-8")

    fun mealDbUrl(query: String): String =
        "$MEALDB_BASE?s=" + URLEncoder.encode(query.trim(), "UTF-8")

    /** Progressively shorter queries: the full name, then each subsequent run of its trailing
     *  words. */
    fun queriesFor(name: String): List<String> {
        val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val variants = mutableListOf<String>()
        for (start in words.indices) {
            val phrase = words.subList(start, words.size).joinToString(" ")
            if (phrase.isNotBlank() && !variants.contains(phrase)) variants.add(phrase)
        }
        return variants
    }

    // ---- pure: parsing -----------------------------------------------------------------

    /** Parse a dummyjson response into candidates, dropping nameless ones and any with neither
     *  ingredients nor steps. */
    fun parseDummyJson(json: String): List<ImportedRecipe> {
        val recipes = MiniJson.arr(MiniJson.obj(MiniJson.parse(json))["recipes"])
        val out = mutableListOf<ImportedRecipe>()
        for (item in recipes) {
            val o = MiniJson.obj(item)
            val name = (MiniJson.str(o["name"]) ?: "").trim()
            if (name.isEmpty()) continue
            val ingredients = MiniJson.arr(o["ingredients"])
                .mapNotNull { MiniJson.str(it)?.trim() }
                .filter { it.isNotEmpty() }
                .map { Ingredient("", it) }
            val steps = MiniJson.arr(o["instructions"])
                .mapNotNull { MiniJson.str(it)?.trim() }
                .filter { it.isNotEmpty() }
            if (ingredients.isEmpty() && steps.isEmpty()) continue
            out.add(
                ImportedRecipe(
                    name = name,
                    cuisine = (MiniJson.str(o["cuisine"]) ?: "").trim(),
                    servings = countToServings(o["servings"]),
                    prepTime = minutesToTime(o["prepTimeMinutes"]),
                    cookTime = minutesToTime(o["cookTimeMinutes"]),
                    ingredients = ingredients,
                    steps = steps,
                    imageUrl = MiniJson.str(o["image"]) ?: "",
                    source = "dummyjson",
                )
            )
        }
        return out
    }

    /** Parse a TheMealDB response; ingredients come from the numbered strIngredient/strMeasure fields. */
    fun parseMealDb(json: String): List<ImportedRecipe> {
        val meals = MiniJson.arr(MiniJson.obj(MiniJson.parse(json))["meals"])
        val out = mutableListOf<ImportedRecipe>()
        for (item in meals) {
            val m = MiniJson.obj(item)
            val name = (MiniJson.str(m["strMeal"]) ?: "").trim()
            if (name.isEmpty()) continue
            val ingredients = mutableListOf<Ingredient>()
            for (i in 1..20) {
                val ing = (MiniJson.str(m["strIngredient$i"]) ?: "").trim()
                if (ing.isEmpty()) continue
                val meas = (MiniJson.str(m["strMeasure$i"]) ?: "").trim()
                ingredients.add(Ingredient(meas, ing))
            }
            val steps = splitInstructions(MiniJson.str(m["strInstructions"]) ?: "")
            if (ingredients.isEmpty() && steps.isEmpty()) continue
            out.add(
                ImportedRecipe(
                    name = name,
                    cuisine = (MiniJson.str(m["strArea"]) ?: "").trim(),
                    servings = "",
                    prepTime = "",
                    cookTime = "",
                    ingredients = ingredients,
                    steps = steps,
                    imageUrl = MiniJson.str(m["strMealThumb"]) ?: "",
                    source = "themealdb",
                )
            )
        }
        return out
    }

    fun splitInstructions(text: String): List<String> =
        text.split('\r', '\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    // ---- formatting helpers ----------------------------------------------------------------

    /** dummyjson ships prep/cook as bare minutes; the form stores duration strings like "30 min",
     *  so normalise rather than carry a naked number. */
    fun minutesToTime(v: Any?): String {
        val n = MiniJson.num(v)
        if (n <= 0) return ""
        return if (n == n.toLong().toDouble()) "${n.toLong()} min" else "$n min"
    }

    /** dummyjson serving counts come as numbers ("4"); the form expects human copy, e.g. "2 people". */
    fun countToServings(v: Any?): String {
        val n = MiniJson.num(v)
        if (n <= 0) return ""
        return if (n == n.toLong().toDouble()) "${n.toLong()} people" else "$n people"
    }

    // ---- form conversion -----------------------------------------------------------------

    /** Converts an imported recipe into a form draft; the image URL is not carried over. */
    fun toDraft(r: ImportedRecipe): RecipeDraft = RecipeDraft(
        r.name,
        r.cuisine,
        r.servings,
        r.prepTime,
        r.cookTime,
        r.ingredients,
        r.steps,
        "",
        Categories.DEFAULT,
    )
}
