/*
 * Unit tests for the plain parsing helpers behind the AI features. They cover pulling a JSON
 * object out of surrounding reply text, rescuing a draft from cut-off JSON, and shaping a loose
 * map into a RecipeDraft. They also cover building error text from HTTP bodies and mapping audio
 * types for WhisperAi. None of them needs Android or a network.
 */
package com.dalnetra.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AiRulesTest {
    /**
     * The span from the first opening brace to the last closing brace must parse as one object. A
     * reversed pair gives null. So does a stray closing brace that stretches the span past the
     * object. So does a braced fragment inside an array.
     */
    @Test fun jsonObjectIsTakenFromBetweenTheOuterBraces() {
        assertEquals(mapOf("title" to "Daal"),
            RecipeAiPrompts.extractJsonObject("Sure!\n```json\n{\"title\": \"Daal\"}\n```\nEnjoy."))
        assertNull(RecipeAiPrompts.extractJsonObject("no object here"))
        assertNull(RecipeAiPrompts.extractJsonObject("} backwards {"))
        assertNull(RecipeAiPrompts.extractJsonObject("{\"title\": \"Daal\"} and a stray }"))
        assertNull(RecipeAiPrompts.extractJsonObject("[1, {2}]"))
    }

    /**
     * A truncated reply keeps every complete list entry. A cut inside the second ingredient drops
     * just that one. A cut inside notes still leaves both steps. Input with no title and nothing
     * usable, including an empty object or text without a brace, gives null.
     */
    @Test fun salvageDropsOnlyTheEntryTheCutWentThrough() {
        val head = "{\"title\": \"Daal\", \"ingredients\": [{\"quantity\": \"1 cup\", \"name\": \"lentils\"}, "
        assertEquals(listOf(Ingredient("1 cup", "lentils")),
            RecipeAiPrompts.salvageDraft(head + "{\"quantity\": \"1 tsp\", \"name\": \"sa")!!.ingredients)
        val steps = head + "{\"quantity\": \"1 tsp\", \"name\": \"salt\"}], \"steps\": [\"Wash\", \"Boil\"], \"no"
        assertEquals(listOf("Wash", "Boil"), RecipeAiPrompts.salvageDraft(steps + "tes\": \"Serve h")!!.steps)
        assertNull(RecipeAiPrompts.salvageDraft("{\"ingredients\": [{\"quantity\": \"1\", \"name\": \"sal"))
        assertNull(RecipeAiPrompts.salvageDraft("{}"))
        assertNull(RecipeAiPrompts.salvageDraft("no brace"))
    }

    /**
     * A step string is split into trimmed non-blank lines. For step objects, a blank "step" falls
     * through to "text", and "method" wins over "description". Unknown keys, numbers and nested
     * lists are dropped. An ingredient needs a name, and a bare string does not count as one.
     * Category is matched to a folder ("desi" becomes "Desi") or falls to the default. A
     * non-string full_text becomes empty. Notes and cuisine alone make no draft.
     */
    @Test fun draftFromMapStepShapesAndFields() {
        val fromString = RecipeAiPrompts.draftFromMap(mapOf("steps" to " Wash\n\n  Boil \n"))!!
        assertEquals(listOf("Wash", "Boil"), fromString.steps)
        val objs = listOf(" Wash ", "", mapOf("step" to " ", "text" to "Fry"), mapOf("instruction" to "Stir"),
            mapOf("description" to "Serve", "method" to "Plate"), mapOf("foo" to "x"), 3.0, listOf("y"))
        val d = RecipeAiPrompts.draftFromMap(mapOf("title" to " Daal ", "steps" to objs, "category" to "desi",
            "prep_time" to " 10 min ", "full_text" to 5.0,
            "ingredients" to listOf(mapOf("quantity" to "1 cup"), mapOf("name" to " salt "), "pepper")))!!
        assertEquals(listOf("Wash", "Fry", "Stir", "Plate"), d.steps)
        assertEquals(listOf(Ingredient("", "salt")), d.ingredients)
        assertEquals(listOf("Daal", "Desi", "10 min", ""), listOf(d.title, d.category, d.prepTime, d.fullText))
        assertEquals(Categories.DEFAULT, RecipeAiPrompts.draftFromMap(mapOf("title" to "x", "category" to "Soups"))!!.category)
        assertNull(RecipeAiPrompts.draftFromMap(mapOf("notes" to "n", "cuisine" to "c", "steps" to listOf(" "))))
    }

    /**
     * The trimmed string detail is appended to the status code. Non-JSON bodies fall back to the
     * generic line, as do blank details and object details. The "ur" language argument changes
     * only the prefix. detailOf caps a 300-character detail at 200.
     */
    @Test fun httpMessageUsesTheServiceDetailElseGeneric() {
        assertEquals("AI service error (401): Invalid token",
            RecipeAiErrors.httpMessage(401, "{\"detail\": \"  Invalid token \"}"))
        val generic = "AI service error (500). Check the token and connection."
        assertEquals(generic, RecipeAiErrors.httpMessage(500, "<html>oops</html>"))
        assertEquals(generic, RecipeAiErrors.httpMessage(500, "{\"detail\": \"  \"}"))
        assertEquals(generic, RecipeAiErrors.httpMessage(500, "{\"detail\": {\"msg\": \"x\"}}"))
        assertEquals("AI سروس کی خرابی (422): bad", RecipeAiErrors.httpMessage(422, "{\"detail\":\"bad\"}", "ur"))
        assertEquals(200, RecipeAiErrors.detailOf("{\"detail\":\"${"d".repeat(300)}\"}").length)
    }

    /**
     * Extensions are matched ignoring case. opus and ogg share one type, and an empty extension
     * falls to audio/mpeg. In reverse, x- variants map to their short extension, while unknown or
     * null types give "audio".
     */
    @Test fun whisperMimeAndExtension() {
        assertEquals(listOf("audio/mp4", "audio/ogg", "audio/ogg", "audio/wav", "audio/mpeg", "audio/mpeg"),
            listOf("M4A", "opus", "ogg", "wav", "mp3", "").map { WhisperAi.mimeForExtension(it) })
        assertEquals(listOf("wav", "m4a", "mp3", "opus", "audio", "audio"),
            listOf("AUDIO/X-WAV", "audio/x-m4a", "audio/mp3", "audio/opus", "video/mp4", null)
                .map { WhisperAi.extensionForMime(it) })
    }
}
