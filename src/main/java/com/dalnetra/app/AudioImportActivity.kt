/*
 * Copies an audio file, shared in or picked with the system document picker, into the app cache. A
 * background thread then transcribes it with RecipeAi and structures the transcript into a draft.
 * The draft is written as JSON and passed to EditRecipeActivity along with the copied file's path.
 * Picking and sharing both run through copyAudio, showFile and process, and results return to the
 * UI through runOnUiThread. handledShare stops a share from being processed twice, and audioFile
 * keeps the latest copied file so openForm can attach it, even when the user skips transcription.
 */
package com.dalnetra.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File

/**
 * Imports an audio file, shared in from another app or picked here, transcribes
 * it, structures the transcript into a recipe draft and opens the edit form.
 */
class AudioImportActivity : BaseActivity() {

    private lateinit var tvFile: TextView
    private lateinit var tvStatus: TextView
    private lateinit var progress: ProgressBar
    private lateinit var btnPick: Button
    private lateinit var btnTypeMyself: Button

    /**
     * Set on each successful copy, and openForm attaches its path; it stays null if nothing was
     * copied, so manual entry then sends no audio.
     */
    private var audioFile: File? = null
    private var handledShare = false

    /**
     * Registered as a field initializer, before the activity starts; a cancelled pick delivers a
     * null Uri and changes nothing.
     */
    private val pickLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@registerForActivityResult
        val staged = copyAudio(uri)
        if (staged == null) {
            showStatus(getString(R.string.audio_unreadable))
            return@registerForActivityResult
        }
        audioFile = staged
        showFile(staged)
        process(staged)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio)
        fixBackArrow(); NavChrome.attach(this, null)
        tvFile = findViewById(R.id.tvFile)
        tvStatus = findViewById(R.id.tvStatus)
        progress = findViewById(R.id.progress)
        btnPick = findViewById(R.id.btnPick)
        btnTypeMyself = findViewById(R.id.btnTypeMyself)
        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }

        btnPick.text = Icons.glyph("audio", Prefs.iconStyle(this)) + "  " + getString(R.string.audio_pick)
        btnPick.setOnClickListener { pickLauncher.launch(arrayOf("audio/*")) }
        btnTypeMyself.setOnClickListener { openForm(null) }

        // A screen recreated after rotation has already handled the share.
        if (savedInstanceState == null) handleSharedIntent(intent)
    }

    /**
     * Covers an activity reused for a new share; once one share is handled, handledShare turns
     * later calls into no-ops.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleSharedIntent(intent)
    }

    /** Picks up audio shared in via ACTION_SEND or ACTION_SEND_MULTIPLE (first
     *  stream only); a share is handled once per activity. */
    private fun handleSharedIntent(intent: Intent?) {
        if (intent == null || handledShare) return
        val streamUri: Uri? = when (intent.action) {
            Intent.ACTION_SEND ->
                intent.getParcelableExtra(Intent.EXTRA_STREAM)
            Intent.ACTION_SEND_MULTIPLE ->
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.firstOrNull()
            else -> null
        }
        if (streamUri == null) return

        // The share is marked handled before copying, so a failed copy is not retried, and the
        // pick button comes back only on failure.
        handledShare = true
        btnPick.visibility = View.GONE
        val staged = copyAudio(streamUri)
        if (staged == null) {
            showStatus(getString(R.string.audio_share_unreadable))
            btnPick.visibility = View.VISIBLE
            return
        }
        audioFile = staged
        showFile(staged)
        process(staged)
    }

    /** Stream a Uri into the app cache; the extension is derived from the MIME
     *  type because the sharing app may hand over an opaque stream. */
    private fun copyAudio(uri: Uri): File? {
        // A failed or missing type lookup leaves mime null, which is passed on to extensionForMime
        // as is.
        val mime = runCatching { contentResolver.getType(uri) }.getOrNull()
        val ext = WhisperAi.extensionForMime(mime)
        return try {
            val staging = File(cacheDir, "staging").apply { mkdirs() }
            // Timestamped names keep successive imports apart in the staging folder.
            val out = File(staging, "voice_${System.currentTimeMillis()}.$ext")
            contentResolver.openInputStream(uri)?.use { input ->
                out.outputStream().use { input.copyTo(it) }
            } ?: return null
            if (out.length() == 0L) null else out
        } catch (_: Exception) {
            null
        }
    }

    private fun showFile(f: File) {
        tvFile.visibility = View.VISIBLE
        // Integer division rounds down, so a 500-byte file gives 0 KB; coerceAtLeast raises it to
        // 1.
        val kb = (f.length() / 1024).coerceAtLeast(1)
        tvFile.text = Icons.glyph("audio", Prefs.iconStyle(this)) + "  " +
            getString(R.string.audio_received, kb.toInt())
        btnTypeMyself.visibility = View.VISIBLE
    }

    private fun showStatus(text: String) {
        tvStatus.visibility = View.VISIBLE
        tvStatus.text = text
    }

    private fun setBusy(busy: Boolean) {
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        btnPick.isEnabled = !busy
    }

    /** Transcribe, then structure the transcript, on a background thread; the
     *  result opens the edit form, or an error is shown with the transcript. */
    private fun process(file: File) {
        // Without a saved token nothing runs, and the busy state is never entered.
        val token = Prefs.token(this)
        if (token.isBlank()) {
            showStatus(getString(R.string.audio_need_token))
            return
        }
        setBusy(true)
        showStatus(getString(R.string.audio_listening))

        Thread {
            val ai = RecipeAi(token, Prefs.appLang(this@AudioImportActivity))

            val transcript = ai.transcribe(file)
            if (transcript is RecipeAi.Result.Err) {
                runOnUiThread { setBusy(false); showStatus(transcript.message) }
                return@Thread
            }
            // Smart-casts transcript to Ok so its value can be read.
            if (transcript !is RecipeAi.Result.Ok) return@Thread
            val text = transcript.value.trim()

            runOnUiThread { showStatus(getString(R.string.audio_writing)) }
            // Runs on the worker thread; the status change above is only posted to the UI thread.
            val structured = ai.structureTranscript(text)

            when (structured) {
                is RecipeAi.Result.Ok -> runOnUiThread {
                    setBusy(false)
                    openForm(draftToJson(structured.value))
                }
                is RecipeAi.Result.Err -> runOnUiThread {
                    setBusy(false)
                    // On failure the raw transcript is shown under the error, so the user still
                    // sees what was heard.
                    showStatus(structured.message + "\n\n" +
                        getString(R.string.audio_heard) + "\n" + text)
                }
            }
        }.start()
    }

    /**
     * Flattens the draft to a map and writes it with MiniJson, giving the string the edit screen
     * receives as an extra.
     */
    private fun draftToJson(d: RecipeDraft): String =
        MiniJson.write(RecipeAiPrompts.draftToMap(d))

    private fun openForm(draftJson: String?) {
        val i = Intent(this, EditRecipeActivity::class.java)
        if (draftJson != null) i.putExtra(EditRecipeActivity.EXTRA_DRAFT_JSON, draftJson)
        audioFile?.let { i.putExtra(EditRecipeActivity.EXTRA_AUDIO_PATH, it.absolutePath) }
        startActivity(i)
    }
}
