/*
 * Covers a recipe's text rules through direct calls. These include splitting typed lines, picking
 * the version to show, search, share text and folder counts. They also cover source notes,
 * language versions, and the version-preview and reading-view helpers. The urdu fixture's blank
 * ingredient and padded step check skipping and trimming.
 */
package com.dalnetra.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class RecipeTextRulesTest {
    private val urdu = Recipe("r1", title = "Daal", cuisine = "Desi", servings = "4",
        ingredients = listOf(Ingredient("2 cups", "flour")), steps = listOf("Wash"))
        .withVersion("ur", RecipeDraft(title = "دال", servings = "4",
            ingredients = listOf(Ingredient("1 کپ", "نمک"), Ingredient("", " ")),
            steps = listOf(" دھوئیں ", "پکائیں")))

    @Test fun ingredientLinesSplitOnTheFirstListedSeparator() {
        assertEquals(Ingredient("2 cups", "flour"), RecipeText.splitIngredientLine("  2 cups — flour "))
        assertEquals(Ingredient("1 tsp", "salt"), RecipeText.splitIngredientLine("1 tsp – salt"))
        assertEquals(Ingredient("500 g", "lamb"), RecipeText.splitIngredientLine("500 g - lamb"))
        // Only the em dash splits here, although a spaced hyphen splits on its own; a hyphen
        // without spaces never splits.
        assertEquals(Ingredient("2 - 3", "eggs"), RecipeText.splitIngredientLine("2 - 3 — eggs"))
        assertEquals(Ingredient("", "up-side-down cake"), RecipeText.splitIngredientLine("up-side-down cake"))
        assertEquals(listOf(Ingredient("2 - 3", "eggs"), Ingredient("", "salt")),
            RecipeText.textToIngredients("\n2 - 3 — eggs\n   \nsalt\n"))
    }

    @Test fun typedStepNumbersAreStripped() {
        // A number is stripped only when its . or ) is followed by whitespace, so 3.5 kg meat and
        // 1.Stir stay as typed.
        assertEquals(listOf("Boil", "Fry", "Serve", "3.5 kg meat", "1.Stir"),
            RecipeText.textToSteps("1. Boil\n 2)  Fry\n\n10.\tServe\n3.5 kg meat\n1.Stir"))
    }

    @Test fun viewFallsBackToEnglishMarkedUntranslated() {
        // The code is trimmed and lower-cased; hi has no version and falls back to English with
        // hasTranslation false, while fr also shows English but reports true.
        val ur = RecipeText.viewOf(urdu, " UR ")
        assertEquals(listOf("ur", "دال", "true"), listOf(ur.lang, ur.title, ur.hasTranslation.toString()))
        val hi = RecipeText.viewOf(urdu, "hi")
        assertEquals(listOf("en", "Daal", "false"), listOf(hi.lang, hi.title, hi.hasTranslation.toString()))
        val fr = RecipeText.viewOf(urdu, "fr")
        assertEquals(listOf("en", "Daal", "true"), listOf(fr.lang, fr.title, fr.hasTranslation.toString()))
        assertEquals("ur", RecipeText.preferredViewLang(urdu, "ur"))
        // ur is preferred only while the recipe still has an Urdu version.
        assertEquals("en", RecipeText.preferredViewLang(urdu.withUrduCleared(), "ur"))
        assertEquals("en", RecipeText.preferredViewLang(urdu, "en"))
    }

    @Test fun filterSearchesEnglishAndUrduVersion() {
        val other = Recipe("r2", title = "Kheer", cuisineUr = "نمکین")
        val book = listOf(urdu, other)
        assertSame(book, RecipeText.filter(book, "  "))
        // r2's cuisineUr contains these letters, yet r2 is not returned, so that field is outside
        // the search.
        assertEquals(listOf("r1"), RecipeText.filter(book, "نمک").map { it.id })
        // Case and the leading blank are ignored, and quantity and name match as one phrase.
        assertEquals(listOf("r1"), RecipeText.filter(book, " 2 CUPS FLOUR").map { it.id })
        assertEquals(listOf("r2"), RecipeText.filter(book, "khe").map { it.id })
    }

    @Test fun shareTextInUrdu() {
        // The Urdu text has no cuisine and uses Urdu headings; the blank ingredient is left out
        // and the padded step is trimmed.
        assertEquals("🍽  دال\nافراد: 4\n\nاجزاء\n• 1 کپ — نمک\n\nترکیب\n1. دھوئیں\n2. پکائیں\n\n— میری ریسیپی بک سے",
            RecipeText.shareText(urdu, "ur"))
        assertEquals("🍽  Daal\nDesi  •  Serves 4\n\nINGREDIENTS\n• 2 cups — flour\n\nMETHOD\n1. Wash\n\n— from My Recipe Book",
            RecipeText.shareText(urdu))
    }

    @Test fun folderCountsOverTheLiveFolders() {
        val custom = listOf("Soups")
        val book = listOf(Recipe("a", category = "soups"), Recipe("b", category = "Desi"),
            Recipe("c", category = "Unknown"), Recipe("d"))
        val counts = RecipeText.folderCounts(book, Categories.allFolders(custom), custom)
        // Categories match regardless of case; Unknown and the recipe with no category both land
        // in DEFAULT, giving 2, and an empty live folder still gets 0.
        assertEquals(listOf(1, 1, 2, 0), listOf("Soups", "Desi", Categories.DEFAULT, "Chinese").map { counts[it] })
        assertEquals(Categories.FOLDERS.size + 1, counts.size)
        // With no custom folders, soups is unknown too, so DEFAULT gets 3.
        assertEquals(3, RecipeText.folderCounts(book)[Categories.DEFAULT])
        assertEquals(mapOf("Desi" to 1), RecipeText.folderCounts(book, listOf("Desi"), custom))
        assertEquals(listOf("a"), RecipeText.inFolder(book, "SOUPS", custom).map { it.id })
    }

    @Test fun sourceNoteIsAddedOnce() {
        val yt = RecipeText.NOTE_FROM_YOUTUBE
        // A blank note becomes just the marker; other text is trimmed before the marker goes on a
        // new line.
        assertEquals(yt, RecipeText.withSourceNote("  ", yt))
        val once = RecipeText.withSourceNote("  Soak overnight. \n", yt)
        assertEquals("Soak overnight.\n$yt", once)
        assertEquals(once, RecipeText.withSourceNote(once, yt))
        assertEquals("$once\n${RecipeText.NOTE_FROM_ONLINE}", RecipeText.withSourceNote(once, RecipeText.NOTE_FROM_ONLINE))
    }

    @Test fun languageVersionsOfADish() {
        val d = RecipeDraft(title = "दाल", steps = listOf("धोएं"))
        val hi = Recipe("r").withVersion(" HI ", d)
        assertEquals(setOf("hi"), hi.versions.keys)
        assertEquals("दाल", hi.versionFor("Hi")!!.title)
        // en and fr are not stored as versions, so the recipe comes back equal.
        assertEquals(hi, hi.withVersion("en", d))
        assertEquals(hi, hi.withVersion("fr", d))
        assertNull(hi.versionFor("en"))
        assertNull(hi.versionFor("ar"))
        assertNull(Recipe("r", cuisineUr = "دیسی", servingsUr = "4").versionFor("ur"))
        // Setting an empty draft removes the version instead of keeping a blank one.
        val blanked = urdu.withVersion("ur", RecipeDraft())
        assertFalse(blanked.hasUrduVersion)
        assertNull(blanked.versionFor("ur"))
        val all = urdu.withVersion("ar", d).withAllVersionsCleared()
        assertTrue(all.versions.isEmpty() && !all.hasUrduVersion && all.title == "Daal")
    }

    @Test fun versionButtonAndItsSource() {
        assertEquals(VersionPreview.TapAction.GENERATE, VersionPreview.tapAction(false, true))
        assertEquals(VersionPreview.TapAction.SHOW, VersionPreview.tapAction(true, false))
        assertEquals(VersionPreview.TapAction.HIDE, VersionPreview.tapAction(true, true))
        val session = RecipeDraft(title = "نئی دال", steps = listOf("x"))
        // A session draft wins over the stored version after the code is lower-cased; a null entry
        // falls back to the stored one.
        assertEquals("نئی دال", VersionPreview.resolve(mapOf("ur" to session), urdu, "UR")!!.title)
        assertEquals("دال", VersionPreview.resolve(mapOf("ur" to null), urdu, "ur")!!.title)
        assertNull(VersionPreview.resolve(emptyMap(), urdu, "hi"))
        assertNull(VersionPreview.resolve(emptyMap(), null, "ur"))
    }

    @Test fun readingViewLanguageTextAndChoice() {
        // Any Urdu letter makes the page ur, as does the lone escaped character; Latin text and
        // digits alone stay en.
        assertEquals("en", ReadView.detectPageLang("Daal 2 cups"))
        assertEquals("ur", ReadView.detectPageLang("Daal دال"))
        assertEquals("ur", ReadView.detectPageLang("\uFEFB"))
        assertFalse(ReadView.needsTranslation(" UR", "ur"))
        assertFalse(ReadView.needsTranslation("fr", "en"))
        assertTrue(ReadView.needsTranslation("ur", "en"))
        val d = RecipeDraft(title = " Daal ", ingredients = listOf(Ingredient("1 cup", "lentils")),
            steps = listOf(" Wash", "Boil "), notes = " Serve hot ")
        // Every part is trimmed, quantity and name join with an em dash, steps are numbered from
        // 1, and a blank line separates the sections.
        assertEquals("Daal\n\n1 cup — lentils\n\n1. Wash\n2. Boil\n\nServe hot", ReadView.textOf(d))
        assertEquals("1. Boil", ReadView.textOf(RecipeDraft(steps = listOf("Boil"))))
        assertEquals("Page text", ReadView.textOf(d.copy(fullText = " Page text ")))
        // The original wins when the flag is true or the translation is blank or null; otherwise
        // the trimmed translation is used.
        assertEquals("orig", ReadView.resolve("orig", "tr", true))
        assertEquals("tr", ReadView.resolve("orig", " tr ", false))
        assertEquals("orig", ReadView.resolve("orig", "  ", false))
        assertEquals("orig", ReadView.resolve("orig", null, false))
    }
}
