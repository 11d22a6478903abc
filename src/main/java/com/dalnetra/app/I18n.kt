/*
 * Provides the app's user-facing text in English and Urdu. It holds two in-memory tables that map
 * keys to strings, plus helpers that turn a language code into a Locale, a display name and a
 * right-to-left flag. localeFor, langName, isRtl and str each pass the code through normalize
 * first, so anything other than exactly "en" or "ur" is handled as English; speechPrompt instead
 * tests the prefix of a full language tag. str picks the table for the normalized code, then falls
 * back to English and finally to the key itself. Strings come back raw, with %s or {code}/{detail}
 * placeholders left for the caller to fill. No method here changes the tables, and keys() reports
 * the English key set.
 */
package com.dalnetra.app

import java.util.Locale

/**
 * English and Urdu text for every chrome + message string.
 *
 * The table lives here as data and screens read [str] for their text. English
 * is the default, and the fallback for any key the Urdu table is missing, so a
 * lookup always yields words.
 */
object I18n {

    /** Supported application languages. English is the default. */
    val LANGS: List<String> = listOf("en", "ur")

    /**
     * Matching is exact and case-sensitive against LANGS, so null, an empty string, "EN" or a
     * region tag such as "ur-PK" all become "en". Only the two listed codes pass through
     * unchanged. Because localeFor, langName, isRtl and str all call this first, a code missing
     * from LANGS can never reach the Urdu branch of any of them. Adding a code to LANGS alone
     * gives it no text of its own: str still sends every code other than "ur" to the English
     * table.
     */
    fun normalize(code: String?): String = if (code != null && code in LANGS) code else "en"

    /**
     * Returns true only when the code normalizes to "ur". For example, "ur" gives true, while
     * "ur-PK" gives false because normalize turns it into "en" first. Callers holding a full
     * locale tag must therefore reduce it to the bare code before asking.
     */
    fun isRtl(code: String): Boolean = normalize(code) == "ur"

    /** The [Locale] for [code]. */
    fun localeFor(code: String): Locale =
        if (normalize(code) == "ur") Locale("ur", "PK") else Locale("en", "US")

    /** Human-readable name of a language. */
    fun langName(code: String): String =
        if (normalize(code) == "ur") "اردو (Urdu)" else "English"

    /** Look up a string for the active language, falling back to English, then to the key itself. */
    fun str(lang: String, key: String): String {
        // Any unsupported value, for example "fr" or "ur-PK", becomes "en" here. That is why the
        // table choice below needs only a single comparison.
        val c = normalize(lang)
        // After normalizing, the code can only be "en" or "ur". Only "ur" selects the Urdu table;
        // every other case reads the English table directly.
        val table = if (c == "ur") UR else EN
        // The lookup falls back in three steps. str("ur", "meta_serves") returns the Urdu entry. A
        // key present only in EN returns its English text even when Urdu is active. An unknown key
        // such as "no_such_key" comes back unchanged, so a missing entry shows up on screen as its
        // key instead of throwing or returning null. The result is not formatted:
        // "account_signed_in_body" still contains %s, and "ai_http_error" still contains {code}
        // and {detail}, for the caller to replace.
        return table[key] ?: EN[key] ?: key
    }

    /**
     * Unlike the other helpers, this takes a full language tag and checks only its prefix. "ur"
     * and "ur-PK" both give the Urdu prompt, while "en-US", an empty string, or a capitalised "UR"
     * give the English one, because startsWith is case-sensitive. The chosen bare code then goes
     * through str, which normalizes it again and looks up "speech_prompt". That key exists in both
     * tables, so the key-name fallback is never reached here.
     */
    fun speechPrompt(languageTag: String): String =
        str(if (languageTag.startsWith("ur")) "ur" else "en", "speech_prompt")

    // ---- message tables ------------------------------------------------

    /** The chrome/message strings, English master list. */
    private val EN: Map<String, String> = linkedMapOf(
        // recipe-meta labels
        "meta_serves" to "Serves ",
        "meta_prep" to "Prep ",
        "meta_cook" to "Cook ",
        // share-text section labels
        "share_ingredients" to "INGREDIENTS",
        "share_method" to "METHOD",
        "share_notes" to "NOTES",
        "share_from" to "— from My Recipe Book",
        // voice input
        "speech_prompt" to "Speak now…",
        "profile_guest" to "Guest",

        // ---- Account state + action messages ----
        "account_not_configured_title" to "Accounts are not switched on yet",
        "account_not_configured_body" to "Account setup is not finished on this build. Your recipe book works fully without an account — every dish is saved on this phone. Sign-in will be switched on in a later update.",
        "account_signed_out_title" to "You are not signed in",
        "account_signed_out_body" to "Sign in with Google or your email to use your account with this app. Your dishes stay saved on this phone.",
        "account_signed_in_title" to "You are signed in",
        "account_signed_in_body" to "Signed in as %s.",
        "account_verify_title" to "Verify your email",
        "account_verify_body" to "We sent a verification email to %s. Open it and tap the link in it, then come back here and tap \"I have verified — check again\". Until then this account shows as not verified.",
        "account_working" to "Please wait…",
        "account_created" to "Account created for %s. We sent a verification email — open it and tap the link in it to verify your email.",
        "account_resent" to "Verification email sent again. Check your inbox (and the spam folder).",
        "account_not_yet" to "Not verified yet — open the link in the email first, then check again.",
        "account_verified_ok" to "Email verified — you are signed in.",

        // ---- Sign-in failure messages -------------------
        "auth_err_generic" to "Something went wrong. Please try again.",
        "auth_err_cancelled" to "Sign-in was cancelled.",
        "auth_err_google" to "Google sign-in didn't complete. Try again, or use email and password.",
        "auth_err_network" to "No internet connection. Check your network and try again.",
        "auth_err_invalid_email" to "That email address doesn't look right. Check it and try again.",
        "auth_err_wrong_password" to "Wrong password for this account. Check it and try again.",
        "auth_err_no_account" to "No account exists for this email.",
        "auth_err_disabled" to "This account has been disabled. Please contact the developer.",
        "auth_err_email_in_use" to "An account with this email already exists. Sign in instead.",
        "auth_err_weak_password" to "That password is too weak. Use at least 6 characters.",
        "auth_err_not_allowed" to "This sign-in method is not enabled. Please contact the developer.",
        "auth_err_too_many" to "Too many attempts. Please wait a few minutes and try again.",
        "auth_err_diff_credential" to "This email is already used with a different sign-in method. Sign in with that method.",
        "auth_err_need_fields" to "Enter your email and a password (at least 6 characters).",

        // ---- AI service (Replicate) notices -------
        "ai_http_error" to "AI service error ({code}): {detail}",
        "ai_http_error_generic" to "AI service error ({code}). Check the token and connection.",
        "ai_no_token_scan" to "No Replicate token yet. Add your token in Settings (⚙ on the home screen), then scan again — or type the recipe in yourself.",
        "ai_read_photo_fail" to "Could not read the page photo.",
        "ai_unreachable_scan" to "Could not reach the AI service — scanning needs internet. Your page photo is kept; you can type the recipe in yourself.",
        "ai_unreadable_page" to "The AI could not read this page. Your photo is kept — try a clearer photo, or type the recipe in yourself.",
        "ai_reply_unreadable" to "Could not read the AI reply. Please try again.",
        "ai_no_token_structure" to "Making it professional needs your Replicate token in Settings. Your spoken words are in the form — you can tidy them yourself.",
        "ai_unreachable_structure" to "Could not reach the AI service — this needs internet. Your spoken words are safe in the form.",
        "ai_reply_unreadable_structure" to "The AI reply could not be read. Your spoken words are safe in the form.",
        "ai_no_token_transcribe" to "Listening to a voice message needs your Replicate token — add it in Settings (⚙ on the home screen). The voice message itself is kept with the dish.",
        "ai_read_audio_fail" to "Could not read the audio file.",
        "ai_unreachable_transcribe" to "Could not reach the AI service — listening needs internet.",
        "ai_transcribe_create_fail" to "Transcription (create) failed — {detail}",
        "ai_transcribe_poll_fail" to "Transcription (poll) failed — {detail}",
        "ai_transcribe_failed_detail" to "Transcription failed: {detail}",
        "ai_transcribe_failed" to "Transcription failed. Please try again.",
        "ai_transcribe_timeout" to "Listening is taking too long. Please try again.",
        "ai_transcribe_lost" to "Lost contact with the AI service while listening.",
        "ai_transcribe_broken" to "The listening failed. Please try again.",
        "ai_heard_nothing" to "The AI heard nothing usable.",
        "ai_no_token_translate" to "Translation needs your Replicate token — add it in Settings (⚙ on the home screen). The recipe stays fully readable in English.",
        "ai_unreachable_translate" to "Could not reach the AI service — translation needs internet.",
        "ai_no_token_online" to "Online search needs your Replicate token — add it in Settings (⚙ on the home screen).",
        "ai_unreachable_online" to "Could not reach the AI service — online search needs internet.",
        "ai_online_not_found" to "The AI could not produce that dish. Check the name and try again.",
        "ai_no_token_youtube" to "Writing the recipe needs your Replicate token — add it in Settings (⚙ on the home screen).",
        "ai_unreachable_youtube" to "Could not reach the AI service — writing the recipe needs internet.",
        "ai_reply_unreadable_youtube" to "The AI reply could not be read. Please try again.",
    )

    /** The Urdu set. */
    private val UR: Map<String, String> = linkedMapOf(
        "meta_serves" to "افراد: ",
        "meta_prep" to "تیاری: ",
        "meta_cook" to "پکانا: ",
        "share_ingredients" to "اجزاء",
        "share_method" to "ترکیب",
        "share_notes" to "نوٹس",
        "share_from" to "— میری ریسیپی بک سے",
        "speech_prompt" to "اب بولیں…",
        "profile_guest" to "مہمان",

        "account_not_configured_title" to "اکاؤنٹس ابھی فعال نہیں ہیں",
        "account_not_configured_body" to "اس بِلڈ میں اکاؤنٹ کی ترتیب ابھی مکمل نہیں ہے۔ آپ کی ریسیپی بک بغیر اکاؤنٹ کے مکمل طور پر کام کرتی ہے — ہر ڈش اسی فون میں محفوظ ہوتی ہے۔ سائن ان بعد کی اپڈیٹ میں فعال ہو جائے گا۔",
        "account_signed_out_title" to "آپ سائن ان نہیں ہیں",
        "account_signed_out_body" to "اس ایپ میں اپنا اکاؤنٹ استعمال کرنے کے لیے Google یا اپنی ای میل سے سائن ان کریں۔ آپ کی ڈشیں اسی فون میں محفوظ رہتی ہیں۔",
        "account_signed_in_title" to "آپ سائن ان ہیں",
        "account_signed_in_body" to "%s کے طور پر سائن ان ہیں۔",
        "account_verify_title" to "اپنی ای میل کی تصدیق کریں",
        "account_verify_body" to "ہم نے %s پر ایک تصدیقی ای میل بھیجی ہے۔ اسے کھول کر اس میں موجود لنک پر کلک کریں، پھر یہاں واپس آ کر ”میں نے تصدیق کر لی ہے — دوبارہ جانچیں“ پر کلک کریں۔ اس وقت تک یہ اکاؤنٹ غیر مصدقہ دکھائی دے گا۔",
        "account_working" to "براہ کرم انتظار کریں…",
        "account_created" to "%s کے لیے اکاؤنٹ بن گیا ہے۔ ہم نے ایک تصدیقی ای میل بھیجی ہے — اسے کھول کر اس میں موجود لنک پر کلک کریں تاکہ آپ کی ای میل کی تصدیق ہو جائے۔",
        "account_resent" to "تصدیقی ای میل دوبارہ بھیج دی گئی ہے۔ اپنا اِن باکس (اور اسپام فولڈر) دیکھیں۔",
        "account_not_yet" to "ابھی تصدیق نہیں ہوئی — پہلے ای میل میں موجود لنک پر کلک کریں، پھر دوبارہ جانچیں۔",
        "account_verified_ok" to "ای میل کی تصدیق ہو گئی — آپ سائن ان ہیں۔",

        "auth_err_generic" to "کچھ غلط ہو گیا۔ براہ کرم دوبارہ کوشش کریں۔",
        "auth_err_cancelled" to "سائن ان منسوخ کر دیا گیا۔",
        "auth_err_google" to "Google سائن ان مکمل نہیں ہوا۔ دوبارہ کوشش کریں، یا ای میل اور پاس ورڈ استعمال کریں۔",
        "auth_err_network" to "انٹرنیٹ کنکشن نہیں ہے۔ اپنا نیٹ ورک جانچ کر دوبارہ کوشش کریں۔",
        "auth_err_invalid_email" to "یہ ای میل ایڈریس درست نہیں لگتا۔ جانچ کر دوبارہ کوشش کریں۔",
        "auth_err_wrong_password" to "اس اکاؤنٹ کا پاس ورڈ غلط ہے۔ جانچ کر دوبارہ کوشش کریں۔",
        "auth_err_no_account" to "اس ای میل کا کوئی اکاؤنٹ موجود نہیں ہے۔",
        "auth_err_disabled" to "یہ اکاؤنٹ بند کر دیا گیا ہے۔ براہ کرم ڈیولپر سے رابطہ کریں۔",
        "auth_err_email_in_use" to "اس ای میل سے پہلے ہی ایک اکاؤنٹ موجود ہے۔ سائن ان کریں۔",
        "auth_err_weak_password" to "یہ پاس ورڈ بہت کمزور ہے۔ کم از کم 6 حروف استعمال کریں۔",
        "auth_err_not_allowed" to "سائن ان کا یہ طریقہ فعال نہیں ہے۔ براہ کرم ڈیولپر سے رابطہ کریں۔",
        "auth_err_too_many" to "بہت زیادہ کوششیں ہو گئی ہیں۔ چند منٹ انتظار کر کے دوبارہ کوشش کریں۔",
        "auth_err_diff_credential" to "یہ ای میل پہلے ہی کسی دوسرے سائن ان طریقے سے استعمال ہو رہی ہے۔ اسی طریقے سے سائن ان کریں۔",
        "auth_err_need_fields" to "اپنی ای میل اور پاس ورڈ لکھیں (پاس ورڈ کم از کم 6 حروف کا ہو)۔",

        // AI service (Replicate) notices
        "ai_http_error" to "AI سروس کی خرابی ({code}): {detail}",
        "ai_http_error_generic" to "AI سروس کی خرابی ({code})۔ ٹوکن اور انٹرنیٹ کنکشن جانچ لیں۔",
        "ai_no_token_scan" to "ابھی کوئی Replicate ٹوکن محفوظ نہیں ہے۔ سیٹنگز میں اپنا ٹوکن شامل کریں (ہوم اسکرین پر ⚙)، پھر دوبارہ اسکین کریں — یا ترکیب خود لکھ لیں۔",
        "ai_read_photo_fail" to "صفحے کی تصویر نہیں پڑھی جا سکی۔",
        "ai_unreachable_scan" to "AI سروس تک رسائی نہیں ہو سکی — اسکین کے لیے انٹرنیٹ درکار ہے۔ آپ کے صفحے کی تصویر محفوظ ہے؛ آپ ترکیب خود بھی لکھ سکتے ہیں۔",
        "ai_unreadable_page" to "AI اس صفحے کو نہیں پڑھ سکی۔ آپ کی تصویر محفوظ ہے — صاف تصویر آزمائیں، یا ترکیب خود لکھ لیں۔",
        "ai_reply_unreadable" to "AI کا جواب نہیں پڑھا جا سکا۔ براہ کرم دوبارہ کوشش کریں۔",
        "ai_no_token_structure" to "اسے پروفیشنل بنانے کے لیے سیٹنگز میں آپ کا Replicate ٹوکن درکار ہے۔ آپ کے بولے ہوئے الفاظ فارم میں ہیں — آپ خود بھی انہیں ٹھیک کر سکتے ہیں۔",
        "ai_unreachable_structure" to "AI سروس تک رسائی نہیں ہو سکی — اس کے لیے انٹرنیٹ درکار ہے۔ آپ کے بولے ہوئے الفاظ فارم میں محفوظ ہیں۔",
        "ai_reply_unreadable_structure" to "AI کا جواب نہیں پڑھا جا سکا۔ آپ کے بولے ہوئے الفاظ فارم میں محفوظ ہیں۔",
        "ai_no_token_transcribe" to "صوتی پیغام سننے کے لیے آپ کا Replicate ٹوکن درکار ہے — سیٹنگز میں شامل کریں (ہوم اسکرین پر ⚙)۔ صوتی پیغام ڈش کے ساتھ محفوظ رہے گا۔",
        "ai_read_audio_fail" to "آڈیو فائل نہیں پڑھی جا سکی۔",
        "ai_unreachable_transcribe" to "AI سروس تک رسائی نہیں ہو سکی — سننے کے لیے انٹرنیٹ درکار ہے۔",
        "ai_transcribe_create_fail" to "نقل (شروعات) ناکام — {detail}",
        "ai_transcribe_poll_fail" to "نقل (جانچ) ناکام — {detail}",
        "ai_transcribe_failed_detail" to "نقل ناکام: {detail}",
        "ai_transcribe_failed" to "نقل ناکام ہو گئی۔ براہ کرم دوبارہ کوشش کریں۔",
        "ai_transcribe_timeout" to "سننے میں بہت وقت لگ رہا ہے۔ براہ کرم دوبارہ کوشش کریں۔",
        "ai_transcribe_lost" to "سنتے ہوئے AI سروس سے رابطہ ٹوٹ گیا۔",
        "ai_transcribe_broken" to "سننا ناکام ہو گیا۔ براہ کرم دوبارہ کوشش کریں۔",
        "ai_heard_nothing" to "AI کو کچھ قابلِ استعمال سنائی نہیں دیا۔",
        "ai_no_token_translate" to "ترجمے کے لیے آپ کا Replicate ٹوکن درکار ہے — سیٹنگز میں شامل کریں (ہوم اسکرین پر ⚙)۔ ترکیب انگریزی میں مکمل طور پر پڑھی جا سکتی ہے۔",
        "ai_unreachable_translate" to "AI سروس تک رسائی نہیں ہو سکی — ترجمے کے لیے انٹرنیٹ درکار ہے۔",
        "ai_no_token_online" to "آن لائن تلاش کے لیے آپ کا Replicate ٹوکن درکار ہے — سیٹنگز میں شامل کریں (ہوم اسکرین پر ⚙)۔",
        "ai_unreachable_online" to "AI سروس تک رسائی نہیں ہو سکی — آن لائن تلاش کے لیے انٹرنیٹ درکار ہے۔",
        "ai_online_not_found" to "AI یہ ڈش تیار نہیں کر سکی۔ نام جانچ کر دوبارہ کوشش کریں۔",
        "ai_no_token_youtube" to "ترکیب لکھنے کے لیے آپ کا Replicate ٹوکن درکار ہے — سیٹنگز میں شامل کریں (ہوم اسکرین پر ⚙)۔",
        "ai_unreachable_youtube" to "AI سروس تک رسائی نہیں ہو سکی — ترکیب لکھنے کے لیے انٹرنیٹ درکار ہے۔",
        "ai_reply_unreadable_youtube" to "AI کا جواب نہیں پڑھا جا سکا۔ براہ کرم دوبارہ کوشش کریں۔",
    )

    /** All known string keys. */
    fun keys(): Set<String> = EN.keys
}
