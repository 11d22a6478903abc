/*
 * Drives OnlineSearchActivity under Robolectric against the ReplicateStandIn server that each test
 * instance starts. The server's base URL reaches the app through the recipebook.replicate.base
 * system property, which setUp sets together with the token. search types the dish, taps the
 * button and waits for the work to finish. Each test then reads either the next started activity
 * or the status text, and tearDown stops the server.
 */
package com.dalnetra.app

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ReplicateStandIn

@RunWith(RobolectricTestRunner::class)
class OnlineSearchActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for every test, so each test gets a freshly started server
     * built with the token tok.
     */
    private val server = ReplicateStandIn("tok").start()

    @Before fun setUp() {
        System.setProperty("recipebook.replicate.base", server.baseUrl)
        Prefs.setToken(app, "tok")
    }

    @After fun tearDown() = server.stop()

    /** Types [dish], taps search and waits for the search to end. */
    private fun search(dish: String): Activity {
        val a = Robolectric.buildActivity(OnlineSearchActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etDish).setText(dish)
        val btn = a.findViewById<Button>(R.id.btnSearch)
        btn.performClick()
        // takeIf turns a disabled button into null, so awaitUi keeps idling the main looper until
        // the button is enabled again, and fails after 30 seconds.
        awaitUi { btn.isEnabled.takeIf { it } }
        return a
    }

    private fun status(a: Activity) = a.findViewById<TextView>(R.id.tvStatus).text.toString()

    @Test fun dishNameOpensTheFormWithItsDraft() {
        val started = shadowOf(search("Chicken karahi")).nextStartedActivity
        assertEquals(EditRecipeActivity::class.java.name, started.component?.className)
        assertEquals("online", started.getStringExtra("source"))
        val draft = RecipeAiPrompts.parseDraft(started.getStringExtra("draft_json")!!)!!
        // Only the start of the title and non-empty lists are checked, so the test does not depend
        // on the exact draft the server returns.
        assertTrue(draft.title.startsWith("Chicken karahi"))
        assertTrue(draft.ingredients.isNotEmpty() && draft.steps.isNotEmpty())
    }

    @Test fun noNameAsksForOne() {
        val a = Robolectric.buildActivity(OnlineSearchActivity::class.java).setup().get()
        a.findViewById<Button>(R.id.btnSearch).performClick()
        assertEquals(a.getString(R.string.online_need_name), status(a))
    }

    @Test fun noTokenIsExplained() {
        Prefs.setToken(app, "")
        assertEquals(I18n.str("en", "ai_no_token_online"), status(search("Biryani")))
    }

    @Test fun stoppedServiceIsUnreachable() {
        server.stop()
        assertEquals(I18n.str("en", "ai_unreachable_online"), status(search("Biryani")))
    }

    @Test fun wrongTokenShowsTheServiceDetail() {
        Prefs.setToken(app, "wrong")
        // A token other than tok gets a 401 and the server's detail text, which fill the
        // template's {code} and {detail} placeholders.
        val expected = I18n.str("en", "ai_http_error").replace("{code}", "401")
            .replace("{detail}", "Invalid token. Check your Replicate API token.")
        assertEquals(expected, status(search("Biryani")))
    }
}
