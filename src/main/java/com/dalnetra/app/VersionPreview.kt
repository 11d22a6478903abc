package com.dalnetra.app

/**
 * تصمیم‌های خالص (بدون Context/Activity) برای دکمهٔ نسخهٔ هر ردیف: چه کاری با لمس انجام شود
 * و نسخهٔ یک زبان از کدام منبع خوانده شود.
 */
object VersionPreview {

    enum class TapAction {
        /** هنوز نسخه‌ای نیست → ساخت نسخه. */
        GENERATE,
        /** نسخه هست و پیش‌نمایش بسته است → نمایش پیش‌نمایش. */
        SHOW,
        /** نسخه هست و پیش‌نمایش باز است → بستن پیش‌نمایش. */
        HIDE
    }

    /** بدون نسخه → ساخت؛ با نسخه → نمایش یا مخفی‌کردن پیش‌نمایش. */
    fun tapAction(hasVersion: Boolean, isPreviewing: Boolean): TapAction = when {
        // This check comes first, so without a version the result is GENERATE even when
        // isPreviewing is true.
        !hasVersion -> TapAction.GENERATE
        isPreviewing -> TapAction.HIDE
        else -> TapAction.SHOW
    }

    /**
     * نسخهٔ زبان [lang]: draft همین جلسه (اگر باشد) بر نسخهٔ ذخیره‌شده در [stored] ارجحیت دارد؛
     * در غیر این صورت نسخهٔ ذخیره‌شده، یا null.
     */
    fun resolve(sessionVersions: Map<String, RecipeDraft?>, stored: Recipe?, lang: String): RecipeVersion? {
        // Normalizing once keeps the session map and the stored lookup on the same key.
        val key = ReadingLangs.normalize(lang)
        // A key mapped to null falls through to the stored version.
        sessionVersions[key]?.let { return RecipeVersion.fromDraft(it) }
        return stored?.versionFor(key)
    }
}
