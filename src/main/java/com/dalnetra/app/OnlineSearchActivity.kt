/*
 * Turns a typed or dictated dish name into a recipe draft. search() checks the trimmed name and
 * runs RecipeAi.searchOnline on a background thread. Back on the UI thread, it either opens
 * EditRecipeActivity with the draft serialized to JSON and tagged "online", or shows the error
 * message. The speech callback and search() both read the view fields, so onCreate must bind those
 * fields before either can run.
 */
package com.dalnetra.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts

/**
 * Online search by recipe name: RecipeAi.searchOnline writes the recipe draft,
 * which then opens in EditRecipeActivity for review before saving.
 */
class OnlineSearchActivity : BaseActivity() {

    /**
     * Set in onCreate; the speech callback writes the dictated name here and search() reads it
     * back.
     */
    private lateinit var etDish: EditText
    private lateinit var tvStatus: TextView
    private lateinit var progress: ProgressBar
    private lateinit var btnSearch: Button

    // Best speech result → the recipe-name field.
    private val speechLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        // A cancelled recognizer or a null best result leaves the field as it was.
        val best = SpeechDictation.bestResult(result.data) ?: return@registerForActivityResult
        etDish.setText(best)
        // Moves the cursor to the end so the user can keep typing after the dictated text.
        etDish.setSelection(etDish.text.length)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online)
        fixBackArrow()
        NavChrome.attach(this, "online")

        etDish = findViewById(R.id.etDish)
        tvStatus = findViewById(R.id.tvStatus)
        progress = findViewById(R.id.progress)
        btnSearch = findViewById(R.id.btnSearch)
        val style = Prefs.iconStyle(this)
        btnSearch.text = Icons.glyph("online", style) + "  " + getString(R.string.online_search_btn)

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnMicDish).setOnClickListener { startDishDictation() }
        btnSearch.setOnClickListener { search() }
    }

    private fun startDishDictation() {
        val intent = SpeechDictation.intent(Prefs.speechLang(this))
        // When no installed app handles the recognizer intent, a toast says so and nothing is
        // launched.
        if (intent.resolveActivity(packageManager) == null) {
            Toast.makeText(this, R.string.edit_voice_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        // Any failure while launching becomes a toast instead of ending the activity.
        try {
            speechLauncher.launch(intent)
        } catch (_: Throwable) {
            Toast.makeText(this, R.string.edit_voice_failed, Toast.LENGTH_LONG).show()
        }
    }

    private fun showStatus(text: String) {
        tvStatus.visibility = View.VISIBLE
        tvStatus.text = text
    }

    /**
     * The button stays disabled while busy, so repeated taps cannot start overlapping searches.
     */
    private fun setBusy(busy: Boolean) {
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        btnSearch.isEnabled = !busy
    }

    private fun search() {
        // Whitespace-only input counts as empty: "   " trims to "", which only shows the need-name
        // status.
        val dish = etDish.text.toString().trim()
        if (dish.isEmpty()) {
            showStatus(getString(R.string.online_need_name))
            return
        }

        // Network call off the main thread; the result is handled on the UI thread.
        val token = Prefs.token(this)
        val lang = Prefs.appLang(this)
        // Busy state is set before the thread starts, so the button is disabled right away.
        setBusy(true)
        showStatus(getString(R.string.online_searching))
        Thread {
            val result = RecipeAi(token, lang).searchOnline(dish)
            // View updates must happen on the UI thread, so both outcomes are handled here, and
            // setBusy(false) runs first so the button comes back either way.
            runOnUiThread {
                setBusy(false)
                when (result) {
                    is RecipeAi.Result.Ok -> {
                        // On success the status is hidden, and the draft map is written to a JSON
                        // string because the intent extra carries it as text.
                        tvStatus.visibility = View.GONE
                        val intent = Intent(this, EditRecipeActivity::class.java)
                        intent.putExtra(
                            EditRecipeActivity.EXTRA_DRAFT_JSON,
                            MiniJson.write(RecipeAiPrompts.draftToMap(result.value))
                        )
                        intent.putExtra(EditRecipeActivity.EXTRA_SOURCE, "online")
                        startActivity(intent)
                    }
                    is RecipeAi.Result.Err -> showStatus(result.message)
                }
            }
        }.start()
    }
}
