/*
 * Drives the home screen's dish list and search filter, and the settings round trip that brings
 * home back in Urdu with the midnight theme. It also drives the scan flow into the recipe form,
 * with and without an AI token. scan chains the screens by hand: home starts the camera, the
 * camera's result goes back to home, and home's next launch is the form intent. clear removes both
 * system properties so server and scene settings don't reach later tests.
 */
package com.dalnetra.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun clear() {
        System.clearProperty("recipebook.replicate.base")
        System.clearProperty("recipebook.camera.scene")
    }

    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun rows(a: Activity) = a.findViewById<LinearLayout>(R.id.listDishes)
        .let { l -> (0 until l.childCount).map { (l.getChildAt(it) as TextView).text.toString() } }

    /** Home's scan action through the camera screen; returns the form intent it starts. */
    private fun scan(a: MainActivity): Intent {
        click(a, R.id.btnScan)
        val camIntent = shadowOf(a).nextStartedActivity
        assertEquals(CameraActivity::class.java.name, camIntent.component!!.className)
        // The grant comes before the camera is built, so setup does not stop at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val cam = Robolectric.buildActivity(CameraActivity::class.java, camIntent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        click(cam, R.id.btnShutter)
        val result = awaitUi { shadowOf(cam).resultIntent }
        // The camera's own result code and intent are delivered to home against the intent home
        // started.
        shadowOf(a).receiveResult(camIntent, shadowOf(cam).resultCode, result)
        // Home opens the form only after handling the photo, so that launch is awaited.
        return awaitUi { shadowOf(a).nextStartedActivity }
    }

    /**
     * r2 has the later createdAt, so it lists first. A row is the title with the cuisine on a
     * second line. "lentil" matches through an ingredient name, and tapping a row passes its id.
     */
    @Test fun listsFiltersAndOpensDishes() {
        Store.save(app.filesDir, listOf(
            Recipe("r1", title = "Masoor Dal", cuisine = "Desi", createdAt = 1,
                ingredients = listOf(Ingredient("1 cup", "red lentils"))),
            Recipe("r2", title = "Chicken Karahi", createdAt = 2)))
        val a = home()
        assertEquals(listOf("Chicken Karahi", "Masoor Dal\nDesi"), rows(a))
        a.findViewById<EditText>(R.id.etSearch).setText("lentil")
        assertEquals(listOf("Masoor Dal\nDesi"), rows(a))
        a.findViewById<LinearLayout>(R.id.listDishes).getChildAt(0).performClick()
        assertEquals("r1", shadowOf(a).nextStartedActivity.getStringExtra(EditRecipeActivity.EXTRA_RECIPE_ID))
    }

    /**
     * Settings trim the token and store Urdu and midnight. Resuming home brings it back
     * right-to-left with the Midnight theme style, the guest profile text and the Urdu search
     * hint. The row comes from the Urdu version, with servings added after the cuisine.
     */
    @Test fun settingsReopenHomeInUrduMidnight() {
        Store.save(app.filesDir, listOf(Recipe("r1", title = "Masoor Dal", cuisine = "Desi", servings = "6")
            .withUrduVersion(RecipeDraft(title = "مسور دال", cuisine = "دیسی", servings = "6"))))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = home.get()
        click(a, R.id.btnSettings)
        val s = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        s.findViewById<EditText>(R.id.etToken).setText(" r8_test ")
        s.findViewById<Spinner>(R.id.spLang).setSelection(I18n.LANGS.indexOf("ur"))
        s.findViewById<Spinner>(R.id.spTheme).setSelection(Themes.LIST.indexOfFirst { it.id == "midnight" })
        click(s, R.id.btnSave)
        assertTrue(s.isFinishing)
        assertEquals("r8_test", Prefs.token(app))

        home.pause().resume() // back on home: it is created again in the new look
        shadowOf(Looper.getMainLooper()).idle()
        val b = home.get()
        assertEquals(View.LAYOUT_DIRECTION_RTL, b.resources.configuration.layoutDirection)
        // getThemeResId is called through reflection because it is not part of the public SDK.
        val themeRes = ContextThemeWrapper::class.java.getMethod("getThemeResId").invoke(b) as Int
        assertEquals(b.resources.getIdentifier("Theme.RecipeBook.Midnight", "style", b.packageName), themeRes)
        assertTrue(text(b, R.id.btnChip).endsWith(I18n.str("ur", "profile_guest")))
        assertEquals("ڈشیں تلاش کریں", b.findViewById<EditText>(R.id.etSearch).hint.toString())
        assertEquals(listOf("مسور دال\nدیسی  •  افراد: 6"), rows(b))
    }

    @Test fun scannedPageFillsTheFormAndIsKept() {
        val server = ReplicateStandIn("r8_scan").start()
        try {
            System.setProperty("recipebook.replicate.base", server.baseUrl)
            Prefs.setToken(app, "r8_scan")
            // The form values checked below all come from this page text.
            val page = "Masoor Dal\n1 cup red lentils\n2 cups water\nBoil the lentils until soft."
            val scene = File(app.cacheDir, "scene.jpg")
            jpegWithComment(scene, page)
            System.setProperty("recipebook.camera.scene", scene.path)

            val e = Robolectric.buildActivity(EditRecipeActivity::class.java, scan(home())).setup().get()
            assertEquals("Masoor Dal", text(e, R.id.etTitle))
            // Each ingredient appears in the form as quantity, a dash and name, one per line.
            assertEquals("1 cup — red lentils\n2 cups — water", text(e, R.id.etIngredients))
            assertEquals("Boil the lentils until soft.", text(e, R.id.etSteps))
            click(e, R.id.btnSave)
            val r = Store.load(app.filesDir).single()
            assertTrue(File(app.filesDir, r.pagePhotoRel!!).readBytes().contentEquals(scene.readBytes()))
            assertEquals(page, r.pageText)
        } finally {
            server.stop()
        }
    }

    /**
     * No token and no scene property are set, yet the camera still gives a non-empty photo. Home
     * shows the no-token scan message and opens the form without a draft, with the page path set
     * so the page button shows.
     */
    @Test fun scanWithoutTokenKeepsThePhotoForTyping() {
        val a = home()
        val form = scan(a)
        assertEquals(I18n.str("en", "ai_no_token_scan"), text(a, R.id.tvStatus))
        assertNull(form.getStringExtra(EditRecipeActivity.EXTRA_DRAFT_JSON))
        val e = Robolectric.buildActivity(EditRecipeActivity::class.java, form).setup().get()
        assertEquals(View.VISIBLE, e.findViewById<View>(R.id.btnPage).visibility)
        assertTrue(File(form.getStringExtra(EditRecipeActivity.EXTRA_PAGE_PATH)!!).length() > 0)
    }
}
