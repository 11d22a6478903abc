/*
 * Builds the prompt strings for the AI recipe features and turns the model's replies back into
 * RecipeDraft values. Four of the prompts ask for one shared JSON shape and end with
 * CATEGORY_RULE: page scan, dictated transcript, online search and video text. translatePrompt
 * asks for the same shape but skips the category rule, while translateTextPrompt asks for plain
 * text. A reply goes through parseDraft, which tries two routes. One reads the complete object
 * between the first and last brace, and the other salvages a parse from the first brace to the
 * end, trimming the entry a truncation cut. Both routes normalize through draftFromMap, and
 * draftToMap writes a draft back under the same keys.
 */
package com.dalnetra.app

/**
 * Prompt text and tolerant output parsing for the AI recipe features.
 *
 * Prompt text is passed to the model verbatim.
 */
object RecipeAiPrompts {

    /** google/gemini-3-flash on Replicate. */
    const val MODEL_URL =
        "https://api.replicate.com/v1/models/google/gemini-3-flash/predictions"

    /** System prompt for the recipe extraction model. */
    const val SYSTEM =
        "You faithfully extract recipes from photographs of cookbook pages — handwritten or printed, in English, Urdu, or a mix. You copy what the page says. You never invent an ingredient, a quantity, or a step that is not on the page."

    /** Output-token ceiling for page scans. */
    const val SCAN_MAX_OUTPUT_TOKENS = 8192

    /** The JSON object shape every recipe prompt asks for. */
    private const val JSON_SHAPE =
        """{"title": "...", "cuisine": "...", "servings": "...", "prep_time": "...", "cook_time": "...", "ingredients": [{"quantity": "...", "name": "..."}], "steps": ["...", "..."], "notes": "...", "category": "...", "full_text": "..."}"""

    /**
     * Appended as the last rule of the scan, structure, online-search and video prompts, but not
     * translatePrompt; whatever category string the model returns is passed through
     * Categories.normalize in draftFromMap rather than trusted as one of these names.
     */
    const val CATEGORY_RULE =
        "- \"category\": the ONE folder from this exact list that fits the dish best: \"Desi\", " +
            "\"Pakistani\", \"Peshawari Dishes\", \"Afghani Rice\", \"Arabian Dishes\", " +
            "\"Arabian Rice\", \"Arabian Meat Dishes\", \"Meat Dishes\", " +
            "\"Breakfast Dishes\", \"Desserts\", \"Arabian Desserts\", " +
            "\"Chinese\", \"Italian\", \"Spanish\", \"Other\". Peshawari dishes " +
            "(chapli kebab, Peshawari karahi) go in \"Peshawari Dishes\"; kabuli " +
            "pulao goes in \"Afghani Rice\"; Arabian rice dishes (mandi, kabsa, " +
            "machboos) go in \"Arabian Rice\"; Arabian meat mains go in \"Arabian " +
            "Meat Dishes\"; other meat dishes go in \"Meat Dishes\"; breakfast items " +
            "go in \"Breakfast Dishes\"; Arabian sweets (kunafa, basbousa) go in " +
            "\"Arabian Desserts\"; other sweets go in \"Desserts\"; Pakistani dishes " +
            "go in \"Pakistani\"; wider desi dishes go in \"Desi\". Use \"Other\" " +
            "when nothing fits."

    /** Reads a photographed recipe page and extracts the recipe. */
    fun scanPrompt(): String =
        "Read this photograph of a recipe page and extract the recipe.\n\n" +
            "Respond with ONLY a JSON object, no markdown, in exactly this shape:\n" +
            "$JSON_SHAPE\n\n" +
            "Rules:\n" +
            "- Write everything in clear English (translate Urdu words into English), " +
            "but keep the dish's own name as written on the page.\n" +
            "- \"quantity\": copy the quantity EXACTLY as written on the page (\"2 cups\", " +
            "\"half tsp\", \"500 g\", \"1 packet\"). If a quantity is unreadable, " +
            "smudged, or not written, put \"quantity not clear\". NEVER guess or " +
            "invent a quantity.\n" +
            "- Include ONLY ingredients and steps that are on the page. Never add an " +
            "ingredient, a quantity, or a step from your own knowledge.\n" +
            "- \"steps\": the COMPLETE method, one step per entry, in the page's order. " +
            "Transcribe every instruction on the page — never summarize, shorten, merge " +
            "away or skip any of it, never stop before the last line, and never end a " +
            "step with \"...\".\n" +
            "- \"full_text\": the COMPLETE text of the page, transcribed word for word, " +
            "line by line, in the page's order, in the page's own language — do NOT " +
            "translate it. Every heading, every ingredient line, every method sentence, " +
            "every note in the margin: nothing written on the page is left out, nothing " +
            "is summarised. Skip only text that is clearly crossed out.\n" +
            "- Handwritten methods are often running sentences, not a list, and a " +
            "sentence often carries its quantity inside it (\"add 12 green chilies and " +
            "fry for 2 minutes\"). Split the writing into one step per action or sentence " +
            "and keep each quantity inside its step's text — do not lift a quantity out " +
            "of a sentence and drop the sentence.\n" +
            "- A page may hold only part of a recipe — for example a continuation page " +
            "with method sentences but no ingredient list, or a list with no method. " +
            "Extract whatever this page holds, completely: if the page has any method " +
            "writing at all, \"steps\" must not be empty, and \"steps\" is always a " +
            "list of step strings, never one long string.\n" +
            "- \"servings\", \"prep_time\", \"cook_time\": as written on the page; use \"\" " +
            "when the page does not say.\n" +
            "- \"cuisine\": the cuisine if the page makes it clear (e.g. Desi, Arabian, " +
            "Chinese, Italian, Spanish); otherwise \"\".\n" +
            "- \"notes\": any extra note written on the page; otherwise \"\".\n" +
            CATEGORY_RULE

    /** Structures a dictated recipe transcript. */
    fun structurePrompt(transcript: String): String =
        "A cook dictated this recipe by voice:\n\n" +
            "\"\"\"\n${transcript.trim()}\n\"\"\"\n\n" +
            "Structure it into a clean written recipe.\n\n" +
            "Respond with ONLY a JSON object, no markdown, in exactly this shape:\n" +
            "$JSON_SHAPE\n\n" +
            "Rules:\n" +
            "- Write everything in clear English (translate his Urdu words into " +
            "English), but keep the dish's own name as he said it.\n" +
            "- \"quantity\": ONLY a quantity he actually said (\"two cups\", \"half " +
            "teaspoon\"). If he did not say a quantity for an ingredient, put " +
            "\"quantity not clear\". NEVER guess or invent a quantity.\n" +
            "- Include ONLY ingredients and steps he mentioned. Never add anything " +
            "from your own knowledge.\n" +
            "- \"steps\": one step per entry, in the order he said them.\n" +
            "- Fields he did not mention: use \"\".\n" +
            CATEGORY_RULE

    /**
     * Online recipe search — same JSON contract as the scan prompt, aimed at
     * the dish's classic professional version instead of a page.
     */
    fun onlineSearchPrompt(dishName: String): String =
        "Give the professional recipe for this dish: \"${dishName.trim()}\"\n\n" +
            "Write the CLASSIC version of the dish — the famous-chef style " +
            "version this dish is known for, the way top chefs make it.\n\n" +
            "Respond with ONLY a JSON object, no markdown, in exactly this shape:\n" +
            "$JSON_SHAPE\n\n" +
            "Rules:\n" +
            "- Write everything in clear English.\n" +
            "- \"title\": the dish's name followed by the style attribution line " +
            "\" — the classic version made famous by top chefs\".\n" +
            "- \"cuisine\": the dish's cuisine (e.g. Desi, Arabian, Chinese, " +
            "Italian, Spanish).\n" +
            "- \"servings\", \"prep_time\", \"cook_time\": the classic recipe's " +
            "own values.\n" +
            "- \"ingredients\": the COMPLETE classic ingredient list, every " +
            "ingredient WITH its quantity — real quantities, never \"quantity " +
            "not clear\" (this is a known classic recipe, not a page being read).\n" +
            "- \"steps\": the full professional method, one step per entry, in " +
            "order.\n" +
            "- \"notes\": a short chef's tip for this dish, or \"\".\n" +
            CATEGORY_RULE

    /** Structures a cooking video's subtitles and/or description into a recipe. */
    fun youtubeStructurePrompt(videoText: String): String =
        "Here is the text of a cooking video — its spoken words (subtitles) and/or " +
            "its description:\n\n" +
            "\"\"\"\n${videoText.trim()}\n\"\"\"\n\n" +
            "Write the dish it teaches as a clean professional recipe.\n\n" +
            "Respond with ONLY a JSON object, no markdown, in exactly this shape:\n" +
            "$JSON_SHAPE\n\n" +
            "Rules:\n" +
            "- Write everything in clear English (translate Urdu words into English), " +
            "but keep the dish's own name.\n" +
            "- \"quantity\": ONLY a quantity the video's text actually states. If it " +
            "does not state a quantity for an ingredient, put \"quantity not clear\". " +
            "NEVER guess or invent a quantity.\n" +
            "- Include ONLY ingredients and steps the video gives. Never add anything " +
            "from your own knowledge.\n" +
            "- \"steps\": the COMPLETE method, one step per entry, in the video's order. " +
            "Write out every cooking action the text describes — never summarize, " +
            "shorten, merge away or skip any of it, never stop before the end, and " +
            "never end a step with \"...\".\n" +
            "- Spoken recipe text is running sentences, not a list, and a sentence " +
            "often carries its quantity inside it (\"add 12 green chilies and fry for " +
            "2 minutes\"). Split the narration into one step per action or sentence " +
            "and keep each quantity inside its step's text — do not lift a quantity " +
            "out of a sentence and drop the sentence.\n" +
            "- If the text describes any cooking actions at all, \"steps\" must not be " +
            "empty, and \"steps\" is always a list of step strings, never one long " +
            "string. When the text truly gives no method (for example it only lists " +
            "ingredients), leave \"steps\" empty rather than inventing one.\n" +
            "- \"servings\", \"prep_time\", \"cook_time\": as stated in the text; use " +
            "\"\" when the text does not say.\n" +
            "- \"cuisine\": the cuisine if the text makes it clear; otherwise \"\".\n" +
            "- \"notes\": a tip from the video's text, or \"\".\n" +
            CATEGORY_RULE

    /**
     * Translates a structured recipe into [targetLang], keeping every quantity,
     * ingredient and step in place and in order.
     */
    fun translatePrompt(source: RecipeDraft, targetLang: String = "ur"): String {
        // The code is normalized once so the language name and the script note are both looked up
        // from the same normalized value; the default target is "ur".
        val lang = ReadingLangs.normalize(targetLang)
        val langName = ReadingLangs.englishName(lang)
        val script = ReadingLangs.scriptNote(lang)
        // The draft is laid out as labelled lines inside triple quotes; ingredients become "- "
        // lines via RecipeText.joinIngredientLine, and steps are numbered from 1, so steps ["Wash
        // rice", "Boil"] become "1. Wash rice\n2. Boil\n", while an empty step list leaves nothing
        // between "Method:" and "Notes:".
        return "Translate this recipe into $langName ($script).\n\n" +
            "\"\"\"\n" +
            "Title: ${source.title}\n" +
            "Cuisine: ${source.cuisine}\n" +
            "Servings: ${source.servings}\n" +
            "Prep time: ${source.prepTime}\n" +
            "Cook time: ${source.cookTime}\n" +
            "Ingredients:\n" +
            source.ingredients.joinToString("") {
                "- ${RecipeText.joinIngredientLine(it)}\n"
            } +
            "Method:\n" +
            source.steps.mapIndexed { i, step -> "${i + 1}. $step\n" }.joinToString("") +
            "Notes: ${source.notes}\n" +
            "\"\"\"\n\n" +
            "Respond with ONLY a JSON object, no markdown, in exactly this shape:\n" +
            "$JSON_SHAPE\n\n" +
            "Rules:\n" +
            "- Translate EVERYTHING into $langName, including the dish name " +
            "(translate it, or transliterate it naturally using $script).\n" +
            "- \"quantity\": preserve EXACTLY — the same numbers and the same " +
            "amounts. \"500 g\" stays a 500-gram amount, \"2 cups\" stays two cups. The " +
            "unit words may be written naturally in $langName, but a quantity's " +
            "VALUE must never change: never round it, drop it, or invent one.\n" +
            "- Keep the SAME ingredients in the SAME order and the SAME steps in " +
            "the SAME order. Add nothing, remove nothing.\n" +
            "- \"quantity not clear\" means the amount was not written; render " +
            "that same meaning naturally in $langName."
    }

    /**
     * A generic word-for-word text translation, unlike the structured
     * [translatePrompt]: every line is kept, in order, with its numbers.
     */
    fun translateTextPrompt(text: String, targetLang: String = "en"): String {
        // Defaults to "en", the opposite direction to translatePrompt's "ur" default.
        val lang = ReadingLangs.normalize(targetLang)
        val langName = ReadingLangs.englishName(lang)
        val script = ReadingLangs.scriptNote(lang)
        // A blank script note gives the bare language name instead of the name followed by empty
        // parentheses.
        val into = if (script.isBlank()) langName else "$langName ($script)"
        // The reply asked for here is plain translated text, not the JSON shape, so it is not
        // meant for parseDraft or extractJsonObject.
        return "Translate this text into $into, word for word.\n\n" +
            "\"\"\"\n${text.trim()}\n\"\"\"\n\n" +
            "Rules:\n" +
            "- Translate EVERY line, in the same order. Keep every line break.\n" +
            "- Keep every number and every quantity EXACTLY as written. Never round, " +
            "drop or invent one.\n" +
            "- Never summarise, shorten, merge away or skip any of it. " +
            "Reply with ONLY the translated text, no introduction, no explanation, " +
            "no markdown."
    }

    /** JSON object extraction, tolerant to prose around the object. */
    fun extractJsonObject(text: String): Map<String, Any?>? {
        // Taking the first '{' and the last '}' drops any prose or code fences around the object:
        // for "Here it is: {...} Enjoy", only "{...}" is parsed.
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        // No opening brace, no closing brace, or a last '}' that comes before the first '{' all
        // mean there is no object to read.
        if (start < 0 || end <= start) return null
        // Any exception thrown by MiniJson.parse or MiniJson.obj becomes null here, so callers see
        // a missing object rather than a crash.
        return runCatching { MiniJson.obj(MiniJson.parse(text.substring(start, end + 1))) }.getOrNull()
    }

    /**
     * Tolerant parse of model output: takes the complete JSON object, unless
     * the salvaged (possibly truncated) object holds more steps, or as many
     * steps and more ingredients.
     */
    fun parseDraft(output: String): RecipeDraft? {
        // This is null when the reply has no brace pair, fails to parse, or normalizes to an empty
        // draft.
        val complete = extractJsonObject(output)?.let(::draftFromMap)
        val salvaged = salvageDraft(output)
        // When only one route yields a draft, that one is returned, and when both fail the result
        // is null.
        return when {
            complete == null -> salvaged
            salvaged == null -> complete
            // The salvaged draft wins only on strictly more steps, or equal steps and strictly
            // more ingredients: complete 5 steps/8 ingredients vs salvaged 6/3 picks salvaged; 5/8
            // vs 5/9 picks salvaged; an exact tie keeps the complete draft.
            salvaged.steps.size > complete.steps.size ||
                (salvaged.steps.size == complete.steps.size &&
                    salvaged.ingredients.size > complete.ingredients.size) -> salvaged
            else -> complete
        }
    }

    /**
     * Recovers a partial draft from a possibly truncated model object, parsing
     * from the first brace to the end. When the output ends inside an open
     * string in "steps" or "ingredients", the last entry of that section is
     * dropped, since it was cut off. Returns null when nothing usable remains.
     */
    fun salvageDraft(output: String): RecipeDraft? {
        // Unlike extractJsonObject, no closing brace is looked for, so everything after the first
        // '{' goes to the parser.
        val start = output.indexOf('{')
        if (start < 0) return null
        // A parse failure here returns null straight away, so parseDraft falls back to the
        // complete route.
        val map = runCatching { MiniJson.obj(MiniJson.parse(output.substring(start))) }
            .getOrNull() ?: return null
        // An empty object is rejected before normalizing, so there is nothing to trim.
        if (map.isEmpty()) return null
        // This is a var because each trimming step below replaces the draft with a copy.
        var draft = draftFromMap(map) ?: return null
        // Drop the entry the truncation cut through.
        when (unterminatedTail(output)) {
            // Whatever step was parsed last is assumed to be the one the cut went through; for
            // output ending `"steps": ["Boil water", "Add ri`, the last parsed step is removed.
            TailSection.STEPS -> if (draft.steps.isNotEmpty()) {
                draft = draft.copy(steps = draft.steps.dropLast(1))
            }
            // The last ingredient holds the open string, so its name or quantity is incomplete and
            // the whole entry is dropped, unless it had no name yet and draftFromMap dropped it.
            TailSection.INGREDIENTS -> if (draft.ingredients.isNotEmpty() &&
                !MiniJson.str(MiniJson.obj(MiniJson.arr(map["ingredients"]).lastOrNull())["name"]).isNullOrBlank()) {
                // Example: output ending `{"quantity": "2 cu` has no name yet, so draftFromMap
                // already skipped that entry and the complete ingredient before it is kept; output
                // ending `{"quantity": "2 cups", "name": "ri` drops the partial entry.
                draft = draft.copy(ingredients = draft.ingredients.dropLast(1))
            }
            // An open string in title, notes, full_text or another field, or output with every
            // string closed, leaves the parsed draft as it is.
            TailSection.OTHER, null -> Unit
        }
        // If dropping the cut entry left nothing else, the result is null rather than an empty
        // draft.
        return draft.takeIf { !it.isEmpty }
    }

    /**
     * OTHER and a null tail are handled alike by salvageDraft; null only records that no string
     * was left open.
     */
    private enum class TailSection { STEPS, INGREDIENTS, OTHER }

    /**
     * Scans the output once, keeping quote state; start ends up at the opening quote of the last
     * string begun, which is the open one when the scan finishes inside a string.
     */
    private fun unterminatedTail(output: String): TailSection? {
        // Finds the section holding a string the output left open (null when every string is closed).
        var inString = false
        var escape = false
        var start = 0
        for (i in output.indices) {
            val c = output[i]
            if (inString) {
                when {
                    // Inside a string a backslash consumes exactly the next character, so \" does
                    // not end the string and \\ does not escape the quote after it.
                    escape -> escape = false
                    c == '\\' -> escape = true
                    c == '"' -> inString = false
                }
            } else if (c == '"') {
                inString = true
                start = i
            }
        }
        // Every string is closed, so salvageDraft trims nothing.
        if (!inString) return null
        // The key quoted last before the open string names its section.
        val body = output.substring(0, start)
        // The key whose quoted form appears latest wins, and a key that never appears scores -1.
        // For `"ingredients": [{"quantity": "1 cup", "name": "ri`, "name" is latest.
        val header = listOf(
            "title", "cuisine", "servings", "prep_time", "cook_time",
            "ingredients", "quantity", "name", "steps", "notes",
            "category",
        ).maxByOrNull { body.lastIndexOf("\"$it\"") }
            ?: return TailSection.OTHER
        // "quantity" and "name" occur only inside ingredient objects in the shape, so an open
        // string after them belongs to the ingredients section.
        return when (header) {
            "steps" -> TailSection.STEPS
            "ingredients", "quantity", "name" -> TailSection.INGREDIENTS
            else -> TailSection.OTHER
        }
    }

    /** Normalizes an extracted object into a draft, or null when nothing usable came back. */
    fun draftFromMap(m: Map<String, Any?>): RecipeDraft? {
        // An ingredient without a non-blank name is dropped, while an empty quantity is kept as
        // "": {"quantity": "2 cups", "name": " "} disappears, and {"name": "salt"} becomes
        // Ingredient("", "salt").
        val ingredients = MiniJson.arr(m["ingredients"]).mapNotNull { element ->
            val obj = MiniJson.obj(element)
            val name = MiniJson.str(obj["name"])?.trim().orEmpty()
            val quantity = MiniJson.str(obj["quantity"])?.trim().orEmpty()
            // The constructor takes quantity first, matching the JSON shape's key order.
            if (name.isEmpty()) null else Ingredient(quantity, name)
        }
        // A single string is split on newlines and blank lines are dropped, so "Boil\n\nAdd salt"
        // becomes two steps; array entries may be strings or objects.
        val steps = when (val raw = m["steps"]) {
            is String -> raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
            else -> MiniJson.arr(raw).mapNotNull { element ->
                MiniJson.str(element)?.trim()?.takeIf { it.isNotEmpty() }
                    ?: run {
                        // For an object entry, the first non-blank value among step, text,
                        // instruction, method and description, in that order, is used; entries
                        // matching none are dropped.
                        val obj = MiniJson.obj(element)
                        listOf("step", "text", "instruction", "method", "description")
                            .firstNotNullOfOrNull { key -> MiniJson.str(obj[key])?.trim()?.takeIf { it.isNotEmpty() } }
                    }
            }
        }
        // Every missing or non-string field becomes a trimmed empty string, except category, which
        // passes the raw nullable value to Categories.normalize.
        val draft = RecipeDraft(
            title = MiniJson.str(m["title"])?.trim().orEmpty(),
            cuisine = MiniJson.str(m["cuisine"])?.trim().orEmpty(),
            servings = MiniJson.str(m["servings"])?.trim().orEmpty(),
            prepTime = MiniJson.str(m["prep_time"])?.trim().orEmpty(),
            cookTime = MiniJson.str(m["cook_time"])?.trim().orEmpty(),
            ingredients = ingredients,
            steps = steps,
            notes = MiniJson.str(m["notes"])?.trim().orEmpty(),
            category = Categories.normalize(MiniJson.str(m["category"])),
            fullText = MiniJson.str(m["full_text"])?.trim().orEmpty(),
        )
        // Returns null when RecipeDraft.isEmpty holds, which both parse routes treat as nothing
        // usable.
        return draft.takeIf { !it.isEmpty }
    }

    /** A draft as a JSON-ready map, keyed like the prompts' JSON shape. */
    fun draftToMap(d: RecipeDraft): Map<String, Any?> = linkedMapOf(
        "title" to d.title,
        "cuisine" to d.cuisine,
        "servings" to d.servings,
        "prep_time" to d.prepTime,
        "cook_time" to d.cookTime,
        "ingredients" to d.ingredients.map { linkedMapOf("quantity" to it.quantity, "name" to it.name) },
        "steps" to d.steps,
        "notes" to d.notes,
        "category" to d.category,
        "full_text" to d.fullText,
    )
}
