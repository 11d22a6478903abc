/*
 * Shows an eight-field recipe form and writes the edited text back to the book on save. onCreate
 * fills the form from the stored recipe whose id matches the id extra, and otherwise from a draft
 * passed as JSON. The launch intent's extras decide which recipe is `existing`, what prefills the
 * fields, which source note is added and whether the page and video buttons show. On save they
 * also decide which audio, page photo and YouTube link are attached. The folder list is built once
 * in onCreate, and save reads the chosen folder by position from that same list. Dictation results
 * come back through a launcher registered when the activity is constructed.
 */
package com.dalnetra.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import java.io.IOException
import kotlin.random.Random

/**
 * The recipe form: a new dish from a draft (scan, voice note, online, YouTube) or an
 * existing one by id. Save puts it into the book; an existing dish can be deleted.
 */
class EditRecipeActivity : BaseActivity() {

    /**
     * Keys of the extras that other screens put on the launch intent; onCreate and save read them
     * back from `intent` each time they need them.
     */
    companion object {
        const val EXTRA_DRAFT_JSON = "draft_json"
        const val EXTRA_AUDIO_PATH = "audio_path"
        const val EXTRA_SOURCE = "source"
        const val EXTRA_YOUTUBE_URL = "youtube_url"
        const val EXTRA_RECIPE_ID = "recipe_id"
        const val EXTRA_PAGE_PATH = "page_path"
    }

    private lateinit var etTitle: EditText
    private lateinit var etCuisine: EditText
    private lateinit var etServings: EditText
    private lateinit var etPrep: EditText
    private lateinit var etCook: EditText
    private lateinit var etIngredients: EditText
    private lateinit var etSteps: EditText
    private lateinit var etNotes: EditText
    private lateinit var spFolder: Spinner
    /**
     * The spinner's items, kept so that a selected position can be mapped back to a folder name in
     * save.
     */
    private lateinit var folders: List<String>

    /** The dish being edited; null for a new one. */
    private var existing: Recipe? = null
    /**
     * Parsed once from EXTRA_DRAFT_JSON; besides prefilling the form, its fullText becomes the
     * page text when a page photo is saved.
     */
    private var draft: RecipeDraft? = null

    // The transcript goes to Steps while they are blank, else it is added to Notes.
    private val speechLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode != RESULT_OK) return@registerForActivityResult
        // A cancelled result, or one without a non-blank phrase, leaves both fields untouched; the
        // phrase is trimmed before use.
        val words = SpeechDictation.bestResult(res.data)?.trim() ?: return@registerForActivityResult
        when (DictationPlacement.fullTranscriptTarget(etSteps.text.isBlank())) {
            DictationPlacement.Field.STEPS -> etSteps.setText(words)
            // Existing notes are trimmed and the phrase goes on a new line, so notes "  salt "
            // plus "add ginger" become "salt\nadd ginger".
            DictationPlacement.Field.NOTES -> etNotes.setText(
                etNotes.text.toString().trim().let { if (it.isEmpty()) words else "$it\n$words" })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        fixBackArrow()
        NavChrome.attach(this, null)
        etTitle = findViewById(R.id.etTitle)
        etCuisine = findViewById(R.id.etCuisine)
        etServings = findViewById(R.id.etServings)
        etPrep = findViewById(R.id.etPrep)
        etCook = findViewById(R.id.etCook)
        etIngredients = findViewById(R.id.etIngredients)
        etSteps = findViewById(R.id.etSteps)
        etNotes = findViewById(R.id.etNotes)
        spFolder = findViewById(R.id.spFolder)

        // Custom folders are loaded once and reused below to normalize the category against the
        // same list.
        val custom = Store.loadFolders(filesDir)
        folders = Categories.allFolders(custom)
        spFolder.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, folders)
        // An id with no matching recipe leaves `existing` null, so the form behaves as a new dish
        // and hides the delete button.
        existing = intent.getStringExtra(EXTRA_RECIPE_ID)?.let { id -> Store.load(filesDir).firstOrNull { it.id == id } }
        // JSON that is not an object becomes an empty map through MiniJson.obj before draftFromMap
        // sees it.
        draft = intent.getStringExtra(EXTRA_DRAFT_JSON)
            ?.let { RecipeAiPrompts.draftFromMap(MiniJson.obj(MiniJson.parse(it))) }

        val r = existing
        val d = draft
        // A stored recipe wins over a draft when both extras are present; with neither, the fields
        // are not set here.
        if (r != null) {
            fill(r.title, r.cuisine, r.servings, r.prepTime, r.cookTime,
                RecipeText.ingredientsToText(r.ingredients), RecipeText.stepsToText(r.steps), r.notes)
        } else if (d != null) {
            fill(d.title, d.cuisine, d.servings, d.prepTime, d.cookTime,
                RecipeText.ingredientsToText(d.ingredients), RecipeText.stepsToText(d.steps), d.notes)
        }
        // Runs after the fill, so the source note is added to the notes just loaded; any other
        // source value adds nothing.
        when (intent.getStringExtra(EXTRA_SOURCE)) {
            "online" -> etNotes.setText(RecipeText.withSourceNote(etNotes.text.toString(), RecipeText.NOTE_FROM_ONLINE))
            "youtube" -> etNotes.setText(RecipeText.withSourceNote(etNotes.text.toString(), RecipeText.NOTE_FROM_YOUTUBE))
        }
        // The category comes from the stored recipe, else the draft, else null, and is normalized
        // against the custom folders before being looked up in `folders`.
        spFolder.setSelection(folders.indexOf(Categories.normalize(r?.category ?: d?.category, custom)))

        val style = Prefs.iconStyle(this)
        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnMic).apply {
            text = Icons.glyph("speak", style)
            setOnClickListener { startDictation() }
        }
        findViewById<Button>(R.id.btnSave).apply {
            text = Icons.glyph("save", style) + "  " + getString(R.string.edit_save)
            setOnClickListener { save() }
        }
        findViewById<Button>(R.id.btnDelete).apply {
            text = Icons.glyph("delete", style) + "  " + getString(R.string.edit_delete)
            // Delete is offered only for a stored recipe, which matches delete() returning early
            // without one.
            visibility = if (r != null) View.VISIBLE else View.GONE
            setOnClickListener { delete() }
        }
        // A stored recipe's page file takes priority over a page path passed in by the scan; with
        // neither, the button is hidden, which is what keeps the !! in its click handler from
        // being reached with null.
        val page = r?.let { Store.pageFile(filesDir, it) } ?: intent.getStringExtra(EXTRA_PAGE_PATH)?.let { File(it) }
        findViewById<Button>(R.id.btnPage).apply {
            text = Icons.glyph("photo", style) + "  " + getString(R.string.edit_page)
            visibility = if (page != null) View.VISIBLE else View.GONE
            setOnClickListener {
                // The caption is the title as currently typed, not the saved one.
                startActivity(Intent(this@EditRecipeActivity, PhotoViewActivity::class.java)
                    .putExtra(PhotoViewActivity.EXTRA_PATH, page!!.absolutePath)
                    .putExtra(PhotoViewActivity.EXTRA_CAPTION, etTitle.text.toString().trim()))
            }
        }
        // The button shows only when Store.videoFile gives a file for a stored recipe; a new dish
        // never gets one.
        val video = r?.let { Store.videoFile(filesDir, it) }
        findViewById<Button>(R.id.btnVideo).apply {
            text = Icons.glyph("video", style) + "  " + getString(R.string.edit_video)
            visibility = if (video != null) View.VISIBLE else View.GONE
            setOnClickListener {
                startActivity(Intent(this@EditRecipeActivity, VideoActivity::class.java)
                    .putExtra(VideoActivity.EXTRA_PATH, video!!.absolutePath))
            }
        }
    }

    /**
     * Texts map by position onto the eight fields in this order: title, cuisine, servings, prep,
     * cook, ingredients, steps, notes. Passing fewer than eight would throw on texts[i].
     */
    private fun fill(vararg texts: String) {
        listOf(etTitle, etCuisine, etServings, etPrep, etCook, etIngredients, etSteps, etNotes)
            .forEachIndexed { i, et -> et.setText(texts[i]) }
    }

    private fun startDictation() {
        // The recognizer uses the speech-language setting, not the app language.
        val intent = SpeechDictation.intent(Prefs.speechLang(this))
        // The handler check gives a specific message when no recognizer is installed; the catch
        // covers a launch that still fails.
        if (intent.resolveActivity(packageManager) == null) {
            Toast.makeText(this, R.string.edit_voice_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        try {
            speechLauncher.launch(intent)
        } catch (_: Throwable) {
            Toast.makeText(this, R.string.edit_voice_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Builds the recipe from the fields, attaches files passed at launch and writes the whole
     * book; the screen closes only when the write succeeds.
     */
    private fun save() {
        val title = etTitle.text.toString().trim()
        val ingredients = RecipeText.textToIngredients(etIngredients.text.toString())
        val steps = RecipeText.textToSteps(etSteps.text.toString())
        // A form counts as empty only when title, parsed ingredients and parsed steps are all
        // empty; cuisine, times or notes alone are not enough to save.
        if (title.isEmpty() && ingredients.isEmpty() && steps.isEmpty()) {
            Toast.makeText(this, R.string.edit_empty, Toast.LENGTH_LONG).show()
            return
        }
        val now = System.currentTimeMillis()
        val old = existing
        // A new recipe gets an id built from the current time and a random int, plus createdAt; an
        // existing one keeps its id and createdAt through copy while every form field is
        // overwritten.
        var r = (old ?: Recipe(id = Store.newId(now, Random.nextInt()), createdAt = now)).copy(
            title = title,
            cuisine = etCuisine.text.toString().trim(),
            servings = etServings.text.toString().trim(),
            prepTime = etPrep.text.toString().trim(),
            cookTime = etCook.text.toString().trim(),
            ingredients = ingredients,
            steps = steps,
            notes = etNotes.text.toString().trim(),
            category = folders[spFolder.selectedItemPosition],
        )
        // updatedAt is stamped only on edits of a stored recipe.
        if (old != null) {
            r = r.copy(updatedAt = now)
            // Language versions made from the old English text no longer match it.
            if (RecipeText.englishTextChanged(old, r)) r = r.withAllVersionsCleared()
        }
        // The audio copy is named after the recipe id with the source file's extension, so id abc
        // and clip.m4a become audios/abc.m4a; overwrite lets a repeat save replace it.
        intent.getStringExtra(EXTRA_AUDIO_PATH)?.let { path ->
            val src = File(path)
            val name = "${r.id}.${src.extension}"
            src.copyTo(File(Store.audiosDir(filesDir), name), overwrite = true)
            r = r.copy(audioRel = "audios/$name")
        }
        // The page photo is always stored as <id>.jpg whatever its source name, and saved with the
        // draft's full text, or an empty string when there is no draft.
        intent.getStringExtra(EXTRA_PAGE_PATH)?.let { path ->
            val name = "${r.id}.jpg"
            File(path).copyTo(File(Store.pagesDir(filesDir), name), overwrite = true)
            r = r.copy(pagePhotoRel = "pages/$name", pageText = draft?.fullText.orEmpty())
        }
        // The link is stored as passed, with no check here.
        intent.getStringExtra(EXTRA_YOUTUBE_URL)?.let { r = r.copy(youtubeUrl = it) }
        try {
            // The book is read again at save time, r is merged in with Store.upsert, and the whole
            // list is written.
            Store.save(filesDir, Store.upsert(Store.load(filesDir), r))
        } catch (e: IOException) {
            // The book file can't be read, so Store keeps it and the form stays open.
            Toast.makeText(this, R.string.edit_book_unreadable, Toast.LENGTH_LONG).show()
            return
        }
        // Reached only after a successful write.
        finish()
    }

    private fun delete() {
        // Without a stored recipe there is nothing to delete. Otherwise the recipe is removed by
        // id from a freshly loaded book, the book is written back and the form closes.
        val r = existing ?: return
        Store.save(filesDir, Store.delete(Store.load(filesDir), r.id))
        finish()
    }
}
