@file:JvmName("AppContextKt")

package com.dalnetra.app

import android.content.Context

/**
 * Resolves a color theme id to its style resource by resource name. Unknown or
 * missing styles fall back to the default theme.
 */
fun Context.themeStyleRes(themeId: String): Int {
    val name = Themes.byId(themeId).styleResName
    // getIdentifier returns 0 when this package has no style by that name, which selects the
    // default theme.
    val resolved = resources.getIdentifier(name, "style", packageName)
    return if (resolved != 0) resolved else R.style.Theme_RecipeBook
}
