/*
 * Stores a recipe book as one JSON document holding a "recipes" array and an optional "folders"
 * list, and turns stored relative media paths into files under filesDir. Recipes are turned into
 * ordered maps and written with MiniJson. Reading goes back through the same maps, and missing or
 * malformed fields fall back to empty values. Every write passes through writeBook. It refuses to
 * overwrite a book it cannot parse, sorts recipes newest first and writes through a temp file.
 * save and saveFolders each re-read the other half of the book from disk, so one call keeps the
 * other's data.
 */
package com.dalnetra.app

import java.io.File
import java.io.IOException

/**
 * Recipe book storage: one JSON file plus media directories under filesDir.
 * [load]/[loadFolders]/[save]/[saveFolders] do file I/O; the rest is pure.
 */
object Store {
    const val DATA_FILE = "recipes.json"

    fun dataFile(filesDir: File): File = File(filesDir, DATA_FILE)
    /**
     * mkdirs runs on every call, creating the directory if it is missing. The File is returned
     * whether or not creation succeeded.
     */
    fun photosDir(filesDir: File): File = File(filesDir, "photos").apply { mkdirs() }
    fun pagesDir(filesDir: File): File = File(filesDir, "pages").apply { mkdirs() }
    fun videosDir(filesDir: File): File = File(filesDir, "videos").apply { mkdirs() }
    fun audiosDir(filesDir: File): File = File(filesDir, "audios").apply { mkdirs() }

    /**
     * The stored path is relative and is resolved against filesDir. Null means the recipe has no
     * photo.
     */
    fun photoFile(filesDir: File, recipe: Recipe): File? =
        recipe.photoRel?.let { File(filesDir, it) }

    /** Primary page photo, if any. */
    fun pageFile(filesDir: File, recipe: Recipe): File? =
        recipe.pagePhotoRel?.let { File(filesDir, it) }

    /** Every page photo in order. */
    fun pageFiles(filesDir: File, recipe: Recipe): List<File> =
        recipe.allPagePhotoRels.map { File(filesDir, it) }

    fun videoFile(filesDir: File, recipe: Recipe): File? =
        recipe.videoRel?.let { File(filesDir, it) }

    fun audioFile(filesDir: File, recipe: Recipe): File? =
        recipe.audioRel?.let { File(filesDir, it) }

    // -- Pure serialization --

    private fun versionToMap(v: RecipeVersion): Map<String, Any?> = linkedMapOf(
        "title" to v.title, "cuisine" to v.cuisine, "servings" to v.servings,
        "prepTime" to v.prepTime, "cookTime" to v.cookTime,
        "ingredients" to v.ingredients.map {
            // A LinkedHashMap keeps quantity before name in iteration order.
            linkedMapOf<String, Any?>("quantity" to it.quantity, "name" to it.name)
        },
        "steps" to v.steps, "notes" to v.notes,
    )

    /**
     * Fields that are missing, or for which MiniJson.str gives null, become empty strings. Step
     * entries that give null are dropped rather than kept as blanks.
     */
    private fun versionFromMap(m: Map<String, Any?>) = RecipeVersion(
        title = MiniJson.str(m["title"]).orEmpty(),
        cuisine = MiniJson.str(m["cuisine"]).orEmpty(),
        servings = MiniJson.str(m["servings"]).orEmpty(),
        prepTime = MiniJson.str(m["prepTime"]).orEmpty(),
        cookTime = MiniJson.str(m["cookTime"]).orEmpty(),
        ingredients = MiniJson.arr(m["ingredients"]).map {
            // Each ingredient element is coerced to an object, and a missing quantity or name
            // becomes an empty string.
            val im = MiniJson.obj(it)
            Ingredient(MiniJson.str(im["quantity"]).orEmpty(), MiniJson.str(im["name"]).orEmpty())
        },
        steps = MiniJson.arr(m["steps"]).mapNotNull { MiniJson.str(it) },
        notes = MiniJson.str(m["notes"]).orEmpty(),
    )

    /**
     * Scalar fields are written even when null. pagePhotosRel, versions and pageText are added
     * only when non-empty, so older books without them round-trip unchanged.
     */
    fun recipeToMap(r: Recipe): Map<String, Any?> = linkedMapOf<String, Any?>(
        "id" to r.id,
        "title" to r.title,
        "cuisine" to r.cuisine,
        "servings" to r.servings,
        "prepTime" to r.prepTime,
        "cookTime" to r.cookTime,
        "ingredients" to r.ingredients.map {
            linkedMapOf<String, Any?>("quantity" to it.quantity, "name" to it.name)
        },
        "steps" to r.steps,
        "notes" to r.notes,
        "category" to r.category,
        "photoRel" to r.photoRel,
        "pagePhotoRel" to r.pagePhotoRel,
        "videoRel" to r.videoRel,
        "audioRel" to r.audioRel,
        "createdAt" to r.createdAt,
        "updatedAt" to r.updatedAt,
        "youtubeUrl" to r.youtubeUrl,
        "titleUr" to r.titleUr,
        "cuisineUr" to r.cuisineUr,
        "servingsUr" to r.servingsUr,
        "prepTimeUr" to r.prepTimeUr,
        "cookTimeUr" to r.cookTimeUr,
        "ingredientsUr" to r.ingredientsUr.map {
            linkedMapOf<String, Any?>("quantity" to it.quantity, "name" to it.name)
        },
        "stepsUr" to r.stepsUr,
        "notesUr" to r.notesUr,
    ).also { map ->
        if (r.pagePhotosRel.isNotEmpty()) map["pagePhotosRel"] = r.pagePhotosRel
        // Versions listed in ReadingLangs.TRANSLATABLE come first, in that list's order. Any other
        // keys follow in the map's own order.
        if (r.versions.isNotEmpty()) {
            map["versions"] = LinkedHashMap<String, Any?>().also { vm ->
                for (code in ReadingLangs.TRANSLATABLE) {
                    r.versions[code]?.let { vm[code] = versionToMap(it) }
                }
                // parseVersions reads only the TRANSLATABLE codes, so keys written here that are
                // outside that list are not restored on load.
                r.versions.forEach { (k, v) -> if (k !in vm) vm[k] = versionToMap(v) }
            }
        }
        // Page text: stored only when non-blank.
        if (r.pageText.isNotBlank()) map["pageText"] = r.pageText
    }

    @JvmOverloads
    fun recipeFromMap(m: Map<String, Any?>, custom: List<String> = emptyList()): Recipe = Recipe(
        id = MiniJson.str(m["id"]).orEmpty(),
        title = MiniJson.str(m["title"]).orEmpty(),
        cuisine = MiniJson.str(m["cuisine"]).orEmpty(),
        servings = MiniJson.str(m["servings"]).orEmpty(),
        prepTime = MiniJson.str(m["prepTime"]).orEmpty(),
        cookTime = MiniJson.str(m["cookTime"]).orEmpty(),
        ingredients = MiniJson.arr(m["ingredients"]).map {
            val im = MiniJson.obj(it)
            Ingredient(MiniJson.str(im["quantity"]).orEmpty(), MiniJson.str(im["name"]).orEmpty())
        },
        steps = MiniJson.arr(m["steps"]).mapNotNull { MiniJson.str(it) },
        notes = MiniJson.str(m["notes"]).orEmpty(),
        category = Categories.normalize(MiniJson.str(m["category"]), custom),
        photoRel = MiniJson.str(m["photoRel"]),
        pagePhotoRel = MiniJson.str(m["pagePhotoRel"]),
        videoRel = MiniJson.str(m["videoRel"]),
        audioRel = MiniJson.str(m["audioRel"]),
        createdAt = MiniJson.num(m["createdAt"]).toLong(),
        updatedAt = MiniJson.num(m["updatedAt"]).toLong(),
        youtubeUrl = MiniJson.str(m["youtubeUrl"]),
        pagePhotosRel = MiniJson.arr(m["pagePhotosRel"]).mapNotNull { MiniJson.str(it) }.filter { it.isNotBlank() },
        // A missing "versions" key yields no versions.
        versions = parseVersions(m["versions"]),
        titleUr = MiniJson.str(m["titleUr"]).orEmpty(),
        cuisineUr = MiniJson.str(m["cuisineUr"]).orEmpty(),
        servingsUr = MiniJson.str(m["servingsUr"]).orEmpty(),
        prepTimeUr = MiniJson.str(m["prepTimeUr"]).orEmpty(),
        cookTimeUr = MiniJson.str(m["cookTimeUr"]).orEmpty(),
        ingredientsUr = MiniJson.arr(m["ingredientsUr"]).map {
            val im = MiniJson.obj(it)
            Ingredient(MiniJson.str(im["quantity"]).orEmpty(), MiniJson.str(im["name"]).orEmpty())
        },
        stepsUr = MiniJson.arr(m["stepsUr"]).mapNotNull { MiniJson.str(it) },
        notesUr = MiniJson.str(m["notesUr"]).orEmpty(),
        pageText = MiniJson.str(m["pageText"]).orEmpty(),
    )

    /**
     * Returns an empty map for a null value, a non-object value or an object with no usable codes.
     */
    private fun parseVersions(raw: Any?): Map<String, RecipeVersion> {
        if (raw == null) return emptyMap()
        // Any exception from MiniJson.obj is caught and treated as having no versions.
        val vm = runCatching { MiniJson.obj(raw) }.getOrNull() ?: return emptyMap()
        val out = LinkedHashMap<String, RecipeVersion>()
        for (code in ReadingLangs.TRANSLATABLE) {
            val v = vm[code] ?: continue
            // A malformed entry, or a version whose isEmpty is true, is skipped instead of failing
            // the whole recipe.
            runCatching { versionFromMap(MiniJson.obj(v)) }.getOrNull()
                ?.takeIf { !it.isEmpty }?.let { out[code] = it }
        }
        return out
    }

    /**
     * Sanitized folders are stored beside the recipes. Categories.sanitizeCustomFolders decides
     * what survives.
     */
    @JvmOverloads
    fun serialize(recipes: List<Recipe>, customFolders: List<String> = emptyList()): String {
        val doc = linkedMapOf<String, Any?>(
            "recipes" to recipes.map { recipeToMap(it) },
        )
        // Omitted when empty, so books that never used folders stay byte-identical.
        val folders = Categories.sanitizeCustomFolders(customFolders)
        if (folders.isNotEmpty()) doc["folders"] = folders
        return MiniJson.write(doc)
    }

    /** User-defined folder names stored with the book. */
    fun parseFolders(json: String): List<String> {
        // Blank text, such as that from an unreadable file, yields no folders.
        if (json.isBlank()) return emptyList()
        // Text that cannot be parsed, or whose top level is not an object, also yields no folders.
        val doc = runCatching { MiniJson.obj(MiniJson.parse(json)) }.getOrNull() ?: return emptyList()
        return Categories.sanitizeCustomFolders(MiniJson.arr(doc["folders"]).mapNotNull { MiniJson.str(it) })
    }

    fun parse(json: String): List<Recipe> {
        if (json.isBlank()) return emptyList()
        val doc = runCatching { MiniJson.obj(MiniJson.parse(json)) }.getOrNull() ?: return emptyList()
        // The text is parsed a second time to get the folder list, so that custom folder names are
        // known while each recipe's category is normalized.
        val folders = parseFolders(json)
        // Recipes whose id ends up empty are dropped. For example, an entry with no "id" key reads
        // as "" and is discarded.
        return MiniJson.arr(doc["recipes"])
            .map { recipeFromMap(MiniJson.obj(it), folders) }
            .filter { it.id.isNotEmpty() }
    }

    // -- File I/O --

    fun load(filesDir: File): List<Recipe> {
        val f = dataFile(filesDir)
        // A missing file is a new, empty book.
        if (!f.exists()) return emptyList()
        // A read error becomes "", which parse turns into an empty list. That is why writeBook
        // checks the file before overwriting it.
        return parse(runCatching { f.readText() }.getOrDefault(""))
    }

    /** User-defined folder names stored with the book (see [Categories]). */
    fun loadFolders(filesDir: File): List<String> {
        val f = dataFile(filesDir)
        if (!f.exists()) return emptyList()
        // Same read fallback as load: an unreadable file gives no folders.
        return parseFolders(runCatching { f.readText() }.getOrDefault(""))
    }

    /**
     * The folders currently on disk are read first, so saving recipes keeps them.
     */
    fun save(filesDir: File, recipes: List<Recipe>) = writeBook(filesDir, recipes, loadFolders(filesDir))

    /** Saves the folder list, keeping the recipes already in the book. */
    fun saveFolders(filesDir: File, folders: List<String>) = writeBook(filesDir, load(filesDir), folders)

    private fun writeBook(filesDir: File, recipes: List<Recipe>, folders: List<String>) {
        // A book that can't be read or parsed loads as empty, so writing now would replace every
        // recipe in it: the write is refused and the file kept.
        val book = dataFile(filesDir)
        // runCatching covers both the read and the parse, so either failure raises IOException and
        // leaves the file untouched.
        if (book.exists() && runCatching { MiniJson.parse(book.readText()) }.isFailure) throw IOException("$DATA_FILE can't be read")
        // The sort key is the larger of the two timestamps. A recipe created at 100 and updated at
        // 500 sorts before one created at 300 and updated at 0. The sort is stable, so ties keep
        // their input order.
        val data = recipes.sortedByDescending { maxOf(it.createdAt, it.updatedAt) }
        // Write to a temp file then rename; fall back to a direct write if the rename fails.
        val tmp = File(filesDir, "$DATA_FILE.tmp")
        // The temp file is recipes.json.tmp in the same directory as the book.
        tmp.writeText(serialize(data, folders))
        // renameTo reports failure by returning false rather than throwing.
        if (!tmp.renameTo(dataFile(filesDir))) {
            // The fallback serializes again and writes straight to the book, then the temp copy is
            // removed.
            dataFile(filesDir).writeText(serialize(data, folders))
            tmp.delete()
        }
    }

    // -- Pure list ops --

    fun upsert(recipes: List<Recipe>, recipe: Recipe): List<Recipe> =
        recipes.filterNot { it.id == recipe.id } + recipe

    /**
     * Removes every recipe with that id. The list is unchanged if none match.
     */
    fun delete(recipes: List<Recipe>, id: String): List<Recipe> =
        recipes.filterNot { it.id == id }

    /**
     * The id is the timestamp in base 36 followed by the low 16 bits of randomPart in base 36, so
     * the suffix is never negative. For example, nowMs 36 gives "10", and randomPart 0x1FFFF masks
     * to 65535, which is "1ekf", giving "r101ekf".
     */
    fun newId(nowMs: Long, randomPart: Int): String =
        "r" + nowMs.toString(36) + (randomPart and 0xFFFF).toString(36)
}
