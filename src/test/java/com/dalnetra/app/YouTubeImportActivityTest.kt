/*
 * Tests the YouTube import screen under Robolectric against two local HTTP servers, one from
 * YouTubeStandIn and one from ReplicateStandIn. up() registers the videos, starts both servers and
 * publishes their addresses as system properties before any activity is built. down() stops the
 * servers and clears the properties. Each test shares, pastes or types a link, then checks the
 * started intent or the status line.
 */
package com.dalnetra.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ReplicateStandIn
import standin.YouTubeStandIn

@RunWith(RobolectricTestRunner::class)
class YouTubeImportActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val youtube = YouTubeStandIn()
    /**
     * ReplicateStandIn answers 401 to any request whose Authorization header is not "Bearer
     * yt-token", so this string must equal the token saved in up().
     */
    private val replicate = ReplicateStandIn("yt-token")

    @Before fun up() {
        // ReplicateStandIn's text rules would take the first line as a title, turn "2 cups
        // chickpeas" into an ingredient with quantity "2 cups", and keep the last line as the step
        // the sharing test looks for.
        youtube.addVideo("dQw4w9WgXcQ", "Chana Masala", "", listOf("Chana masala at home.", "2 cups chickpeas", "Fry the onions & tomatoes."))
        // An empty description and no caption lines leave nothing to read; only the no-text test
        // fetches this id.
        youtube.addVideo("aaaaaaaaaaa", "Silent clip", "", emptyList())
        // Each server binds a free port when started, so its address exists only after start().
        System.setProperty("recipebook.youtube.base", youtube.start().baseUrl)
        System.setProperty("recipebook.replicate.base", replicate.start().baseUrl)
        Prefs.setToken(app, "yt-token")
    }

    @After fun down() {
        youtube.stop(); replicate.stop()
        System.clearProperty("recipebook.youtube.base"); System.clearProperty("recipebook.replicate.base")
    }

    private fun started(a: Activity): Intent = awaitUi { shadowOf(a).nextStartedActivity }

    /** Waits until the status line shows the string [id]. */
    private fun awaitStatus(a: Activity, id: Int) =
        awaitUi { a.findViewById<TextView>(R.id.tvStatus).text.toString().takeIf { it == a.getString(id) } }

    private fun fetch(link: String): Activity {
        val a = Robolectric.buildActivity(YouTubeImportActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etLink).setText(link)
        a.findViewById<Button>(R.id.btnFetch).performClick()
        return a
    }

    @Test fun sharedLinkOpensTheFormWithTheCaptionDraft() {
        // The link sits after other words in the shared text, and the form is still expected to
        // get the full watch URL.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this https://youtu.be/dQw4w9WgXcQ")
        val screen = Robolectric.buildActivity(YouTubeImportActivity::class.java, share).setup()
        val form = started(screen.get())
        // Rotated, the screen doesn't fetch the shared link and open the form a second time.
        val rotated = screen.recreate().get()
        // The pause lets any fetch begun by the recreated activity finish, and idling the main
        // looper runs what it posted, so a null next activity means no second start.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(rotated).nextStartedActivity)
        assertEquals(EditRecipeActivity::class.java.name, form.component?.className)
        assertEquals("youtube", form.getStringExtra("source"))
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", form.getStringExtra("youtube_url"))
        val draft = MiniJson.obj(MiniJson.parse(form.getStringExtra("draft_json")!!))
        assertTrue(MiniJson.arr(draft["steps"]).contains("Fry the onions & tomatoes."))

        val e = Robolectric.buildActivity(EditRecipeActivity::class.java, form).setup().get()
        assertEquals("Chana Masala", e.findViewById<EditText>(R.id.etTitle).text.toString())
        e.findViewById<Button>(R.id.btnSave).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails unless exactly one recipe was saved, so a double save is caught too.
        val saved = Store.load(app.filesDir).single()
        assertTrue(saved.notes.contains(RecipeText.NOTE_FROM_YOUTUBE))
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", saved.youtubeUrl)
    }

    @Test fun clipboardHintImportsTheCopiedLink() {
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("link", "https://www.youtube.com/shorts/dQw4w9WgXcQ"))
        // The shorts link on the clipboard must come out as the same watch URL as a youtu.be link.
        val a = Robolectric.buildActivity(YouTubeImportActivity::class.java).setup().get()
        a.findViewById<Button>(R.id.btnClipImport).performClick()
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", started(a).getStringExtra("youtube_url"))
    }

    @Test fun badLinkIsRefused() {
        awaitStatus(fetch("https://example.com/video"), R.string.youtube_bad_link)
    }

    @Test fun videoWithoutCaptionsOrDescriptionHasNoText() {
        awaitStatus(fetch("https://www.youtube.com/watch?v=aaaaaaaaaaa"), R.string.youtube_no_text)
    }

    @Test fun missingTokenIsAskedFor() {
        // An empty saved token counts as missing.
        Prefs.setToken(app, "")
        awaitStatus(fetch("https://youtu.be/dQw4w9WgXcQ"), R.string.youtube_need_token)
    }
}
