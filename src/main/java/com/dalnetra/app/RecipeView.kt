package com.dalnetra.app

/**
 * The text a screen shows for one reading language (see [RecipeText.viewOf]). [lang] is the
 * language the text is in; [hasTranslation] is false when English stands in for a missing version.
 */
data class RecipeView(
    val lang: String,
    val hasTranslation: Boolean,
    val title: String,
    val cuisine: String,
    val servings: String,
    val prepTime: String,
    val cookTime: String,
    val ingredients: List<Ingredient>,
    val steps: List<String>,
    val notes: String,
)
