/*
 * Holds a fixed table of seven color palettes, each keyed by a string id and carrying display
 * names, a style resource name and packed ARGB Int colors. The colors are written as hex strings
 * and converted once, when the object initializes. Hex handles opaque six-digit values, and ARGB
 * handles eight-digit values that keep their own alpha. Lookups go through byId, which normalizeId
 * builds on, so an id that is null or matches no palette resolves to the palette named by
 * DEFAULT_ID instead of failing.
 */
package com.dalnetra.app

/**
 * جدول تم‌های رنگی برنامه (۷ پالت). هر پالت یک id پایدار، نام انگلیسی و اردو، نام
 * استایل `Theme.RecipeBook.*` و رنگ‌هایش را به‌صورت Int (0xAARRGGBB) نگه می‌دارد.
 * شناسهٔ ناشناخته همیشه به تم کلاسیک برمی‌گردد.
 */
object Themes {

    /** یک پالت رنگی واحد + شناسهٔ پایدار. */
    data class Palette(
        val id: String,
        val nameEn: String,
        val nameUr: String,
        val styleResName: String,
        val primary: Int,
        val deep: Int,
        val header: Int,
        val soft: Int,
        val bg: Int,
        val paper: Int,
        val accent: Int,
        val accentDark: Int,
        val textPrimary: Int,
        val textSecondary: Int,
        val divider: Int,
        val onHeaderSoft: Int,
        val chipPressed: Int,
        val panel: Int,
        val dark: Boolean = false
    )

    /** رنگ ۶ رقمی RRGGBB را با آلفای کامل (FF) برمی‌گرداند. */
    private fun Hex(s: String): Int = (s.removePrefix("#").toLong(16) or 0xFF000000L).toInt()

    /** رنگ ۸ رقمی AARRGGBB را با همان آلفای داده‌شده برمی‌گرداند. */
    private fun ARGB(s: String): Int = s.removePrefix("#").toLong(16).toInt()

    /**
     * The order here is the order ids() returns, and byId takes the first entry whose id matches,
     * so a repeated id would hide every later palette that uses it. Worked example: Hex("#215732")
     * parses to 0x215732 and ORs in 0xFF000000 to get 0xFF215732. The toInt conversion makes that
     * a negative Int because the alpha's top bit is set. ARGB("#F2FBF5EA") keeps the F2 alpha as
     * given. Only the midnight entry sets dark to true; the others take the false default.
     */
    val LIST: List<Palette> = listOf(
        Palette(
            id = "classic", nameEn = "Classic Green", nameUr = "کلاسک سبز",
            styleResName = "Theme.RecipeBook.Classic",
            primary = Hex("#215732"), deep = Hex("#173F24"), header = Hex("#215732"),
            soft = Hex("#E4EFE4"), bg = Hex("#FBF5EA"), paper = Hex("#FFFDF8"),
            accent = Hex("#D96C1E"), accentDark = Hex("#B5570F"),
            textPrimary = Hex("#2E2A26"), textSecondary = Hex("#8A7D6B"),
            divider = Hex("#E7DCC8"), onHeaderSoft = Hex("#CDE3D2"), chipPressed = Hex("#F1E8D8"),
            panel = ARGB("#F2FBF5EA")
        ),
        Palette(
            id = "royal", nameEn = "Royal Purple", nameUr = "شاہی بنفشی",
            styleResName = "Theme.RecipeBook.Royal",
            primary = Hex("#5E35B1"), deep = Hex("#321C66"), header = Hex("#4527A0"),
            soft = Hex("#E9E2F7"), bg = Hex("#F8F5FC"), paper = Hex("#FFFFFF"),
            accent = Hex("#E8A020"), accentDark = Hex("#B97A0E"),
            textPrimary = Hex("#2A2438"), textSecondary = Hex("#837A99"),
            divider = Hex("#DCD2EE"), onHeaderSoft = Hex("#D5C8F2"), chipPressed = Hex("#EFE8FA"),
            panel = ARGB("#F2F8F5FC")
        ),
        Palette(
            id = "ocean", nameEn = "Ocean Blue", nameUr = "سمندری نیلا",
            styleResName = "Theme.RecipeBook.Ocean",
            primary = Hex("#1565C0"), deep = Hex("#0D3B73"), header = Hex("#0F4C8C"),
            soft = Hex("#E1EEFA"), bg = Hex("#F4F9FE"), paper = Hex("#FFFFFF"),
            accent = Hex("#EF7D1A"), accentDark = Hex("#C25E08"),
            textPrimary = Hex("#22303E"), textSecondary = Hex("#71869A"),
            divider = Hex("#CFE0F0"), onHeaderSoft = Hex("#C4DCF5"), chipPressed = Hex("#EAF3FC"),
            panel = ARGB("#F2F4F9FE")
        ),
        Palette(
            id = "sunset", nameEn = "Sunset Orange", nameUr = "غروب نارنجی",
            styleResName = "Theme.RecipeBook.Sunset",
            primary = Hex("#D9620B"), deep = Hex("#8F3400"), header = Hex("#B34A02"),
            soft = Hex("#FDEBDD"), bg = Hex("#FFF8F2"), paper = Hex("#FFFFFF"),
            accent = Hex("#2E7D32"), accentDark = Hex("#1F5C24"),
            textPrimary = Hex("#33261C"), textSecondary = Hex("#97816C"),
            divider = Hex("#F3DCC8"), onHeaderSoft = Hex("#FBD9BE"), chipPressed = Hex("#FBE3D3"),
            panel = ARGB("#F2FFF8F2")
        ),
        Palette(
            id = "rose", nameEn = "Rose Pink", nameUr = "گلابی",
            styleResName = "Theme.RecipeBook.Rose",
            primary = Hex("#C2185B"), deep = Hex("#7E0E3B"), header = Hex("#A81250"),
            soft = Hex("#FBE4EE"), bg = Hex("#FEF6F9"), paper = Hex("#FFFFFF"),
            accent = Hex("#00897B"), accentDark = Hex("#00695C"),
            textPrimary = Hex("#37222B"), textSecondary = Hex("#9A7E8A"),
            divider = Hex("#F3D3DF"), onHeaderSoft = Hex("#F6CBDC"), chipPressed = Hex("#FBE9F1"),
            panel = ARGB("#F2FEF6F9")
        ),
        Palette(
            id = "teal", nameEn = "Teal", nameUr = "فیروزی",
            styleResName = "Theme.RecipeBook.Teal",
            primary = Hex("#00796B"), deep = Hex("#00463E"), header = Hex("#00695C"),
            soft = Hex("#DFF2EF"), bg = Hex("#F3FAF8"), paper = Hex("#FFFFFF"),
            accent = Hex("#F26D21"), accentDark = Hex("#C24E0B"),
            textPrimary = Hex("#22332F"), textSecondary = Hex("#74908A"),
            divider = Hex("#CBE6E0"), onHeaderSoft = Hex("#C2E6DE"), chipPressed = Hex("#E6F4F1"),
            panel = ARGB("#F2F3FAF8")
        ),
        Palette(
            id = "midnight", nameEn = "Midnight Dark", nameUr = "آدھی رات",
            styleResName = "Theme.RecipeBook.Midnight",
            primary = Hex("#3D5AFE"), deep = Hex("#10142E"), header = Hex("#1B2144"),
            soft = Hex("#2A2F45"), bg = Hex("#141828"), paper = Hex("#1E2233"),
            accent = Hex("#FFB300"), accentDark = Hex("#FFC94D"),
            textPrimary = Hex("#EDEFF5"), textSecondary = Hex("#A9AEC2"),
            divider = Hex("#343A56"), onHeaderSoft = Hex("#B9C2E8"), chipPressed = Hex("#2A2F45"),
            panel = ARGB("#F22A2F45"),
            dark = true
        )
    )

    /**
     * This must equal the id of an entry in LIST, because byId falls back with first, which throws
     * NoSuchElementException when nothing matches.
     */
    const val DEFAULT_ID = "classic"

    /**
     * Resolves in two passes. The first search compares with ==, so a null id matches nothing and
     * falls through to the fallback, which returns the classic entry. For example, byId("ocean")
     * returns the Ocean Blue palette, while byId("Ocean") or byId(null) returns Classic Green,
     * since the match is exact and case-sensitive.
     */
    fun byId(id: String?): Palette = LIST.firstOrNull { it.id == id } ?: LIST.first { it.id == DEFAULT_ID }

    /** مقدار خام پریفرنس را همیشه به یک id معتبر تبدیل می‌کند (ورودی خراب/ناشناخته → کلاسیک). */
    fun normalizeId(id: String?): String = byId(id).id

    /** همهٔ شناسه‌های معتبر. */
    fun ids(): List<String> = LIST.map { it.id }
}
