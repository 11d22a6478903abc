/*
 * Tests RecipeImport's pure helpers with inline data and no network: catalog search URLs, fallback
 * queries shortened from a dish name, and parsing TheMealDB and DummyJSON replies.
 */
package com.dalnetra.app

import org.junit.Assert.assertEquals
import org.junit.Test

class RecipeImportTest {
    @Test fun catalogUrlsCarryHostAndQuery() {
        // Surrounding blanks are trimmed and the inner space becomes +.
        assertEquals("https://dummyjson.com/recipes/search?q=chicken+karahi",
            RecipeImport.dummyJsonUrl(" chicken karahi "))
        assertEquals("https://www.themealdb.com/api/json/v1/1/search.php?s=chicken+karahi",
            RecipeImport.mealDbUrl("chicken karahi"))
    }

    @Test fun queriesShortenByLeadingWords() {
        // Runs of spaces collapse, and each query drops the leading word, so three words give
        // three queries.
        assertEquals(listOf("Peshawari chicken karahi", "chicken karahi", "karahi"),
            RecipeImport.queriesFor(" Peshawari  chicken karahi"))
    }

    @Test fun mealDbInstructionLinesBecomeSteps() {
        val json = "{\"meals\": [{\"strMeal\": \"Karahi\", \"strArea\": \"Pakistani\", " +
            "\"strIngredient1\": \"Chicken\", \"strMeasure1\": \"1 kg\", " +
            "\"strInstructions\": \"Heat oil.\\r\\nAdd chicken.\\r\\n\\r\\nCook 20 min.\"}]}"
        val r = RecipeImport.parseMealDb(json).single()
        assertEquals(listOf("Heat oil.", "Add chicken.", "Cook 20 min."), r.steps)
        assertEquals(listOf(Ingredient("1 kg", "Chicken")), r.ingredients)
        assertEquals("themealdb", r.source)
    }

    @Test fun dummyJsonRecipeNamesItsCatalog() {
        val json = "{\"recipes\": [{\"name\": \"Karahi\", \"ingredients\": [\"chicken\"], " +
            "\"instructions\": [\"Cook.\"], \"prepTimeMinutes\": 15, \"servings\": 4}]}"
        val r = RecipeImport.parseDummyJson(json).single()
        assertEquals("dummyjson", r.source)
        // Plain numbers become labelled text: 15 gives 15 min and 4 gives 4 people.
        assertEquals("15 min", r.prepTime)
        assertEquals("4 people", r.servings)
    }
}
