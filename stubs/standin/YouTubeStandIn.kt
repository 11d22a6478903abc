// Stand-in for YouTube (watch pages and captions; not reachable here): a small HTTP server on 127.0.0.1
// serving, for the videos a run adds, the watch page with its player response, the caption track list and
// the caption text, in YouTube's shapes. Not YouTube; an unknown video id gets 404.
package standin

import com.dalnetra.app.MiniJson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class YouTubeStandIn {

    private class Video(val title: String, val description: String, val captionLines: List<String>)

    private val videos = HashMap<String, Video>()
    private lateinit var server: HttpServer
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun addVideo(id: String, title: String, description: String, captionLines: List<String>) {
        videos[id] = Video(title, description, captionLines)
    }

    fun start(): YouTubeStandIn {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&')
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val id = query["v"].orEmpty()
        val video = videos[id] ?: return reply(ex, 404, "Not found")
        val path = ex.requestURI.path
        val lines = video.captionLines
        when {
            path == "/watch" -> {
                // The caption URL is YouTube's own, as on a real page; the app points it at this server.
                val tracks = if (lines.isEmpty()) emptyList()
                else listOf(mapOf("baseUrl" to "https://www.youtube.com/api/timedtext?v=$id&lang=en", "languageCode" to "en"))
                val player = mapOf(
                    "videoDetails" to mapOf("videoId" to id, "title" to video.title, "shortDescription" to video.description),
                    "captions" to mapOf("playerCaptionsTracklistRenderer" to mapOf("captionTracks" to tracks)),
                )
                reply(ex, 200, "<html><body><script>var ytInitialPlayerResponse = ${MiniJson.write(player)};" +
                    "var meta = {};</script></body></html>")
            }
            path == "/api/timedtext" && query["type"] == "list" -> reply(ex, 200, "<?xml version=\"1.0\"?><transcript_list>" +
                (if (lines.isEmpty()) "" else "<track id=\"0\" name=\"\" lang_code=\"en\" lang_original=\"English\"/>") +
                "</transcript_list>")
            path == "/api/timedtext" && query["lang"] == "en" && lines.isNotEmpty() -> reply(ex, 200,
                "<?xml version=\"1.0\"?><transcript>" + lines.mapIndexed { i, line ->
                    "<text start=\"${i * 3}\" dur=\"3\">${xml(line)}</text>"
                }.joinToString("") + "</transcript>")
            else -> reply(ex, 404, "Not found")
        }
    }

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", if (body.startsWith("<?xml")) "text/xml" else "text/html")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
