/*
 * Calls RecipeAi directly against a ReplicateStandIn server started for each test, whose base URL
 * is put into the recipebook.replicate.base property first. Translations are compared with the
 * tag-prefixed text the server returns. Transcripts are read back from the WAV comment chunk after
 * the polling set by whisperPolls.
 */
package com.dalnetra.app

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import standin.ReplicateStandIn

class RecipeAiTest {
    private val server = ReplicateStandIn("tok").start()

    @Before fun setUp() { System.setProperty("recipebook.replicate.base", server.baseUrl) }

    @After fun tearDown() = server.stop()

    @Test fun translateRecipeKeepsQuantitiesAndOrder() {
        val source = RecipeDraft(title = "Daal", ingredients = listOf(Ingredient("1 cup", "lentils"), Ingredient("", "salt")),
            steps = listOf("Boil the lentils.", "Add salt."))
        val out = (RecipeAi("tok").translateRecipe(source, "ur") as RecipeAi.Result.Ok).value
        assertEquals("[ur] Daal", out.title)
        // Quantities come back unchanged, the empty one included; only the names get the prefix.
        assertEquals(listOf(Ingredient("1 cup", "[ur] lentils"), Ingredient("", "[ur] salt")), out.ingredients)
        assertEquals(listOf("[ur] Boil the lentils.", "[ur] Add salt."), out.steps)
    }

    @Test fun transcribePollsUntilTheRunSucceeds() {
        server.whisperPolls = 1
        val wav = wavWithComment(File.createTempFile("note", ".wav"), "Daal. 1 cup lentils.")
        assertEquals(RecipeAi.Result.Ok("Daal. 1 cup lentils."), RecipeAi("tok").transcribe(wav))
    }
}
