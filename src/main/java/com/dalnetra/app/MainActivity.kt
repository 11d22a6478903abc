/*
 * Lists the stored dishes filtered by the search text, and each row opens the form for that
 * recipe's id. The screen also runs the scan action, which goes from the camera to the form.
 * onResume reloads recipes from disk and redraws, so edits made in the form show on return. Before
 * that, it recreates the screen when the language or theme recorded at creation no longer matches
 * the settings. Typing in the search field redraws from the in-memory list without reloading. A
 * scan runs on a background thread, then starts the form on the UI thread with the page path and,
 * on success, the draft as JSON.
 */
package com.dalnetra.app

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File

/**
 * Home: the book's dishes with a search field, the account chip, ⚙ Settings and the scan action
 * (camera → RecipeAi.scanPage → the form, with the page photo).
 */
class MainActivity : BaseActivity() {

    private lateinit var etSearch: EditText
    private lateinit var listDishes: LinearLayout
    private lateinit var tvStatus: TextView
    /**
     * Filled only in onResume; showList filters this in-memory copy.
     */
    private var recipes: List<Recipe> = emptyList()

    /** Language and theme this screen was created in; a change in Settings recreates it. */
    private var createdWith = ""

    /**
     * The camera's file path is used only when the result is OK and the path extra is present.
     */
    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val path = res.data?.getStringExtra(CameraActivity.EXTRA_PATH)
        if (res.resultCode == RESULT_OK && path != null) scan(path)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        NavChrome.attach(this, "home")
        // Recorded before anything else, so that onResume has something to compare against.
        createdWith = lookKey()
        etSearch = findViewById(R.id.etSearch)
        listDishes = findViewById(R.id.listDishes)
        tvStatus = findViewById(R.id.tvStatus)
        // The icon style is read once at creation; lookKey covers only language and theme.
        val style = Prefs.iconStyle(this)

        findViewById<Button>(R.id.btnChip).setOnClickListener {
            startActivity(Intent(this, AccountActivity::class.java))
        }
        findViewById<Button>(R.id.btnSettings).apply {
            text = Icons.glyph("settings", style)
            setOnClickListener { startActivity(Intent(this@MainActivity, SettingsActivity::class.java)) }
        }
        findViewById<Button>(R.id.btnScan).apply {
            text = Icons.glyph("scan", style) + "  " + getString(R.string.home_scan)
            setOnClickListener { cameraLauncher.launch(Intent(this@MainActivity, CameraActivity::class.java)) }
        }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit rebuilds the whole list from `recipes`.
            override fun afterTextChanged(s: Editable?) = showList()
        })
    }

    override fun onResume() {
        super.onResume()
        // Returns right after recreate, so the outdated screen does not go on to reload and
        // redraw.
        if (lookKey() != createdWith) { recreate(); return }
        val lang = Prefs.appLang(this)
        val user = AuthService.currentUser()
        // The chip is rebuilt on each resume from the current user, so a sign-in change shows on
        // return.
        findViewById<Button>(R.id.btnChip).text =
            ProfileChip.initial(user, lang) + "  " + ProfileChip.label(user, lang)
        recipes = Store.load(filesDir)
        showList()
    }

    /**
     * For example, language ur and theme id t give "ur|t".
     */
    private fun lookKey() = Prefs.appLang(this) + "|" + Prefs.themeId(this)

    private fun showList() {
        // Rows are rebuilt from scratch on each call.
        listDishes.removeAllViews()
        val lang = Prefs.appLang(this)
        for (r in RecipeText.filter(recipes, etSearch.text.toString())) {
            // Each row shows the text in the reading language RecipeText picks for the app
            // language; the meta line goes under the title only when it is non-empty.
            val view = RecipeText.viewOf(r, RecipeText.preferredViewLang(r, lang))
            val meta = RecipeText.metaLine(view, lang)
            listDishes.addView(TextView(this).apply {
                text = if (meta.isEmpty()) view.title else view.title + "\n" + meta
                textSize = 17f
                setPadding(32, 24, 32, 24)
                setOnClickListener {
                    // A row passes only the id; the form looks the recipe up again in the stored
                    // book.
                    startActivity(Intent(this@MainActivity, EditRecipeActivity::class.java)
                        .putExtra(EditRecipeActivity.EXTRA_RECIPE_ID, r.id))
                }
            })
        }
    }

    /** Reads the page off the main thread; on failure the photo still goes to the form. */
    private fun scan(path: String) {
        tvStatus.visibility = View.VISIBLE
        tvStatus.text = getString(R.string.home_scanning)
        // Token and language are read on the UI thread before the worker starts.
        val token = Prefs.token(this)
        val lang = Prefs.appLang(this)
        Thread {
            val result = RecipeAi(token, lang).scanPage(File(path))
            // Views are touched only back on the main thread; on failure the status text stays
            // visible and shows the error message.
            runOnUiThread {
                val form = Intent(this, EditRecipeActivity::class.java)
                    .putExtra(EditRecipeActivity.EXTRA_PAGE_PATH, path)
                when (result) {
                    is RecipeAi.Result.Ok -> {
                        tvStatus.visibility = View.GONE
                        form.putExtra(EditRecipeActivity.EXTRA_DRAFT_JSON,
                            MiniJson.write(RecipeAiPrompts.draftToMap(result.value)))
                    }
                    is RecipeAi.Result.Err -> tvStatus.text = result.message
                }
                // The form opens in both cases, with the page path always set.
                startActivity(form)
            }
        }.start()
    }
}
