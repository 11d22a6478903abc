/*
 * Holds an editable recipe as plain strings and lists, with every field defaulting to empty except
 * category.
 */
package com.dalnetra.app

data class RecipeDraft(
    val title: String = "",
    val cuisine: String = "",
    val servings: String = "",
    val prepTime: String = "",
    val cookTime: String = "",
    val ingredients: List<Ingredient> = emptyList(),
    val steps: List<String> = emptyList(),
    val notes: String = "",
    val category: String = Categories.DEFAULT,
    val fullText: String = "",
) {
    /**
     * Servings, times, notes, cuisine and category don't count toward emptiness.
     */
    val isEmpty: Boolean get() = title.isBlank() && ingredients.isEmpty() && steps.isEmpty()
}
