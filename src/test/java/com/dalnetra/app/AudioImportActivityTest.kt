/*
 * Exercises the voice-note import screen against a local ReplicateStandIn server. A shared WAV is
 * turned into a draft and handed to the recipe form along with a kept copy of the audio. A
 * rotation must not repeat that. A picked empty file must end in the unreadable-audio message.
 * JUnit makes a new instance per test, so each test gets its own server, which tearDown stops.
 */
package com.dalnetra.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ReplicateStandIn

@RunWith(RobolectricTestRunner::class)
class AudioImportActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ReplicateStandIn("tok").start()

    @After fun tearDown() = server.stop()

    @Test fun sharedVoiceNoteOpensTheFormWithItsDraftAndAudio() {
        // The property points the app at the local server. The token set next is the one the
        // server was started with.
        System.setProperty("recipebook.replicate.base", server.baseUrl)
        Prefs.setToken(app, "tok")
        val wav = wavWithComment(File(app.cacheDir, "note.wav"),
            "Chicken karahi. 500 g chicken. Two tomatoes. Fry the chicken until golden. Add the tomatoes.")
        val share = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(wav))
        val screen = Robolectric.buildActivity(AudioImportActivity::class.java, share).setup()
        // The first form launch is captured before recreating, so a second launch would show up on
        // the recreated activity.
        val started = awaitUi { shadowOf(screen.get()).nextStartedActivity }
        // Rotated, the screen doesn't transcribe the shared note and open the form a second time.
        val rotated = screen.recreate().get()
        // The sleep and idle give any repeated transcription time to finish and post. Nothing may
        // then have been started by the recreated screen.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(rotated).nextStartedActivity)
        assertEquals(EditRecipeActivity::class.java.name, started.component?.className)
        val draft = RecipeAiPrompts.parseDraft(started.getStringExtra("draft_json")!!)!!
        assertEquals("Chicken karahi", draft.title)
        assertEquals(listOf(Ingredient("500 g", "chicken"), Ingredient("Two", "tomatoes")), draft.ingredients)
        assertEquals(listOf("Fry the chicken until golden.", "Add the tomatoes."), draft.steps)
        // audio_path names a separate copy made by the screen, and its bytes must equal the shared
        // WAV's.
        val kept = File(started.getStringExtra("audio_path")!!)
        assertTrue(kept.readBytes().contentEquals(wav.readBytes()))
    }

    @Test fun pickedEmptyFileIsUnreadable() {
        val a: Activity = Robolectric.buildActivity(AudioImportActivity::class.java).setup().get()
        a.findViewById<Button>(R.id.btnPick).performClick()
        val empty = File(app.cacheDir, "empty.wav").apply { writeBytes(ByteArray(0)) }
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        // The picker result is delivered against the intent the pick button started, here pointing
        // at a zero-byte file.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(empty)))
        awaitUi { Unit }
        assertEquals(a.getString(R.string.audio_unreadable), a.findViewById<TextView>(R.id.tvStatus).text.toString())
    }
}
