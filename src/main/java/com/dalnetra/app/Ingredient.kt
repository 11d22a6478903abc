package com.dalnetra.app

/** One ingredient of a recipe: its amount as written and what it is. */
data class Ingredient(val quantity: String = "", val name: String = "")
