/*
 * httpMessage fills a localized template with the status code and, when detailOf finds one, the
 * body's JSON "detail" text; otherwise it uses the code-only generic template.
 */
package com.dalnetra.app

/**
 * Maps failed HTTP responses to user-facing text in the requested language.
 */
object RecipeAiErrors {

    fun detailOf(body: String): String {
        if (body.isBlank()) return ""
        // Parse failures yield empty text, which selects the generic message.
        val o = runCatching { MiniJson.obj(MiniJson.parse(body)) }.getOrNull() ?: return ""
        return MiniJson.str(o["detail"])?.trim().orEmpty().take(200)
    }

    fun httpMessage(code: Int, body: String, lang: String = "en"): String {
        val detail = detailOf(body)
        return if (detail.isNotEmpty()) {
            I18n.str(lang, "ai_http_error")
                .replace("{code}", code.toString())
                .replace("{detail}", detail)
        } else {
            I18n.str(lang, "ai_http_error_generic")
                .replace("{code}", code.toString())
        }
    }
}
