package com.dalnetra.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.Button

/**
 * Wires the shared navigation bar (layout nav_bar) of a screen: texts, the
 * palette's colours, and a click that opens each main screen.
 */
object NavChrome {

    private class Item(val key: String, val id: Int, val label: Int, val screen: Class<out Activity>)

    private val ITEMS = listOf(
        Item("home", R.id.navHome, R.string.nav_home, MainActivity::class.java),
        Item("online", R.id.navOnline, R.string.nav_online, OnlineSearchActivity::class.java),
        Item("youtube", R.id.navYoutube, R.string.nav_youtube, YouTubeImportActivity::class.java),
        Item("audio", R.id.navAudio, R.string.nav_audio, AudioImportActivity::class.java),
        Item("account", R.id.navAccount, R.string.nav_account, AccountActivity::class.java)
    )

    /** [selected] ("home", "online", "youtube", "audio", "account" or null) is marked and does nothing. */
    fun attach(activity: Activity, selected: String?) {
        // A layout without the bar is left as it is.
        val first = activity.findViewById<Button?>(R.id.navHome) ?: return
        val palette = Prefs.theme(activity)
        val style = Prefs.iconStyle(activity)
        (first.parent as View).setBackgroundColor(palette.header)
        for (item in ITEMS) {
            val button = activity.findViewById<Button?>(item.id) ?: continue
            button.text = Icons.glyph(item.key, style) + "\n" + activity.getString(item.label)
            val on = item.key == selected
            button.isSelected = on
            button.setTextColor(if (on) Color.WHITE else palette.onHeaderSoft)
            button.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
            button.setOnClickListener(
                if (on) null else View.OnClickListener { activity.startActivity(Intent(activity, item.screen)) }
            )
        }
    }
}
