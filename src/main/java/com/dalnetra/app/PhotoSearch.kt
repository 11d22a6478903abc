package com.dalnetra.app

import java.net.URLEncoder
import java.util.Locale

/**
 * "Foto Online" — cari foto untuk nama resep lewat dua pencari:
 *
 *  - Openverse: REST, hasil gambar beserta judul & penyedianya.
 *  - Wikimedia Commons: `generator=search` pada namespace File, diperkaya
 *    URL/dimensi lewat `prop=imageinfo`.
 *
 * Hanya URL gambar langsung (.jpg/.jpeg/.png/.webp) yang diterima.
 *
 * Builder URL + parser JSON via MiniJson, tanpa ketergantungan Android.
 */
object PhotoSearch {

    /**
     * This one cap is the default for the Openverse page size, the Wikimedia limit and the merge.
     */
    const val MAX_RESULTS = 6

    /** Satu hasil foto: [imageUrl] = gambar penuh (URL sumber), [thumbUrl] =
     * versi kecil untuk preview. */
    data class PhotoResult(
        val imageUrl: String,
        val thumbUrl: String,
        val title: String,
        val source: String,
    )

    /** Hasil ambil-dan-unduh: foto, kosong (tak ada hasil), atau gagal. */
    sealed class Outcome {
        data class Ok(val photos: List<PhotoResult>) : Outcome()
        object Empty : Outcome()
        object Err : Outcome()
    }

    private const val OPENVERSE_BASE = "https://api.openverse.org/v1/images/"
    private const val WIKIMEDIA_BASE = "https://commons.wikimedia.org/w/api.php"

    fun openverseUrl(query: String, pageSize: Int = MAX_RESULTS): String =
        "$OPENVERSE_BASE?q=${URLEncoder.encode(query.trim(), "UTF-8")}&page_size=$pageSize"

    /** `generator=search` memberi hasil ranking mesin pencari Commons; cukup
     * batasi jumlahnya. `iiurlwidth`/`thumburl` = versi mengecil server-side
     * untuk preview. */
    fun wikimediaUrl(query: String, limit: Int = MAX_RESULTS): String =
        "$WIKIMEDIA_BASE?action=query" +
            "&generator=search" +
            "&gsrsearch=${URLEncoder.encode(query.trim(), "UTF-8")}" +
            "&gsrnamespace=6" +
            "&prop=imageinfo" +
            "&iiprop=url%7Csize" +
            "&iiurlwidth=800" +
            "&format=json&gsrlimit=$limit"

    /** Hanya URL gambar langsung (.jpg/.jpeg/.png/.webp), tanpa query/fragmen. */
    fun isImageUrl(url: String): Boolean {
        val p = url.lowercase(Locale.ROOT).substringBefore('?').substringBefore('#')
        return p.endsWith(".jpg") || p.endsWith(".jpeg") ||
            p.endsWith(".png") || p.endsWith(".webp")
    }

    /** Urai JSON Openverse → daftar hasil ber-gambar. */
    fun parseOpenverse(json: String): List<PhotoResult> {
        val root = MiniJson.obj(MiniJson.parse(json))
        return MiniJson.arr(root["results"]).mapNotNull { item ->
            val o = MiniJson.obj(item)
            // A missing url becomes "", and isImageUrl then rejects it.
            val url = MiniJson.str(o["url"]).orEmpty()
            if (!isImageUrl(url)) return@mapNotNull null
            // Openverse has no separate thumbnail here, so the full URL doubles as the preview.
            PhotoResult(url, url, MiniJson.str(o["title"]).orEmpty(),
                MiniJson.str(o["provider"]).orEmpty())
        }
    }

    /** Urai JSON Wikimedia (`generator=search`) → hasil ber-gambar.
     *
     * Bentuk: `query.pages` bukan daftar, melainkan objek kunci-id_halaman yang
     * nilainya tiap halaman File tercocok; tiap halaman membawa `imageinfo`
     * (elemen pertama dipakai). `thumburl` jadi thumb, atau URL penuh bila
     * kosong. Judul: tanpa awalan "File:" dan ekstensi, '_' jadi spasi. */
    fun parseWikimedia(json: String): List<PhotoResult> {
        val root = MiniJson.obj(MiniJson.parse(json))
        val pages = MiniJson.obj(MiniJson.obj(root["query"])["pages"])
        return pages.values.mapNotNull { pageRaw ->
            val page = MiniJson.obj(pageRaw)
            // Pages without imageinfo are dropped.
            val info = MiniJson.arr(page["imageinfo"]).firstOrNull()?.let { MiniJson.obj(it) }
                ?: return@mapNotNull null
            val url = MiniJson.str(info["url"]).orEmpty()
            if (!isImageUrl(url)) return@mapNotNull null
            // Example: "File:Nasi_goreng.jpg" becomes "Nasi goreng". A title with no '.' is kept
            // whole.
            val title = MiniJson.str(page["title"]).orEmpty()
                .removePrefix("File:").substringBeforeLast('.').replace('_', ' ')
            // A blank thumburl falls back to the full image URL.
            PhotoResult(url, MiniJson.str(info["thumburl"]).orEmpty().ifBlank { url }, title, "wikimedia")
        }
    }

    /** Gabung dua daftar hasil, dedup per URL gambar, plafon [max]. Urutan
     * input = prioritas. */
    fun merge(primary: List<PhotoResult>, fallback: List<PhotoResult>, max: Int = MAX_RESULTS): List<PhotoResult> {
        val seen = HashSet<String>()
        val out = ArrayList<PhotoResult>()
        // Primary entries come first, so on a duplicate URL the primary entry is kept. Example: 4
        // primary and 5 fallback with one shared URL gives the 4 primary plus the first 2 new
        // fallback results, capped at 6. A max of 0 or less gives an empty list.
        for (p in primary + fallback) {
            if (out.size >= max) break
            if (seen.add(p.imageUrl)) out.add(p)
        }
        return out
    }
}
