/*
 * Tests the recipe form against the application's real filesDir. It covers saving an AI draft,
 * then editing and deleting the saved dish, refusing an empty form, and keeping voice notes, page
 * photos, YouTube links and videos. open passes only string extras, including the recipe id. click
 * idles the main looper so save and delete finish before Store is read back.
 */
package com.dalnetra.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditRecipeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val files get() = app.filesDir
    /**
     * The draft travels as JSON text built by draftToMap and MiniJson. It has one ingredient, two
     * steps, the Desi category and a page text.
     */
    private val draftJson = MiniJson.write(RecipeAiPrompts.draftToMap(RecipeDraft(
        title = "Dal Tadka", ingredients = listOf(Ingredient("1 cup", "lentils")),
        steps = listOf("Boil", "Temper"), category = "Desi", fullText = "DAL TADKA page")))

    private fun open(vararg extras: Pair<String, String>): Activity {
        val i = Intent(app, EditRecipeActivity::class.java)
        extras.forEach { i.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(EditRecipeActivity::class.java, i).setup().get()
    }

    private fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Saving sets createdAt and the online note. Editing keeps the id and sets updatedAt. A stored
     * Urdu version made from the earlier English text does not survive the edit. Deleting leaves
     * the store empty.
     */
    @Test fun onlineDraftIsSavedThenEditedThenDeleted() {
        val a = open("draft_json" to draftJson, "source" to "online")
        click(a, R.id.btnSave)
        assertTrue(a.isFinishing)
        val saved = Store.load(files).single()
        assertEquals(listOf(Ingredient("1 cup", "lentils")), saved.ingredients)
        assertEquals(listOf("Boil", "Temper"), saved.steps)
        assertEquals("Desi", saved.category)
        assertEquals(RecipeText.NOTE_FROM_ONLINE, saved.notes)
        assertTrue(saved.createdAt > 0)

        // An Urdu version made from the old English text is dropped by the edit.
        Store.save(files, listOf(saved.withUrduVersion(RecipeDraft(title = "دال"))))
        val b = open(EditRecipeActivity.EXTRA_RECIPE_ID to saved.id)
        assertEquals("Dal Tadka", b.findViewById<EditText>(R.id.etTitle).text.toString())
        b.findViewById<EditText>(R.id.etTitle).setText("Dal Fry")
        click(b, R.id.btnSave)
        val edited = Store.load(files).single()
        assertEquals(saved.id, edited.id)
        assertEquals("Dal Fry", edited.title)
        assertTrue(edited.updatedAt > 0)
        assertFalse(edited.hasUrduVersion)

        val c = open(EditRecipeActivity.EXTRA_RECIPE_ID to saved.id)
        click(c, R.id.btnDelete)
        assertTrue(Store.load(files).isEmpty())
    }

    /**
     * With no extras the form is for a new dish, so delete is hidden. Saving shows the empty-form
     * toast, keeps the screen open and writes no data file.
     */
    @Test fun emptyFormIsNotSaved() {
        val a = open()
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnDelete).visibility)
        click(a, R.id.btnSave)
        assertEquals(app.getString(R.string.edit_empty), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        assertFalse(Store.dataFile(files).exists())
    }

    @Test fun voiceNoteAndYouTubeLinkAreKept() {
        // The voice note sits in a staging folder under cacheDir. After saving it must exist under
        // audios/ in filesDir with the same three bytes.
        val voice = File(app.cacheDir, "staging/voice_1.wav").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        val url = "https://www.youtube.com/watch?v=abc123def45"
        val a = open("draft_json" to draftJson, "audio_path" to voice.path, "source" to "youtube", "youtube_url" to url)
        click(a, R.id.btnSave)
        val r = Store.load(files).single()
        assertTrue(r.audioRel!!.startsWith("audios/"))
        assertTrue(File(files, r.audioRel!!).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        assertEquals(url, r.youtubeUrl)
        assertEquals(RecipeText.NOTE_FROM_YOUTUBE, r.notes)
    }

    /**
     * The page button opens PhotoViewActivity captioned with the draft title. Sharing from there
     * must hand out a FileProvider URI that reads back the page bytes. Saving then keeps a copy of
     * the photo and takes pageText from the draft's full text.
     */
    @Test fun pagePhotoOpensSharesAndIsKept() {
        val page = File(app.cacheDir, "staging/cap_1.jpg").apply { parentFile!!.mkdirs() }
        jpegWithComment(page, "DAL TADKA page")
        val a = open("draft_json" to draftJson, "page_path" to page.path)
        click(a, R.id.btnPage)
        val view = shadowOf(a).nextStartedActivity
        assertEquals(PhotoViewActivity::class.java.name, view.component!!.className)
        assertEquals("Dal Tadka", view.getStringExtra(PhotoViewActivity.EXTRA_CAPTION))
        val pv = Robolectric.buildActivity(PhotoViewActivity::class.java, view).setup().get()
        click(pv, R.id.btnShare)
        // The share starts a chooser, so the actual send intent is read from its EXTRA_INTENT.
        val send = shadowOf(pv).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.dalnetra.app.fileprovider", uri.authority)
        assertTrue(app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.contentEquals(page.readBytes()))

        click(a, R.id.btnSave)
        val r = Store.load(files).single()
        assertTrue(File(files, r.pagePhotoRel!!).readBytes().contentEquals(page.readBytes()))
        assertEquals("DAL TADKA page", r.pageText)
    }

    @Test fun savedVideoPlays() {
        // The video file sits in the videos folder and the recipe refers to it by its relative
        // path. The player must be given the absolute path.
        val video = File(Store.videosDir(files), "v1.mp4").apply { writeBytes(byteArrayOf(0, 0, 0, 24)) }
        Store.save(files, listOf(Recipe("v1", title = "Nihari", videoRel = "videos/v1.mp4")))
        val a = open(EditRecipeActivity.EXTRA_RECIPE_ID to "v1")
        click(a, R.id.btnVideo)
        val play = Robolectric.buildActivity(VideoActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        assertEquals(video.absolutePath, shadowOf(play.findViewById<VideoView>(R.id.videoView)).videoPath)
    }
}
