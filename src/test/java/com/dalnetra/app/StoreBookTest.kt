/*
 * Tests the on-disk book and its JSON helpers. Store saves and loads recipes and folder names in a
 * temporary folder, and it refuses to write over a book it cannot parse. MiniJson round-trips any
 * text, and RecipeAiPrompts.parseDraft salvages whole steps from a cut reply.
 */
package com.dalnetra.app

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StoreBookTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun bookWithFoldersAndVersionsComesBackEqual() {
        val dir = tmp.root
        val karahi = Recipe("r1", title = "Chicken karahi", cuisine = "Pakistani",
            ingredients = listOf(Ingredient("1 kg", "chicken"), Ingredient("", "salt")),
            steps = listOf("Fry.", "Serve."), category = "Weekend", createdAt = 1700000000123L)
            .withVersion("ur", RecipeDraft(title = "چکن کڑاہی",
                ingredients = listOf(Ingredient("1 کلو", "چکن")), steps = listOf("بھونیں۔")))
            .withVersion("hi", RecipeDraft(title = "चिकन कड़ाही", steps = listOf("भूनें।")))
        val daal = Recipe("r2", title = "Daal", notes = "Soak \"overnight\".", createdAt = 5, updatedAt = 9)
        Store.saveFolders(dir, listOf("Weekend"))
        Store.save(dir, listOf(daal, karahi))
        assertEquals(listOf("Weekend"), Store.loadFolders(dir))
        // The load order differs from the save order: karahi, created later, comes first, and
        // every field, both versions included, comes back equal.
        assertEquals(listOf(karahi, daal), Store.load(dir))
    }

    @Test fun malformedBookParsesEmpty() {
        // A trailing comma or extra text after valid JSON makes the whole book parse as empty
        // rather than partly read.
        for (text in listOf("not json", "{\"recipes\": [{\"id\": \"r1\",}]}", "{\"recipes\": []} extra")) {
            assertEquals(text, emptyList<Recipe>(), Store.parse(text))
        }
    }

    @Test fun unreadableBookIsNotOverwritten() {
        val text = "{\"recipes\": [{\"id\": \"r1\", \"title\": \"Daal\",}]}"
        val book = Store.dataFile(tmp.root).apply { writeText(text) }
        // While the stored book cannot be parsed, both writes throw IOException and the file keeps
        // its text.
        assertThrows(IOException::class.java) { Store.saveFolders(tmp.root, listOf("Weekend")) }
        assertThrows(IOException::class.java) { Store.save(tmp.root, listOf(Recipe("r2", title = "Kheer"))) }
        assertEquals(text, book.readText())
    }

    @Test fun replyCutInsideStepsKeepsWholeStepsOnly() {
        val reply = "Here it is: {\"title\": \"Daal\", \"ingredients\": [{\"quantity\": \"1 cup\", " +
            "\"name\": \"lentils\"}], \"steps\": [\"Wash the lentils.\", \"Boil them.\", \"Fry the oni"
        // The reply has text before the JSON and breaks off inside the third step, which is
        // dropped.
        val d = RecipeAiPrompts.parseDraft(reply)!!
        assertEquals("Daal", d.title)
        assertEquals(listOf(Ingredient("1 cup", "lentils")), d.ingredients)
        assertEquals(listOf("Wash the lentils.", "Boil them."), d.steps)
    }

    @Test fun anyTextSurvivesWriteThenParse() {
        // The text mixes quotes, backslashes, control characters, a slash and Urdu letters.
        val text = "He said \"namak\" \\ C:\\dal\n\tline\r\u0001 / نمک اور مرچ"
        val back = MiniJson.obj(MiniJson.parse(MiniJson.write(mapOf("s" to text, "n" to 1700000000123L))))
        assertEquals(text, back["s"])
        // The 13-digit time comes back exact through MiniJson.num.
        assertEquals(1700000000123L, MiniJson.num(back["n"]).toLong())
        assertEquals("نمک", MiniJson.parse("\"\\u0646\\u0645\\u06a9\""))
    }
}
