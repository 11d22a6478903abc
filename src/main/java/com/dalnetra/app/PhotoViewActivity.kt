/*
 * Shows a recipe photo full screen from a file path passed in the intent, and lets the user share
 * it. onCreate reads the path and caption extras and closes at once when the path is missing or
 * the image cannot be decoded. Otherwise it keeps the File, which share() later hands to other
 * apps as a FileProvider URI with the caption as text.
 */
package com.dalnetra.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView

import androidx.core.content.FileProvider

import java.io.File

/**
 * Layar-penuh untuk melihat foto resep. Tombol Bagikan mengirim foto ke app
 * lain lewat FileProvider.
 */
class PhotoViewActivity : BaseActivity() {

    private var file: File? = null
    private var caption: String = ""

    companion object {
        const val EXTRA_PATH = "photo_path"
        const val EXTRA_CAPTION = "caption"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo)
        val path = intent.getStringExtra(EXTRA_PATH)
        caption = intent.getStringExtra(EXTRA_CAPTION).orEmpty()
        if (path.isNullOrEmpty()) { finish(); return }
        file = File(path)
        // The image is decoded within 1600 by 1600 bounds rather than at full size, and a null
        // bitmap ends the activity.
        val bmp = Photos.decodeSampled(file!!, 1600, 1600)
        if (bmp == null) { finish(); return }
        findViewById<ImageView>(R.id.imgFull).setImageBitmap(bmp)
        val style = Prefs.iconStyle(this)
        findViewById<Button>(R.id.btnClose).apply {
            text = Icons.glyph("close", style) + "  " + getString(R.string.common_close)
            setOnClickListener { finish() }
        }
        findViewById<Button>(R.id.btnShare).apply {
            text = Icons.glyph("share", style) + "  " + getString(R.string.common_share)
            setOnClickListener { share() }
        }
    }

    private fun share() {
        // Returns without sharing while no file has been set.
        val f = file ?: return
        val uri = FileProvider.getUriForFile(this, "com.dalnetra.app.fileprovider", f)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, caption)
            // The read grant lets the receiving app open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(send, getString(R.string.photo_share_chooser)))
    }
}
