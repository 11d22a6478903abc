/*
 * Turns a YouTube link into a recipe draft. The link comes from a share intent, from the clipboard
 * hint or from typing, and fetch() pulls out the video id. A worker thread then downloads the
 * watch page and caption text, and structure() sends title, captions and description to RecipeAi
 * on a second worker thread. Each worker hands its result back through runOnUiThread, and setBusy
 * keeps the fetch button disabled while work runs. A successful draft goes to EditRecipeActivity
 * as JSON, while handledShare and clipVideoId carry state between the share, clipboard and fetch
 * paths.
 */
package com.dalnetra.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * YouTube-видео → черновик рецепта. Субтитры, название и описание видео
 * раскладываются RecipeAi на ингредиенты и шаги, после чего черновик уходит
 * в экран редактирования.
 *
 * Ссылку на видео можно передать двумя путями:
 *  • через «Поделиться» — текст приходит в intent'е ACTION_SEND;
 *  • скопировать ссылку и вставить вручную или из подсказки буфера обмена.
 */
class YouTubeImportActivity : BaseActivity() {

    private lateinit var etLink: EditText
    private lateinit var etDish: EditText
    private lateinit var tvStatus: TextView
    private lateinit var progress: ProgressBar
    private lateinit var btnFetch: Button
    private lateinit var boxClip: LinearLayout
    /**
     * Video id offered by the clipboard hint. It is null whenever the hint is hidden, and
     * importClipboardLink does nothing while it is null.
     */
    private var clipVideoId: String? = null

    /**
     * Set once a share has been turned into a fetch, so later calls with the same intent are
     * ignored. onNewIntent clears it before handling a fresh share.
     */
    private var handledShare = false

    private val speechLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == RESULT_OK) {
            // Only a successful dictation with a best result replaces the dish text. A cancel or
            // an empty result leaves the field as it was.
            SpeechDictation.bestResult(res.data)?.let { etDish.setText(it.trim()) }
        }
    }

    /**
     * One client serves every request from this screen. It allows 15 s to connect and 30 s per
     * read, which covers larger caption bodies.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube)
        fixBackArrow()
        NavChrome.attach(this, null)

        etLink = findViewById(R.id.etLink)
        etDish = findViewById(R.id.etDish)
        tvStatus = findViewById(R.id.tvStatus)
        progress = findViewById(R.id.progress)
        btnFetch = findViewById(R.id.btnFetch)
        boxClip = findViewById(R.id.boxClip)

        btnFetch.text = Icons.glyph("youtube", Prefs.iconStyle(this)) + "  " + getString(R.string.youtube_btn)
        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
        btnFetch.setOnClickListener { fetch() }
        findViewById<Button>(R.id.btnMic).apply {
            text = Icons.glyph("speak", Prefs.iconStyle(this@YouTubeImportActivity))
            setOnClickListener { startDishDictation() }
        }
        findViewById<Button>(R.id.btnOpenYoutube).setOnClickListener { openYouTubeSearch() }
        findViewById<Button>(R.id.btnClipImport).setOnClickListener { importClipboardLink() }

        // Если экран открыли через «Поделиться» — ссылка уже в intent'е, жать не придётся.
        // A screen recreated after rotation has already handled it.
        if (savedInstanceState == null) handleSharedIntent(intent)
    }

    /** При возврате на экран проверяем, нет ли в буфере ссылки на видео. */
    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so copying a link in another app and switching back
        // is enough for the hint to appear.
        checkClipboard()
    }

    /** Диктовка названия блюда для поиска. */
    private fun startDishDictation() {
        val intent = SpeechDictation.intent(Prefs.speechLang(this))
        // When no app can handle the speech intent, a toast is shown instead of launching. The try
        // below still catches a launch that fails anyway.
        if (intent.resolveActivity(packageManager) == null) {
            Toast.makeText(this, getString(R.string.edit_voice_unavailable), Toast.LENGTH_LONG).show()
            return
        }
        try {
            speechLauncher.launch(intent)
        } catch (e: Throwable) {
            Toast.makeText(this, getString(R.string.edit_voice_failed), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Открывает поиск YouTube по названию блюда во внешнем приложении.
     */
    private fun openYouTubeSearch() {
        val q = etDish.text.toString().trim()
        if (q.isEmpty()) {
            showStatus(getString(R.string.youtube_need_dish))
            etDish.requestFocus()
            return
        }
        // runCatching swallows the error when no app can open the search URL, so the tap then has
        // no visible effect.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(YouTube.searchUrl(q)))) }
    }

    /** Подсказка из буфера: копируешь ссылку на видео → одна кнопка — дальше. */
    private fun checkClipboard() {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        // Only the first clip item is read, as text. Any exception while reading becomes null
        // text, which clipboardVideoId then receives.
        val text = try {
            cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()
        } catch (e: Exception) {
            null
        }
        val videoId = YouTube.clipboardVideoId(text)
        // То же видео, что уже лежит в поле ввода, не предлагаем.
        if (videoId == null || videoId == YouTube.extractVideoId(etLink.text.toString())) {
            clipVideoId = null
            boxClip.visibility = View.GONE
            return
        }
        clipVideoId = videoId
        findViewById<TextView>(R.id.tvClipText).text = getString(R.string.youtube_clip_found)
        boxClip.visibility = View.VISIBLE
    }

    private fun importClipboardLink() {
        val videoId = clipVideoId ?: return
        boxClip.visibility = View.GONE
        clipVideoId = null
        // The id is turned back into a full watch URL, so fetch() parses it with the same
        // extractVideoId path as a typed link.
        etLink.setText(YouTube.watchUrl(videoId))
        fetch()
    }

    // ── Будим себя через «Поделиться» ─────────────────────────────────────────

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the activity's intent the new share. Resetting handledShare lets this
        // share run even if an earlier one on the same instance was already handled.
        setIntent(intent)
        handledShare = false
        handleSharedIntent(intent)
    }

    private fun handleSharedIntent(intent: Intent?) {
        if (intent == null || handledShare) return
        if (intent.action != Intent.ACTION_SEND) return
        // Only text shares are accepted. EXTRA_TEXT is preferred, with EXTRA_SUBJECT as fallback,
        // and missing or blank text returns without setting handledShare.
        if (intent.type?.startsWith("text/") != true) return
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
            ?: intent.getStringExtra(Intent.EXTRA_SUBJECT)
            ?: return
        if (text.isBlank()) return
        // Marked before fetch(), so a share whose text holds no valid link still counts as
        // handled.
        handledShare = true
        etLink.setText(text)
        fetch()
    }

    // ── UI ────────────────────────────────────────────────────────────────────

    private fun showStatus(text: String) {
        tvStatus.visibility = View.VISIBLE
        tvStatus.text = text
    }

    private fun setBusy(busy: Boolean) {
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        btnFetch.isEnabled = !busy
    }

    // ── Сеть (фоновый поток) ──────────────────────────────────────────────────

    /** Тело ответа или null при неуспешном ответе или сетевой ошибке — без исключений наружу. */
    private fun get(url: String): String? = try {
        // execute() blocks, so get() must run on a worker thread, as it does in fetch(). Every
        // request carries a mobile browser User-Agent header.
        val response = http.newCall(
            Request.Builder()
                .url(url)
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36"
                )
                .build()
        ).execute()
        // Only a successful response has its body read. The body is closed in every case, and an
        // error while closing is ignored.
        try {
            if (response.isSuccessful) response.body?.string() else null
        } finally {
            runCatching { response.body?.close() }
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Сообщает об ошибке загрузки в строке статуса на UI-потоке.
     */
    private fun fetchFailed() = runOnUiThread {
        setBusy(false)
        showStatus(getString(R.string.youtube_failed))
    }

    private fun fetch() {
        // An invalid link returns before setBusy, so the button stays enabled and only the status
        // changes.
        val videoId = YouTube.extractVideoId(etLink.text.toString())
        if (videoId == null) {
            showStatus(getString(R.string.youtube_bad_link))
            return
        }
        // Token and language are read on the UI thread before the worker starts, and the worker
        // uses these captured values.
        val token = Prefs.token(this)
        val appLang = Prefs.appLang(this)

        setBusy(true)
        showStatus(getString(R.string.youtube_fetching))

        Thread {
            try {
                // If the watch page fails, title and description stay empty and the first caption
                // path is skipped. In that path, a null at any step (no tracks, no pick, failed
                // download) leaves text as "". Only blank text triggers the second lookup through
                // the separate track list.
                val watchHtml = get(YouTube.watchPageUrl(videoId))
                // Без страницы видео название и описание остаются пустыми.
                val watch = watchHtml?.let { YouTube.parseWatchPage(it) } ?: YouTube.WatchInfo("", "")

                // Сначала — дорожки субтитров, перечисленные на странице видео.
                var text = watchHtml
                    ?.let { YouTube.pickTrack(YouTube.parseCaptionTracks(it)) }
                    ?.let { get(YouTube.captionFetchUrl(videoId, it)) }
                    ?.let { YouTube.captionsText(it) }
                    .orEmpty()

                // Не вышло — пробуем отдельный список дорожек.
                if (text.isBlank()) {
                    get(YouTube.trackListUrl(videoId))
                        ?.let { YouTube.pickTrack(YouTube.parseTrackList(it)) }
                        ?.let { get(YouTube.captionUrl(videoId, it)) }
                        ?.let { text = YouTube.captionsText(it) }
                }

                // Название и описание идут в источник вместе с текстом субтитров.
                val source = YouTube.structureSource(watch.title, text, watch.description)
                // The token is checked only after the network work, so a missing token is reported
                // once captions have been fetched. A null source means there was nothing to
                // structure.
                runOnUiThread {
                    if (source == null) {
                        // Текста для разбора нет.
                        setBusy(false)
                        showStatus(getString(R.string.youtube_no_text))
                    } else if (token.isBlank()) {
                        // Без токена разбор невозможен.
                        setBusy(false)
                        showStatus(getString(R.string.youtube_need_token))
                    } else {
                        // Called on the UI thread, so structure()'s status update is safe. Busy
                        // stays on while its own worker runs.
                        structure(source, videoId, appLang, token)
                    }
                }
            } catch (e: Throwable) {
                // Any Throwable, including parsing errors, ends in the failure status instead of
                // killing the thread silently.
                fetchFailed()
            }
        }.start()
    }

    private fun structure(source: String, videoId: String, appLang: String, token: String) {
        showStatus(getString(R.string.youtube_writing))
        Thread {
            try {
                val ai = RecipeAi(token, appLang)
                // Example: the first answer has ingredients but zero steps, so a second request is
                // made. ScanPages.preferSteps picks the merged draft, and the first draft is kept
                // if it returns null. An Err from the second call is ignored, and an Err from the
                // first passes straight through.
                var first: RecipeAi.Result<RecipeDraft> = ai.structureVideoText(source)
                // Шагов нет, но черновик не пуст — запрашиваем ещё раз и берём вариант с шагами.
                if (first is RecipeAi.Result.Ok && first.value.steps.isEmpty() && !first.value.isEmpty) {
                    val split = ai.structureVideoText(source)
                    if (split is RecipeAi.Result.Ok) {
                        val pooled = ScanPages.preferSteps(first.value, split.value)
                        first = RecipeAi.Result.Ok(pooled ?: first.value)
                    }
                }
                // Copied into a val so the UI lambda can smart-cast it in the when below.
                val result = first
                runOnUiThread {
                    setBusy(false)
                    // Busy is cleared before both branches. An Err shows its message text as the
                    // status as is.
                    when (result) {
                        is RecipeAi.Result.Ok -> {
                            tvStatus.visibility = View.GONE
                            // Шагов так и не нашлось — предупреждаем.
                            if (result.value.steps.isEmpty() && !result.value.isEmpty)
                                Toast.makeText(this, getString(R.string.youtube_no_steps), Toast.LENGTH_LONG).show()
                            // The draft travels as a JSON string extra built from draftToMap. The
                            // YouTube URL is rebuilt from the id, not taken from the raw text the
                            // user entered.
                            startActivity(
                                Intent(this, EditRecipeActivity::class.java)
                                    .putExtra(EditRecipeActivity.EXTRA_DRAFT_JSON, MiniJson.write(RecipeAiPrompts.draftToMap(result.value)))
                                    .putExtra(EditRecipeActivity.EXTRA_SOURCE, "youtube")
                                    .putExtra(EditRecipeActivity.EXTRA_YOUTUBE_URL, YouTube.watchUrl(videoId))
                            )
                        }
                        is RecipeAi.Result.Err -> showStatus(result.message)
                    }
                }
            } catch (e: Throwable) { fetchFailed() }
        }.start()
    }
}
