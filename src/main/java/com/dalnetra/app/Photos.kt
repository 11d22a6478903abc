package com.dalnetra.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.File
import java.io.FileOutputStream

/**
 * Client-side photo handling that applies the JPEG EXIF "Orientation" tag to
 * the stored pixels.
 *
 * A picture can be stored sideways or upside-down on disk while its EXIF
 * Orientation tag says how to display it (for example a portrait shot kept as
 * a wide image with Orientation=6). The helpers here decode, rotate and
 * re-encode such images so the pixels themselves are upright.
 */
object Photos {

    /**
     * User-visible rotation in degrees (0/90/180/270) derived from the file's
     * EXIF Orientation tag.
     */
    fun exifDegrees(file: File): Int {
        val bytes = runCatching {
            // shl binds tighter than >, so the cap is 32 MiB (33,554,432 bytes). A missing or
            // larger file, or a read error, counts as upright; this return leaves exifDegrees
            // itself because runCatching is inline.
            if (!file.exists() || file.length() > 32L shl 20) return 0
            file.readBytes()
        }.getOrNull() ?: return 0
        return exifDegrees(bytes)
    }

    /**
     * User-visible rotation in degrees (0/90/180/270) derived from JPEG EXIF
     * Orientation. Pure byte parsing — no Android framework classes.
     */
    fun exifDegrees(bytes: ByteArray): Int {
        // Anything shorter than 4 bytes or not starting with the JPEG start-of-image marker FF D8
        // yields 0.
        if (bytes.size < 4 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) return 0
        var pos = 2
        // Walk JPEG segments until the Exif APP1 segment or start-of-scan.
        while (pos + 4 <= bytes.size) {
            if (bytes[pos] != 0xFF.toByte()) return 0
            val marker = bytes[pos + 1].toInt() and 0xFF
            if (marker == 0xDA) return 0                     // start of scan — no EXIF
            if (marker == 0xD8) { pos += 2; continue }        // stray SOI inside stream
            // Big-endian length that counts its own two bytes but not the marker, so the next
            // marker sits at pos + 2 + segLen.
            val segLen = ((bytes[pos + 2].toInt() and 0xFF) shl 8) or
                (bytes[pos + 3].toInt() and 0xFF)
            // A length below 2, or a segment running past the buffer, ends the walk with 0.
            if (segLen < 2 || pos + 2 + segLen > bytes.size) return 0
            if (marker == 0xE1 && segLen >= 8) {
                val s = pos + 4
                if (s + 6 <= bytes.size &&
                    bytes[s].toInt() == 0x45 && bytes[s + 1].toInt() == 0x78 &&
                    bytes[s + 2].toInt() == 0x69 && bytes[s + 3].toInt() == 0x66
                ) {
                    // Subtracting 2 length bytes and 6 identifier bytes gives the TIFF block size;
                    // segLen 100 gives 92 bytes starting at s + 6.
                    return tiffOrientation(bytes, s + 6, segLen - 8)
                }
            }
            pos += 2 + segLen
        }
        return 0
    }

    private fun tiffOrientation(b: ByteArray, start: Int, len: Int): Int {
        // The TIFF header needs 8 bytes: byte order, the value 42 and the first IFD offset.
        if (len < 8 || start + len > b.size) return 0
        val le = when {
            b[start].toInt() == 0x49 && b[start + 1].toInt() == 0x49 -> true
            b[start].toInt() == 0x4D && b[start + 1].toInt() == 0x4D -> false
            else -> return 0
        }
        // Reads outside the TIFF block return -1, which no 16-bit value can be.
        fun u16(pos: Int): Int {
            if (pos < start || pos + 2 > start + len) return -1
            val x = b[pos].toInt() and 0xFF
            val y = b[pos + 1].toInt() and 0xFF
            return if (le) x or (y shl 8) else (x shl 8) or y
        }
        // Offsets of 2^31 or more come back negative and are rejected like out-of-range reads.
        fun u32(pos: Int): Int {
            if (pos < start || pos + 4 > start + len) return -1
            val x = b[pos].toInt() and 0xFF
            val y = b[pos + 1].toInt() and 0xFF
            val z = b[pos + 2].toInt() and 0xFF
            val w = b[pos + 3].toInt() and 0xFF
            return if (le) x or (y shl 8) or (z shl 16) or (w shl 24)
            else (x shl 24) or (y shl 16) or (z shl 8) or w
        }
        if (u16(start + 2) != 42) return 0
        val ifd = u32(start + 4)
        if (ifd < 0 || start + ifd + 2 > start + len) return 0
        val entries = u16(start + ifd)
        if (entries < 0) return 0
        for (i in 0 until entries) {
            // Entries are 12 bytes each after the 2-byte count, so entry 2 starts at ifd + 26.
            // Only this first IFD is searched.
            val e = start + ifd + 2 + 12 * i
            if (e + 12 > start + len) return 0
            if (u16(e) == 0x0112) {
                // Orientation, SHORT (type 3, count 1) stored inline in the value.
                if (u16(e + 2) != 3) return 0
                val value = u16(e + 8)
                return degreesForOrientation(value)
            }
        }
        return 0
    }

    /**
     * runCatching catches any Throwable, including running out of memory; the unrotated bitmap is
     * then returned and callers cannot tell.
     */
    private fun rotate(bmp: Bitmap, degrees: Int): Bitmap {
        if (degrees == 0) return bmp
        val m = Matrix().apply { postRotate(degrees.toFloat()) }
        return runCatching { Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true) }
            .getOrDefault(bmp)
    }

    private fun saveJpeg(bmp: Bitmap, dest: File): Boolean {
        return runCatching {
            dest.parentFile?.mkdirs()
            FileOutputStream(dest).use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            true
        }.getOrDefault(false)
    }

    /**
     * Decode (downsampled) and rotate by the file's EXIF Orientation so the
     * result is upright.
     */
    fun decodeSampled(file: File, reqWidth: Int, reqHeight: Int): Bitmap? {
        if (!file.exists()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Largest power of two that keeps both sides at or above the request, before rotation.
        // 4000x3000 with 1000x1000 gives sample 2 (2000x1500), since 4 would make the height 750.
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= reqWidth &&
            bounds.outHeight / (sample * 2) >= reqHeight
        ) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = runCatching { BitmapFactory.decodeFile(file.absolutePath, opts) }.getOrNull()
            ?: return null
        val deg = exifDegrees(file)
        return if (deg == 0) bmp else rotate(bmp, deg)
    }

    /**
     * Make a JPEG physically upright in place, applying its EXIF Orientation.
     * No-op (returns true) when it is already upright.
     */
    fun normalizeOrientation(file: File): Boolean {
        val deg = exifDegrees(file)
        if (deg == 0) return true
        // With a 4096 request, sampling halves only when both sides are at least 8192; a
        // 10000x9000 photo is written back as 5000x4500.
        val bmp = decodeSampled(file, 4096, 4096) ?: return false
        return saveJpeg(bmp, file)
    }

    /** Rotate a JPEG 90° right in place. */
    fun rotateFile90(file: File): Boolean {
        // decodeSampled already applies the EXIF rotation, so this 90° is relative to the
        // displayed image.
        val bmp = decodeSampled(file, 4096, 4096) ?: return false
        return saveJpeg(rotate(bmp, 90), file)
    }

    /**
     * Copy an image (resized + EXIF-corrected, re-encoded as JPEG) from [src]
     * into [dest].
     */
    fun copyAsJpeg(src: File, dest: File, maxDim: Int = 2048): Boolean {
        val bmp = decodeSampled(src, maxDim, maxDim) ?: return false
        // Power-of-two sampling can leave the bitmap above maxDim, so the longest side is scaled
        // down; 4096x2000 at 2048 becomes 2048x1000. coerceAtLeast keeps very thin images from
        // reaching 0 pixels.
        val out = if (bmp.width > maxDim || bmp.height > maxDim) {
            val s = maxDim.toFloat() / maxOf(bmp.width, bmp.height)
            Bitmap.createScaledBitmap(
                bmp,
                (bmp.width * s).toInt().coerceAtLeast(1),
                (bmp.height * s).toInt().coerceAtLeast(1),
                true,
            )
        } else bmp
        return saveJpeg(out, dest)
    }

    /** Maps an EXIF Orientation value to clockwise display rotation in degrees. */
    fun degreesForOrientation(orientation: Int): Int = when (orientation) {
        3 -> 180
        6 -> 90
        8 -> 270
        else -> 0
    }
}
