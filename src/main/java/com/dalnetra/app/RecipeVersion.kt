package com.dalnetra.app

/** A whole recipe's text in one language other than English (see [Recipe.versions]). */
data class RecipeVersion(
    val title: String,
    val cuisine: String,
    val servings: String,
    val prepTime: String,
    val cookTime: String,
    val ingredients: List<Ingredient>,
    val steps: List<String>,
    val notes: String,
) {
    /** Same rule as [RecipeDraft.isEmpty]: no title, ingredients or steps. */
    val isEmpty: Boolean get() = title.isBlank() && ingredients.isEmpty() && steps.isEmpty()

    companion object {
        /** The text fields of a draft; its category and full text are not part of a version. */
        fun fromDraft(d: RecipeDraft): RecipeVersion = RecipeVersion(
            d.title, d.cuisine, d.servings, d.prepTime, d.cookTime,
            d.ingredients, d.steps, d.notes
        )
    }
}
