/*
 * Checks how Photos reads the EXIF Orientation tag and makes upright JPEG copies, using hand-built
 * bytes. app1 assembles a minimal APP1 Exif segment with a one-entry TIFF IFD in either byte
 * order. The tests splice that segment after SOI, after another segment or past the scan start,
 * and NATIVE graphics mode lets them encode and decode real pixels.
 */
package com.dalnetra.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /** An APP1 "Exif" segment whose one IFD entry is Orientation [o] of TIFF [type]. */
    private fun app1(o: Int, le: Boolean = true, type: Int = 3): ByteArray {
        fun u16(x: Int) = if (le) b(x and 0xFF, x shr 8) else b(x shr 8, x and 0xFF)
        fun u32(x: Int) = if (le) u16(x) + u16(0) else u16(0) + u16(x)
        // The TIFF block is the II or MM order mark, magic 42, the IFD at offset 8, one 12-byte
        // entry (tag 0x0112, type, count 1, value padded to 4 bytes) and a zero next-IFD offset,
        // 26 bytes in all.
        val tiff = (if (le) b(0x49, 0x49) else b(0x4D, 0x4D)) + u16(42) + u32(8) + u16(1) +
            u16(0x0112) + u16(type) + u32(1) + u16(o) + u16(0) + u32(0)
        // The segment length counts its own 2 bytes, the 6 of Exif plus two zero bytes, and the
        // TIFF block: 2 + 6 + 26 = 34.
        val len = 2 + 6 + tiff.size
        return b(0xFF, 0xE1, len shr 8, len and 0xFF) + "Exif".toByteArray() + b(0, 0) + tiff
    }

    private val soi = b(0xFF, 0xD8)
    private val sos = b(0xFF, 0xDA, 0, 2)

    @Test fun orientationReadFromExifBytes() {
        assertEquals(90, Photos.exifDegrees(soi + app1(6) + sos))
        assertEquals(180, Photos.exifDegrees(soi + app1(3, le = false) + sos))
        val jfif = b(0xFF, 0xE0, 0, 6, 0x4A, 0x46, 0x49, 0x46)
        assertEquals(270, Photos.exifDegrees(soi + jfif + app1(8) + sos))
        assertEquals(0, Photos.exifDegrees(soi + app1(1) + sos))
        assertEquals(0, Photos.exifDegrees(soi + app1(6, type = 4) + sos))
        // Exif placed after the scan start, a start that is not SOI, or a file cut to 20 bytes all
        // give 0.
        assertEquals(0, Photos.exifDegrees(soi + sos + app1(6)))
        assertEquals(0, Photos.exifDegrees(b(0x89, 0x50) + app1(6)))
        assertEquals(0, Photos.exifDegrees((soi + app1(6)).copyOf(20)))
        val f = tmp.newFile("p.jpg").apply { writeBytes(soi + app1(6) + sos) }
        assertEquals(90, Photos.exifDegrees(f))
        assertEquals(0, Photos.exifDegrees(tmp.root.resolve("missing.jpg")))
    }

    @Test fun rotatedJpegGetsAnUprightCopy() {
        // 40x20, left half red, right half blue, stored sideways with Orientation 6 (turn 90° right).
        val bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        for (x in 0 until 40) for (y in 0 until 20) bmp.setPixel(x, y, if (x < 20) Color.RED else Color.BLUE)
        val jpeg = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        val src = tmp.newFile("side.jpg").apply { writeBytes(jpeg.copyOf(2) + app1(6) + jpeg.copyOfRange(2, jpeg.size)) }
        val dest = tmp.root.resolve("out/up.jpg")
        assertTrue(Photos.copyAsJpeg(src, dest))
        // Both list elements are built before the loop runs, so normalizeOrientation has already
        // rewritten src in place when either file is decoded.
        for (f in listOf(dest, src.also { assertTrue(Photos.normalizeOrientation(it)) })) {
            val up = BitmapFactory.decodeFile(f.path)
            // Turning the 40x20 image 90° clockwise gives 20x40 with its red left half on top, so
            // (10,5) is red and (10,35) is blue; the loose thresholds allow for JPEG loss.
            assertEquals(listOf(20, 40), listOf(up.width, up.height))
            assertTrue(Color.red(up.getPixel(10, 5)) > 200 && Color.blue(up.getPixel(10, 5)) < 60)
            assertTrue(Color.blue(up.getPixel(10, 35)) > 200 && Color.red(up.getPixel(10, 35)) < 60)
            assertEquals(0, Photos.exifDegrees(f))
        }
    }
}
