package com.dalnetra.app

import java.net.URLEncoder

/**
 * YouTube links, the watch page's player response and caption tracks, as read by
 * [YouTubeImportActivity]. Fetches go to [HOST], or to the system property "recipebook.youtube.base".
 */
object YouTube {

    data class WatchInfo(val title: String, val description: String)

    /** A caption track: its language, whether it is automatic (kind "asr"), and its URL when listed. */
    data class CaptionTrack(val lang: String, val auto: Boolean, val baseUrl: String = "")

    private const val HOST = "https://www.youtube.com"

    private val LINK = Regex(
        """(?:youtube\.com/(?:watch\?(?:[^\s#]*&)?v=|shorts/|embed/|live/)|youtu\.be/)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])""",
        RegexOption.IGNORE_CASE,
    )

    private fun base(): String = System.getProperty("recipebook.youtube.base")?.trimEnd('/') ?: HOST

    /** The 11-character id of the first watch, youtu.be, shorts, embed or live link in [text], or null. */
    fun extractVideoId(text: String): String? = LINK.find(text)?.groupValues?.get(1)

    fun clipboardVideoId(text: String?): String? = text?.let { extractVideoId(it) }

    /** The link kept with the dish. */
    fun watchUrl(id: String): String = "$HOST/watch?v=$id"

    /** Where the watch page is fetched. */
    fun watchPageUrl(id: String): String = "${base()}/watch?v=$id"

    fun searchUrl(query: String): String = "$HOST/results?search_query=" + URLEncoder.encode(query.trim(), "UTF-8")

    /** Title and description from the page's ytInitialPlayerResponse; null when the page has none. */
    fun parseWatchPage(html: String): WatchInfo? {
        val details = MiniJson.obj((playerResponse(html) ?: return null)["videoDetails"])
        return WatchInfo(MiniJson.str(details["title"]).orEmpty(), MiniJson.str(details["shortDescription"]).orEmpty())
    }

    fun parseCaptionTracks(html: String): List<CaptionTrack> =
        MiniJson.arr(MiniJson.obj(MiniJson.obj(playerResponse(html)?.get("captions"))["playerCaptionsTracklistRenderer"])["captionTracks"])
            .map { MiniJson.obj(it) }
            .map { CaptionTrack(MiniJson.str(it["languageCode"]).orEmpty(), MiniJson.str(it["kind"]) == "asr", MiniJson.str(it["baseUrl"]).orEmpty()) }

    fun trackListUrl(id: String): String = "${base()}/api/timedtext?type=list&v=$id"

    /** The `<track lang_code=".." kind=".."/>` entries of a track list. */
    fun parseTrackList(xml: String): List<CaptionTrack> =
        Regex("<track\\b([^>]*)>").findAll(xml).map { it.groupValues[1] }.map { a ->
            CaptionTrack(attr(a, "lang_code"), attr(a, "kind") == "asr")
        }.filter { it.lang.isNotEmpty() }.toList()

    /** English or Urdu before other languages, then a track written by people before an automatic one. */
    fun pickTrack(tracks: List<CaptionTrack>): CaptionTrack? =
        tracks.sortedWith(compareBy({ it.lang.substringBefore('-').lowercase() !in setOf("en", "ur") }, { it.auto }))
            .firstOrNull()

    /** A page-listed track's own URL, its YouTube host replaced by the fetch host. */
    fun captionFetchUrl(id: String, track: CaptionTrack): String = when {
        track.baseUrl.isBlank() -> captionUrl(id, track)
        track.baseUrl.startsWith("/") -> base() + track.baseUrl
        else -> track.baseUrl.replaceFirst(HOST, base())
    }

    fun captionUrl(id: String, track: CaptionTrack): String =
        "${base()}/api/timedtext?v=$id&lang=" + URLEncoder.encode(track.lang, "UTF-8") + if (track.auto) "&kind=asr" else ""

    /** The caption text, a line per `<text>` element, tags stripped and entities decoded. */
    fun captionsText(body: String): String =
        Regex("<text\\b[^>]*>(.*?)</text>", RegexOption.DOT_MATCHES_ALL).findAll(body)
            .map { decode(it.groupValues[1]).replace(Regex("<[^>]*>"), "").replace(Regex("\\s+"), " ").trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")

    /** The text for RecipeAi.structureVideoText; null when captions and description are both blank. */
    fun structureSource(title: String, captions: String, description: String): String? {
        if (captions.isBlank() && description.isBlank()) return null
        return listOf("Title" to title, "Subtitles" to captions, "Description" to description)
            .filter { it.second.isNotBlank() }
            .joinToString("\n\n") { "${it.first}:\n${it.second.trim()}" }
    }

    private fun attr(attrs: String, name: String): String =
        Regex("\\b$name=\"([^\"]*)\"").find(attrs)?.groupValues?.get(1)?.let { decode(it) }.orEmpty()

    /** Decodes XML entities; "&amp;" first, since YouTube escapes some entities twice. */
    private fun decode(s: String): String =
        s.replace("&amp;", "&").replace(Regex("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|quot|apos);")) { m ->
            when (val e = m.groupValues[1]) {
                "lt" -> "<"
                "gt" -> ">"
                "quot" -> "\""
                "apos" -> "'"
                else -> String(Character.toChars(if (e[1] == 'x') e.substring(2).toInt(16) else e.substring(1).toInt()))
            }
        }

    /** The ytInitialPlayerResponse object of a watch page, or null. */
    private fun playerResponse(html: String): Map<String, Any?>? {
        val at = html.indexOf("ytInitialPlayerResponse")
        val start = if (at < 0) -1 else html.indexOf('{', at)
        if (start < 0) return null
        var depth = 0
        var inString = false
        var i = start
        while (i < html.length) {
            val c = html[i]
            if (inString) {
                if (c == '\\') i++ else if (c == '"') inString = false
            } else if (c == '"') inString = true
            else if (c == '{') depth++
            else if (c == '}' && --depth == 0) {
                return runCatching { MiniJson.obj(MiniJson.parse(html.substring(start, i + 1))) }.getOrNull()
            }
            i++
        }
        return null
    }
}
