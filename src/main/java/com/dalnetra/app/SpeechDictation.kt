package com.dalnetra.app

import android.content.Intent
import android.speech.RecognizerIntent

/** The speech recognizer's intent and the reading of its answer. */
object SpeechDictation {

    /** Free-form recognition in [languageTag] (e.g. "en-US"), prompted in that language. */
    fun intent(languageTag: String): Intent =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, I18n.speechPrompt(languageTag))

    /** The first non-blank result, or null. */
    fun bestResult(data: Intent?): String? =
        data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull { it.isNotBlank() }
}
