// Stand-in for Replicate (the AI service; not reachable here and no package does its work): a small
// HTTP server on 127.0.0.1 answering the google/gemini-3-flash and openai/whisper prediction calls in
// Replicate's shapes. Not Replicate and no model: replies are computed from each request's own text
// (a page photo is "read" from its JPEG COM comment, a voice note "heard" from its WAV ICMT comment).
package standin

import com.dalnetra.app.MiniJson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64

class ReplicateStandIn(val token: String) {

    /** How many "processing" answers a Whisper run gives before "succeeded". */
    var whisperPolls: Int = 0

    private lateinit var server: HttpServer
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Whisper runs still being polled: id → (polls left, transcription). */
    private val runs = HashMap<String, Pair<Int, String>>()
    private var nextId = 0

    fun start(): ReplicateStandIn {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return reply(ex, 401, mapOf("detail" to "Invalid token. Check your Replicate API token."))
        }
        val path = ex.requestURI.path
        val input = if (ex.requestMethod == "POST") MiniJson.obj(MiniJson.obj(
            MiniJson.parse(ex.requestBody.readBytes().toString(Charsets.UTF_8)))["input"]) else emptyMap()
        when {
            ex.requestMethod == "POST" && path == "/v1/models/google/gemini-3-flash/predictions" ->
                // The reply comes as a list of streamed chunks, as Replicate gives it.
                reply(ex, 201, prediction("m${nextId++}", "succeeded", model(input).chunked(40)))
            ex.requestMethod == "POST" && path == "/v1/models/openai/whisper/predictions" -> {
                val id = "w${nextId++}"
                runs[id] = whisperPolls to heard(dataOf(MiniJson.str(input["audio"])))
                reply(ex, 201, poll(id))
            }
            ex.requestMethod == "GET" && path.startsWith("/v1/predictions/") -> {
                val id = path.substringAfterLast('/')
                val run = runs[id] ?: return reply(ex, 404, mapOf("detail" to "Not found."))
                runs[id] = (run.first - 1) to run.second
                reply(ex, 200, poll(id))
            }
            else -> reply(ex, 404, mapOf("detail" to "Not found."))
        }
    }

    private fun poll(id: String): Map<String, Any?> {
        val (left, text) = runs.getValue(id)
        return if (left > 0) prediction(id, "processing", null)
        else prediction(id, "succeeded", mapOf("transcription" to text)).also { runs.remove(id) }
    }

    private fun prediction(id: String, status: String, output: Any?) = mapOf(
        "id" to id, "status" to status, "output" to output, "error" to null,
        "urls" to mapOf("get" to "$baseUrl/v1/predictions/$id"),
    )

    private fun reply(ex: HttpExchange, code: Int, body: Map<String, Any?>) {
        val bytes = MiniJson.write(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** The model's reply text, told apart by the prompt's wording. */
    private fun model(input: Map<String, Any?>): String {
        val prompt = MiniJson.str(input["prompt"]).orEmpty()
        val quoted = prompt.substringAfter("\"\"\"\n", "").substringBefore("\n\"\"\"")
        val target = when (Regex("^Translate this \\w+ into (\\w+)").find(prompt)?.groupValues?.get(1)) {
            "Urdu" -> "ur"; "Hindi" -> "hi"; "Arabic" -> "ar"; else -> "en"
        }
        val recipe = when {
            prompt.startsWith("Read this photograph") -> {
                val page = pageText(dataOf(MiniJson.str(MiniJson.arr(input["images"]).firstOrNull())))
                fromText(page) + ("full_text" to page.trim())
            }
            prompt.startsWith("Give the professional recipe") ->
                fromName(prompt.substringAfter("\"").substringBefore("\"\n"))
            prompt.startsWith("Translate this recipe") -> translated(quoted, target)
            prompt.startsWith("Translate this text") ->
                return quoted.lines().joinToString("\n") { if (it.isBlank()) it else "[$target] $it" }
            else -> fromText(quoted) // dictated transcript or a video's text
        }
        return MiniJson.write(recipe)
    }

    private val quantity = Regex("^((?:\\d[\\d/.]*|one|two|three|four|five|six|half)\\s+" +
        "(?:(?:cups?|tbsp|tsp|teaspoons?|tablespoons?|g|kg|ml|cloves?|pinch)\\s+)?)(?:of\\s+)?(.+)$",
        RegexOption.IGNORE_CASE)

    /**
     * First line or sentence → title; lines opening with a quantity → ingredients; the rest → steps.
     * A heading (a word and a colon alone on its line, as "Title:") is not recipe text.
     */
    private fun fromText(text: String): Map<String, Any?> {
        val parts = text.lines().filterNot { it.trim().matches(Regex("\\p{L}+:")) }
            .flatMap { it.split(Regex("(?<=[.!?])\\s+")) }.map { it.trim() }.filter { it.isNotEmpty() }
        val ingredients = ArrayList<Map<String, String>>()
        val steps = ArrayList<String>()
        for (part in parts.drop(1)) {
            val m = quantity.find(part)
            if (m == null) steps += part
            else ingredients += mapOf("quantity" to m.groupValues[1].trim(), "name" to m.groupValues[2].trimEnd('.'))
        }
        return recipe(parts.firstOrNull()?.trimEnd('.').orEmpty(), ingredients, steps, "")
    }

    /** A dish by name: the title with the attribution asked for, the rest drawn from the name's words. */
    private fun fromName(name: String): Map<String, Any?> {
        val words = name.lowercase().split(Regex("\\W+")).filter { it.length > 2 }
        return recipe("$name — the classic version made famous by top chefs",
            words.mapIndexed { i, w -> mapOf("quantity" to "${(i + 1) * 250} g", "name" to w) },
            words.map { "Prepare the $it." } + "Cook the $name together until done and serve hot.",
            "Season the $name to taste at the end.")
    }

    /** The recipe block of a translate prompt, every field marked as in [lang]. */
    private fun translated(block: String, lang: String): Map<String, Any?> {
        fun mark(s: String) = if (s.isBlank()) s else "[$lang] $s"
        val lines = block.lines()
        fun field(key: String) = lines.firstOrNull { it.startsWith("$key: ") }?.substringAfter(": ").orEmpty()
        val ingredients = lines.dropWhile { it != "Ingredients:" }.drop(1).takeWhile { it.startsWith("- ") }
            .map { it.removePrefix("- ").split(" — ", limit = 2) }
            .map { if (it.size == 2) mapOf("quantity" to it[0], "name" to mark(it[1])) else mapOf("quantity" to "", "name" to mark(it[0])) }
        val steps = lines.dropWhile { it != "Method:" }.drop(1).takeWhile { Regex("^\\d+\\. ").containsMatchIn(it) }
            .map { mark(it.substringAfter(". ")) }
        return recipe(mark(field("Title")), ingredients, steps, mark(field("Notes"))) +
            mapOf("cuisine" to mark(field("Cuisine")), "servings" to field("Servings"),
                "prep_time" to field("Prep time"), "cook_time" to field("Cook time"))
    }

    private fun recipe(title: String, ingredients: List<Map<String, String>>, steps: List<String>, notes: String) =
        linkedMapOf("title" to title, "cuisine" to "", "servings" to "", "prep_time" to "", "cook_time" to "",
            "ingredients" to ingredients, "steps" to steps, "notes" to notes, "category" to "Other", "full_text" to "")

    private fun dataOf(uri: String?): ByteArray =
        runCatching { Base64.getDecoder().decode(uri.orEmpty().substringAfter("base64,")) }.getOrDefault(ByteArray(0))

    /** The text of a JPEG's COM segment ("" when there is none). */
    private fun pageText(jpeg: ByteArray): String {
        var i = 2
        while (i + 4 <= jpeg.size && jpeg[i] == 0xFF.toByte() && jpeg[i + 1] != 0xDA.toByte()) {
            val len = ((jpeg[i + 2].toInt() and 0xFF) shl 8) or (jpeg[i + 3].toInt() and 0xFF)
            if (jpeg[i + 1] == 0xFE.toByte()) return String(jpeg, i + 4, len - 2, Charsets.UTF_8)
            i += 2 + len
        }
        return ""
    }

    /** The words of a WAV's LIST/INFO ICMT chunk ("" when there is none). */
    private fun heard(wav: ByteArray): String {
        fun int(at: Int) = (0..3).sumOf { (wav[at + it].toInt() and 0xFF) shl (8 * it) }
        fun id(at: Int) = String(wav, at, 4, Charsets.US_ASCII)
        fun chunk(from: Int, end: Int, want: String): IntRange? {
            var i = from
            while (i + 8 <= end) {
                val size = int(i + 4)
                if (id(i) == want) return (i + 8) until minOf(i + 8 + size, end)
                i += 8 + size + (size and 1)
            }
            return null
        }
        if (wav.size < 12 || id(0) != "RIFF") return ""
        val list = chunk(12, wav.size, "LIST")?.takeIf { id(it.first) == "INFO" } ?: return ""
        val cmt = chunk(list.first + 4, list.last + 1, "ICMT") ?: return ""
        return String(wav, cmt.first, cmt.last - cmt.first + 1, Charsets.UTF_8).trimEnd('\u0000')
    }
}
