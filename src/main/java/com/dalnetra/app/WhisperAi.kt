package com.dalnetra.app

import java.util.Locale

/**
 * The input map is insertion-ordered, so its keys keep this order when serialized. translate=false
 * asks for a transcript in the spoken language.
 */
object WhisperAi {

    /** ساخت ورودی prediction مدل Whisper در Replicate برای یک فایل صوتی (data URI). */
    fun input(audioDataUri: String): Map<String, Any> = linkedMapOf(
        "audio" to audioDataUri,
        "model" to "large-v3",
        "transcription" to "plain text",
        "translate" to false
    )

    /**
     * Matching ignores case. Unknown or empty extensions default to audio/mpeg. "opus" maps to
     * audio/ogg, which extensionForMime turns back into "ogg", not "opus".
     */
    fun mimeForExtension(ext: String): String = when (ext.lowercase()) {
        "ogg", "opus" -> "audio/ogg"
        "webm" -> "audio/webm"
        "wav" -> "audio/wav"
        "m4a" -> "audio/mp4"
        "aac" -> "audio/aac"
        else -> "audio/mpeg"
    }

    /** پسوند فایل صوتی از روی MIME؛ MIME ناشناخته یا null → "audio". */
    fun extensionForMime(mime: String?): String = when (mime?.lowercase()) {
        "audio/ogg" -> "ogg"
        "audio/opus" -> "opus"
        "audio/mp4", "audio/m4a", "audio/x-m4a" -> "m4a"
        "audio/aac" -> "aac"
        "audio/wav", "audio/x-wav" -> "wav"
        "audio/mpeg", "audio/mp3" -> "mp3"
        "audio/webm" -> "webm"
        else -> "audio"
    }

    /** آدرس ساخت prediction مدل Whisper در Replicate. */
    const val WHISPER_URL = "https://api.replicate.com/v1/models/openai/whisper/predictions"
}
