/*
 * Holds a function value that turns an Ingredient into RecipeText.joinIngredientLine's text.
 */
package com.dalnetra.app

internal val EditRecipePreviewText: (Ingredient) -> CharSequence = { RecipeText.joinIngredientLine(it) }
