package com.dalnetra.app

import android.os.Looper
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf

/** A small JPEG page whose COM segment (right after SOI) holds [text]; the Replicate stand-in reads it. */
fun jpegWithComment(file: File, text: String): File {
    val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        .toByteArray()
    val t = text.toByteArray()
    val com = byteArrayOf(0xFF.toByte(), 0xFE.toByte(), ((t.size + 2) shr 8).toByte(), (t.size + 2).toByte()) + t
    file.writeBytes(jpeg.copyOfRange(0, 2) + com + jpeg.copyOfRange(2, jpeg.size))
    return file
}

/** A short silent WAV whose LIST/INFO/ICMT chunk holds [text] (no chunk when [text] is empty). */
fun wavWithComment(file: File, text: String): File {
    fun le(v: Int, n: Int = 4) = ByteArray(n) { (v shr (8 * it)).toByte() }
    fun chunk(id: String, body: ByteArray) =
        id.toByteArray() + le(body.size) + body + ByteArray(body.size and 1)
    val fmt = le(1, 2) + le(1, 2) + le(8000) + le(16000) + le(2, 2) + le(16, 2)
    var body = "WAVE".toByteArray() + chunk("fmt ", fmt) + chunk("data", ByteArray(1600))
    if (text.isNotEmpty()) body += chunk("LIST", "INFO".toByteArray() + chunk("ICMT", text.toByteArray() + byteArrayOf(0)))
    file.writeBytes(chunk("RIFF", body))
    return file
}

/** Runs the main looper until [get] gives a value (worker threads post their results there). */
fun <T> awaitUi(get: () -> T?): T {
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
