/*
 * Sends recipe requests to Replicate over blocking OkHttp calls and turns each reply into a
 * RecipeDraft or plain text, reporting every failure as a value. Most features build an input map
 * of prompt, system instruction, token budget and temperature, and pass it to post(). post()
 * returns either the reply text or an error; the error is either an HTTP message or one of two
 * private sentinel strings. Each caller swaps those sentinels for its own localized text and then,
 * for drafts, parses the reply with RecipeAiPrompts.parseDraft. transcribe() works apart from
 * post(): it starts a Whisper prediction and polls its status URL on a longer-timeout client.
 * Because every call blocks, including a 5-second sleep per poll, callers must run these methods
 * off the UI thread.
 */
package com.dalnetra.app

import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the app's token-gated AI features. All inference runs on
 * Replicate with the user's own token.
 *
 *  • Scan Recipe  — Gemini 3 Flash reads a photographed cookbook page (English
 *                   or Urdu, printed or handwritten) and returns a structured draft.
 *  • Transcribe   — OpenAI Whisper returns a cooking voice note as text, which is
 *                   then structured into a draft.
 *
 * Failures come back as a [Result.Err] rather than an exception.
 */
class RecipeAi(private val token: String, private val lang: String = "en") {

    /**
     * Err is typed Result<Nothing>, and Result's parameter is covariant (out T), so one Err value
     * fits any Result<T> return type without a cast.
     */
    sealed class Result<out T> {
        data class Ok<T>(val value: T) : Result<T>()
        data class Err(val message: String) : Result<Nothing>()
    }

    /**
     * Shared by every post() call. The 120-second read timeout leaves room for the server to hold
     * the connection while it waits on the model.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /** A Replicate address, on the server set in "recipebook.replicate.base" when that is given. */
    private fun replicate(url: String): String = url.replace("https://api.replicate.com",
        System.getProperty("recipebook.replicate.base", "https://api.replicate.com"))

    /**
     * Posts one prediction to the shared model URL and pulls out the "output" field. A network
     * failure returns the "__UNREACHABLE__" sentinel. A reply it cannot read returns
     * "__UNREADABLE__". A non-2xx status returns a message already localized by RecipeAiErrors,
     * which callers pass on unchanged.
     */
    private fun post(input: Map<String, Any?>): Result<String> {
        // Replicate expects the model parameters nested under a top-level "input" key.
        val payload = MiniJson.write(mapOf("input" to input))
        val request = Request.Builder()
            .url(replicate(RecipeAiPrompts.MODEL_URL))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .header("Prefer", "wait")
            .post(payload.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            .build()

        val response = try {
            http.newCall(request).execute()
        } catch (e: Exception) {
            // Only this sentinel marks a connection that never produced a response. Callers match
            // it by exact text.
            return Result.Err("__UNREACHABLE__")
        }
        try {
            // A missing body becomes an empty string, so the HTTP error path still gets a string
            // to read.
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) return Result.Err(RecipeAiErrors.httpMessage(
                response.code, text, lang))

            // A body that is not a JSON object throws here and falls to the catch below, which
            // reports it as unreadable.
            val output = MiniJson.obj(MiniJson.parse(text))["output"]
            // A list output is joined with no separator, so ["Hel", "lo"] gives "Hello". Any other
            // output type, null included, falls back to the server's "error" string, or to the
            // unreadable sentinel when that is absent.
            val reply = when (output) {
                is String -> output
                is List<*> -> output.joinToString("") { it.toString() }
                else -> return Result.Err(MiniJson.str(MiniJson.obj(
                    MiniJson.parse(text))["error"]) ?: "__UNREADABLE__")
            }
            return Result.Ok(reply)
        } catch (e: Exception) {
            // Covers parse failures and body-read failures alike, so post() itself never throws
            // after the call returns.
            return Result.Err("__UNREADABLE__")
        } finally {
            // Closing runs on every path; runCatching keeps a failing close from replacing the
            // result already chosen.
            runCatching { response.body?.close() }
        }
    }

    // ---- Scan Recipe — read a photographed page ----------------------------

    fun scanPage(photo: File): Result<RecipeDraft> {
        // Checked before the file is read, so a missing token never costs a disk read or a
        // request.
        if (token.isBlank()) return Result.Err(I18n.str(lang, "ai_no_token_scan"))
        val bytes = try {
            photo.readBytes()
        } catch (e: Exception) {
            return Result.Err(I18n.str(lang, "ai_read_photo_fail"))
        }
        // The photo bytes go in inline as a base64 data URI labeled image/jpeg, so no separate
        // upload step is needed.
        val dataUri = "data:image/jpeg;base64," +
            Base64.getEncoder().encodeToString(bytes)

        // Low temperature (0.2) keeps the model close to the page text. The output budget comes
        // from RecipeAiPrompts rather than a literal as in the other calls.
        val result = post(mapOf(
            "prompt" to RecipeAiPrompts.scanPrompt(),
            "images" to listOf(dataUri),
            "system_instruction" to RecipeAiPrompts.SYSTEM,
            "max_output_tokens" to RecipeAiPrompts.SCAN_MAX_OUTPUT_TOKENS,
            "temperature" to 0.2,
        ))
        // Sentinels become scan-specific messages. Any other error text, such as an HTTP message
        // or a server error, passes through untouched.
        return when (result) {
            is Result.Err -> Result.Err(when (result.message) {
                "__UNREACHABLE__" -> I18n.str(lang, "ai_unreachable_scan")
                "__UNREADABLE__" -> I18n.str(lang, "ai_unreadable_page")
                else -> result.message
            })
            is Result.Ok -> RecipeAiPrompts.parseDraft(result.value)?.let { Result.Ok(it) }
                ?: Result.Err(I18n.str(lang, "ai_unreadable_page"))
        }
    }

    // ---- Transcribe — structure a voice-note transcript into a draft -------

    fun structureTranscript(transcript: String): Result<RecipeDraft> {
        // The token check and the sentinel mapping below follow the same pattern as scanPage, with
        // this feature's own message keys.
        if (token.isBlank()) return Result.Err(I18n.str(lang, "ai_no_token_structure"))
        // Text-only request with no images, capped at 2048 output tokens.
        val result = post(mapOf(
            "prompt" to RecipeAiPrompts.structurePrompt(transcript),
            "system_instruction" to RecipeAiPrompts.SYSTEM,
            "max_output_tokens" to 2048,
            "temperature" to 0.2,
        ))
        return when (result) {
            is Result.Err -> Result.Err(when (result.message) {
                "__UNREACHABLE__" -> I18n.str(lang, "ai_unreachable_structure")
                "__UNREADABLE__" -> I18n.str(lang, "ai_reply_unreadable_structure")
                else -> result.message
            })
            is Result.Ok -> RecipeAiPrompts.parseDraft(result.value)?.let { Result.Ok(it) }
                ?: Result.Err(I18n.str(lang, "ai_reply_unreadable_structure"))
        }
    }

    // ---- Translate a recipe draft to another language ----------------------

    fun translateRecipe(source: RecipeDraft, targetLang: String = "ur"): Result<RecipeDraft> {
        // Shares the no-token message key with translateText.
        if (token.isBlank()) return Result.Err(I18n.str(lang, "ai_no_token_translate"))
        // Gets 3072 tokens, more than structuring: the whole draft is sent in the prompt and a
        // full translated draft must come back.
        val result = post(mapOf(
            "prompt" to RecipeAiPrompts.translatePrompt(source, targetLang),
            "system_instruction" to RecipeAiPrompts.SYSTEM,
            "max_output_tokens" to 3072,
            "temperature" to 0.2,
        ))
        return when (result) {
            is Result.Err -> Result.Err(when (result.message) {
                "__UNREACHABLE__" -> I18n.str(lang, "ai_unreachable_translate")
                "__UNREADABLE__" -> I18n.str(lang, "ai_reply_unreadable")
                else -> result.message
            })
            is Result.Ok -> RecipeAiPrompts.parseDraft(result.value)?.let { Result.Ok(it) }
                ?: Result.Err(I18n.str(lang, "ai_reply_unreadable"))
        }
    }

    /**
     * Translate a single free-form text to [targetLang]. Returns the bare,
     * trimmed translation text (no JSON wrapper).
     */
    fun translateText(text: String, targetLang: String = "en"): Result<String> {
        // Unlike the draft methods, this one skips parseDraft and only checks that some text came
        // back.
        if (token.isBlank()) return Result.Err(I18n.str(lang, "ai_no_token_translate"))
        val result = post(mapOf(
            "prompt" to RecipeAiPrompts.translateTextPrompt(text, targetLang),
            "system_instruction" to RecipeAiPrompts.SYSTEM,
            "max_output_tokens" to 4096,
            "temperature" to 0.2,
        ))
        // A reply of only whitespace trims to empty and counts as unreadable rather than as a
        // successful empty translation.
        return when (result) {
            is Result.Err -> Result.Err(when (result.message) {
                "__UNREACHABLE__" -> I18n.str(lang, "ai_unreachable_translate")
                "__UNREADABLE__" -> I18n.str(lang, "ai_reply_unreadable")
                else -> result.message
            })
            is Result.Ok -> result.value.trim()
                .let { if (it.isNotEmpty()) Result.Ok(it) else Result.Err(I18n.str(lang, "ai_reply_unreadable")) }
        }
    }

    // ---- Draw from the web — construct a recipe for a dish by name ---------

    fun searchOnline(dishName: String): Result<RecipeDraft> {
        // This call sends its own inline system instruction instead of RecipeAiPrompts.SYSTEM.
        if (token.isBlank()) return Result.Err(I18n.str(lang, "ai_no_token_online"))
        val result = post(mapOf(
            "prompt" to RecipeAiPrompts.onlineSearchPrompt(dishName),
            "system_instruction" to "You are a professional chef. Asked for a dish by name, you write its complete classic recipe, with real ingredients, quantities and steps.",
            "max_output_tokens" to 3072,
            "temperature" to 0.2,
        ))
        // A reply that cannot be read or parsed is reported as "not found" rather than
        // "unreadable".
        return when (result) {
            is Result.Err -> Result.Err(when (result.message) {
                "__UNREACHABLE__" -> I18n.str(lang, "ai_unreachable_online")
                "__UNREADABLE__" -> I18n.str(lang, "ai_online_not_found")
                else -> result.message
            })
            is Result.Ok -> RecipeAiPrompts.parseDraft(result.value)?.let { Result.Ok(it) }
                ?: Result.Err(I18n.str(lang, "ai_online_not_found"))
        }
    }

    // ---- Import from YouTube — structure video text into a draft -----------

    fun structureVideoText(videoText: String): Result<RecipeDraft> {
        // Gets the largest budget here, 8192 tokens, since video text can be long.
        if (token.isBlank()) return Result.Err(I18n.str(lang, "ai_no_token_youtube"))
        val result = post(mapOf(
            "prompt" to RecipeAiPrompts.youtubeStructurePrompt(videoText),
            "system_instruction" to RecipeAiPrompts.SYSTEM,
            "max_output_tokens" to 8192,
            "temperature" to 0.2,
        ))
        // Same mapping as the other draft methods, using YouTube-specific keys.
        return when (result) {
            is Result.Err -> Result.Err(when (result.message) {
                "__UNREACHABLE__" -> I18n.str(lang, "ai_unreachable_youtube")
                "__UNREADABLE__" -> I18n.str(lang, "ai_reply_unreadable_youtube")
                else -> result.message
            })
            is Result.Ok -> RecipeAiPrompts.parseDraft(result.value)?.let { Result.Ok(it) }
                ?: Result.Err(I18n.str(lang, "ai_reply_unreadable_youtube"))
        }
    }

    // ---- Transcribe — turn a voice-note recording into text ----------------

    /**
     * Upload a recorded audio file to the Whisper model on Replicate and return
     * the transcript. The prediction is started, then polled until it finishes
     * or the deadline passes.
     */
    fun transcribe(audio: File): Result<String> {
        // The steps are: read the audio, send it inline, then loop on the prediction's status
        // until it ends, fails or runs out of time.
        if (token.isBlank()) return Result.Err(I18n.str(lang, "ai_no_token_transcribe"))
        val bytes = try {
            audio.readBytes()
        } catch (e: Exception) {
            return Result.Err(I18n.str(lang, "ai_read_audio_fail"))
        }
        // The data URI's MIME type comes from the file extension, not from the file's contents.
        val mime = WhisperAi.mimeForExtension(audio.extension)
        val dataUri = "data:$mime;base64," + Base64.getEncoder().encodeToString(bytes)

        // Longer timeouts than the shared client.
        val longHttp = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        // WhisperAi.input builds the model's input map around the data URI. It is then wrapped
        // under "input" as in post().
        val payload = MiniJson.write(mapOf("input" to WhisperAi.input(dataUri)))
        val request = Request.Builder()
            .url(replicate(WhisperAi.WHISPER_URL))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .header("Prefer", "wait")
            .post(payload.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            .build()

        // Start the prediction (possibly still running when this returns).
        val first = try {
            // One outer catch covers the call, the body read and the JSON parse. Any of them
            // failing is reported as unreachable, while an HTTP error status returns its own
            // message.
            val response = longHttp.newCall(request).execute()
            try {
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // The localized template carries a "{detail}" placeholder, which gets the HTTP
                    // error text.
                    return Result.Err(I18n.str(lang, "ai_transcribe_create_fail")
                        .replace("{detail}", RecipeAiErrors.httpMessage(response.code, text, lang)))
                }
                MiniJson.obj(MiniJson.parse(text))
            } finally {
                runCatching { response.body?.close() }
            }
        } catch (e: Exception) {
            return Result.Err(I18n.str(lang, "ai_unreachable_transcribe"))
        }

        // The first response may already be finished, so the loop checks its status before any
        // poll is made.
        var prediction = first
        // The deadline starts after the first response, so the upload time is not counted. With
        // 5-second sleeps, 540,000 ms allows roughly 108 polls, minus the time each request takes.
        val deadline = System.currentTimeMillis() + 9 * 60 * 1000L // poll up to 9 min
        while (true) {
            // A missing status reads as an empty string. That, like "starting" or "processing",
            // matches no branch, so polling continues.
            when (MiniJson.str(prediction["status"]).orEmpty()) {
                "succeeded" -> return when (val o = prediction["output"]) {
                    // Output is either the bare text or a map with a "transcription" field.
                    is String -> Result.Ok(o)
                    is Map<*, *> -> MiniJson.str(o["transcription"])
                        ?.let { Result.Ok(it) }
                        ?: Result.Err(I18n.str(lang, "ai_heard_nothing"))
                    else -> Result.Err(I18n.str(lang, "ai_heard_nothing"))
                }
                "failed", "canceled" -> {
                    // Include the provider's error, cut to 200 characters, when there is one.
                    val detail = MiniJson.str(prediction["error"])?.trim()?.take(200)
                    // A blank or missing detail falls back to the generic failure message instead
                    // of filling an empty "{detail}".
                    return Result.Err(
                        if (detail.isNullOrEmpty()) I18n.str(lang, "ai_transcribe_failed")
                        else I18n.str(lang, "ai_transcribe_failed_detail")
                            .replace("{detail}", detail))
                }
            }
            // Checked after the status, so a prediction that finishes on the last poll before the
            // deadline is still returned.
            if (System.currentTimeMillis() > deadline) {
                return Result.Err(I18n.str(lang, "ai_transcribe_timeout"))
            }
            // The poll address comes from the prediction's own urls.get. Without it there is
            // nothing to poll, so the method stops.
            val getUrl = MiniJson.str(MiniJson.obj(prediction["urls"])["get"])
                ?: return Result.Err(I18n.str(lang, "ai_transcribe_broken"))
            // Blocks the calling thread for 5 seconds on every loop pass.
            Thread.sleep(5000)
            prediction = try {
                // The poll is a plain GET with only the bearer token, with no body and no "Prefer"
                // header.
                val response = longHttp.newCall(
                    Request.Builder().url(getUrl)
                        .header("Authorization", "Bearer $token").build()
                ).execute()
                try {
                    val text = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        return Result.Err(I18n.str(lang, "ai_transcribe_poll_fail")
                            .replace("{detail}", RecipeAiErrors.httpMessage(response.code, text, lang)))
                    }
                    // The parsed map replaces prediction, and the next loop pass checks its
                    // status.
                    MiniJson.obj(MiniJson.parse(text))
                } finally {
                    runCatching { response.body?.close() }
                }
            } catch (e: Exception) {
                // Any exception during a poll, whether network or parse, ends the transcription at
                // once without retrying.
                return Result.Err(I18n.str(lang, "ai_transcribe_lost"))
            }
        }
    }
}
