/*
 * Plays a video from a file path passed in the launching intent, with on-screen playback controls
 * and a close button.
 */
package com.dalnetra.app

import android.os.Bundle
import android.widget.Button
import android.widget.MediaController
import android.widget.VideoView

/** پخش‌کنندهٔ داخلی ویدیو از مسیر داده‌شده در [EXTRA_PATH]. */
class VideoActivity : BaseActivity() {

    companion object { const val EXTRA_PATH = "video_path" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        val path = intent.getStringExtra(EXTRA_PATH)
        val videoView = findViewById<VideoView>(R.id.videoView)
        val btnClose = findViewById<Button>(R.id.btnClose)
        btnClose.text = Icons.glyph("close", Prefs.iconStyle(this)) + "  " + getString(R.string.common_close)
        btnClose.setOnClickListener { finish() }

        // A null or empty extra ends the activity before any player setup, though the close button
        // is already labelled and wired.
        if (path.isNullOrEmpty()) { finish(); return }
        // کنترلر پخش/توقف + جستجو
        val controller = MediaController(this)
        controller.setAnchorView(videoView)
        videoView.setMediaController(controller)
        videoView.setVideoPath(path)
        // Playback starts only once the view reports the media is prepared.
        videoView.setOnPreparedListener { videoView.start() }
    }
}
