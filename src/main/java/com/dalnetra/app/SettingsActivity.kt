/*
 * Shows the saved preferences in two text fields and three spinners, and writes all five back
 * together when Save is pressed, then closes. Each spinner is filled from a fixed list
 * (I18n.LANGS, Themes.LIST, Icons.STYLES). On save, the selected position indexes that same list,
 * so the displayed order and the stored values must stay in step. Back closes without writing
 * anything.
 */
package com.dalnetra.app

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

/**
 * Settings: Replicate token, app language, colour theme, icon style and speech language.
 * Saving stores them; screens pick them up when they are created again.
 */
class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        fixBackArrow()
        NavChrome.attach(this, null)
        val lang = Prefs.appLang(this)
        val style = Prefs.iconStyle(this)
        val etToken = findViewById<EditText>(R.id.etToken)
        val etSpeech = findViewById<EditText>(R.id.etSpeech)
        val spLang = findViewById<Spinner>(R.id.spLang)
        val spTheme = findViewById<Spinner>(R.id.spTheme)
        val spIcons = findViewById<Spinner>(R.id.spIcons)

        etToken.setText(Prefs.token(this))
        etSpeech.setText(Prefs.speechLang(this))
        spLang.adapter = adapter(I18n.LANGS.map { I18n.langName(it) })
        spLang.setSelection(I18n.LANGS.indexOf(lang))
        // Theme names show in Urdu only when the current app language is ur, and in English
        // otherwise.
        spTheme.adapter = adapter(Themes.LIST.map { if (lang == "ur") it.nameUr else it.nameEn })
        spTheme.setSelection(Themes.LIST.indexOfFirst { it.id == Prefs.themeId(this) })
        // Each style is shown with its own scan glyph as a preview.
        spIcons.adapter = adapter(Icons.STYLES.map { Icons.glyph("scan", it) + "  " + it })
        spIcons.setSelection(Icons.STYLES.indexOf(style))

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnSave).apply {
            text = Icons.glyph("save", style) + "  " + getString(R.string.settings_save)
            setOnClickListener {
                // The token is stored as typed, while the speech language is trimmed first.
                Prefs.setToken(this@SettingsActivity, etToken.text.toString())
                Prefs.setAppLang(this@SettingsActivity, I18n.LANGS[spLang.selectedItemPosition])
                Prefs.setThemeId(this@SettingsActivity, Themes.LIST[spTheme.selectedItemPosition].id)
                Prefs.setIconStyle(this@SettingsActivity, Icons.STYLES[spIcons.selectedItemPosition])
                Prefs.setSpeechLang(this@SettingsActivity, etSpeech.text.toString().trim())
                finish()
            }
        }
    }

    private fun adapter(items: List<String>) =
        ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)
}
