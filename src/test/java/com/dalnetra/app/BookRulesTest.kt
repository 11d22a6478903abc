/*
 * Checks the Store's save and load round trip and the Categories folder rules. The rules cover
 * which language versions survive, how categories are matched against built-in and custom folders,
 * the book order, new folder names, and emptying a folder. Each test writes into its own
 * TemporaryFolder, so stored files never carry between tests.
 */
package com.dalnetra.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class BookRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A minimal version draft: a title plus one step.
     */
    private fun v(title: String) = RecipeDraft(title = title, steps = listOf("s"))

    /**
     * A version stored under "fr" does not survive a save and load. When parsing, "de" is dropped,
     * as is an "hi" entry with a blank title and no steps, and a "ur" value that is a string. A
     * versions array instead of an object yields no versions.
     */
    @Test fun versionsKeptOnlyForKnownLanguages() {
        val r = Recipe("r1", title = "Daal").withVersion("hi", v("दाल"))
            .let { it.copy(versions = it.versions + ("fr" to it.versions.getValue("hi"))) }
        Store.save(tmp.root, listOf(r))
        assertEquals(setOf("hi"), Store.load(tmp.root).single().versions.keys)
        val json = """{"recipes":[{"id":"r2","versions":{"de":{"title":"D"},"ar":{"title":"دال"},
            "hi":{"title":" ","steps":[]},"ur":"not an object"}}]}"""
        val got = Store.parse(json).single().versions
        assertEquals(listOf("ar"), got.keys.toList())
        assertEquals("دال", got["ar"]!!.title)
        assertTrue(Store.parse("""{"recipes":[{"id":"r3","versions":[1,2]}]}""").single().versions.isEmpty())
    }

    @Test fun savingFoldersKeepsTheBookAndCustomCategories() {
        // With no custom folders saved yet, "Soups" is unknown and falls to the default, while
        // "desi" matches the built-in "Desi".
        Store.save(tmp.root, listOf(Recipe("r1", category = "Soups"), Recipe("r2", category = "desi")))
        // Before the folder exists the dish falls to the default folder.
        assertEquals(listOf(Categories.DEFAULT, "Desi"), Store.load(tmp.root).map { it.category })
        // Saving folders trims names and drops duplicates ignoring case, as well as blanks and
        // built-in names, so only "Soups" is kept. The saved recipes stay untouched.
        Store.saveFolders(tmp.root, listOf(" Soups ", "soups", "Desi", ""))
        assertEquals(listOf("Soups"), Store.loadFolders(tmp.root))
        assertEquals(listOf("r1", "r2"), Store.load(tmp.root).map { it.id })
        Store.save(tmp.root, listOf(Recipe("r3", category = "SOUPS")))
        assertEquals("Soups", Store.load(tmp.root).single().category)
    }

    /**
     * The order is newest first by the later of the two times: old is 500, new is 400 and mid is
     * 300.
     */
    @Test fun bookIsOrderedByLaterOfCreatedAndUpdated() {
        val old = Recipe("old", createdAt = 10, updatedAt = 500)
        val mid = Recipe("mid", createdAt = 300)
        val new = Recipe("new", createdAt = 400, updatedAt = 0)
        Store.save(tmp.root, listOf(mid, new, old))
        assertEquals(listOf("old", "new", "mid"), Store.load(tmp.root).map { it.id })
    }

    /**
     * Sanitizing drops blanks, built-in names such as "DESI", and trimmed case-insensitive
     * duplicates. allFolders puts custom folders after the built-ins. normalize only knows a
     * custom folder when the list is passed, and sends unknown or null names to the default.
     * isCustom is false for built-in names.
     */
    @Test fun customFolderNamesAndNormalizing() {
        val custom = listOf("Soups", " soups ", "", "DESI", "Grill")
        assertEquals(listOf("Soups", "Grill"), Categories.sanitizeCustomFolders(custom))
        assertEquals(Categories.FOLDERS + listOf("Soups", "Grill"), Categories.allFolders(custom))
        assertEquals("Soups", Categories.normalize(" SOUPS ", custom))
        assertEquals("Desi", Categories.normalize("desi", custom))
        assertEquals(Categories.DEFAULT, Categories.normalize("Soups"))
        assertEquals(Categories.DEFAULT, Categories.normalize("Gone", custom))
        assertEquals(Categories.DEFAULT, Categories.normalize(null, custom))
        assertTrue(Categories.isCustom("grill ", custom))
        assertFalse(Categories.isCustom("Desi", custom))
        assertFalse(Categories.isCustom("Gone", custom))
    }

    /**
     * The name is trimmed and may be up to 40 characters. A 41st character, blank or null input,
     * "my dishes", and a case-insensitive clash with an existing custom folder all give null.
     */
    @Test fun validNewFolderName() {
        val custom = listOf("Soups")
        assertEquals("Grill", Categories.validNewFolderName("  Grill  ", custom))
        val forty = "x".repeat(40)
        assertEquals(forty, Categories.validNewFolderName(" $forty ", custom))
        assertNull(Categories.validNewFolderName(forty + "x", custom))
        assertNull(Categories.validNewFolderName("   ", custom))
        assertNull(Categories.validNewFolderName(null, custom))
        assertNull(Categories.validNewFolderName("my dishes", custom))
        assertNull(Categories.validNewFolderName("SOUPS", custom))
    }

    /**
     * Only dishes whose trimmed category matches the folder ignoring case move to the default.
     * Other dishes, ids and list order stay as they were.
     */
    @Test fun movingAFolderRefilesOnlyItsDishes() {
        val custom = listOf("Soups", "Grill")
        val book = listOf(Recipe("a", category = "soups "), Recipe("b", category = "Grill"),
            Recipe("c", category = "Desi"), Recipe("d", category = "Soups"))
        val moved = Categories.moveDishesToDefault(book, " SOUPS", custom)
        assertEquals(listOf(Categories.DEFAULT, "Grill", "Desi", Categories.DEFAULT), moved.map { it.category })
        assertEquals(book.map { it.id }, moved.map { it.id })
    }
}
