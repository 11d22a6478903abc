// Stand-in for CameraX's ImageCapture (a camera is a device, not served): a capture copies the image file
// named by the system property "recipebook.camera.scene" into the output file, or writes a plain grey JPEG
// when none is named. Not the real SDK.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.util.concurrent.Executor

class ImageCapture private constructor() {
    class Builder {
        fun setCaptureMode(mode: Int): Builder = this

        fun build(): ImageCapture = ImageCapture()
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build(): OutputFileOptions = OutputFileOptions(file)
        }
    }

    class OutputFileResults internal constructor()

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    /** Writes the scene into the options' file on [executor], then calls back there. */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        executor.execute {
            try {
                val scene = System.getProperty("recipebook.camera.scene")
                if (scene != null) File(scene).copyTo(options.file, overwrite = true)
                else options.file.outputStream().use { out ->
                    val grey = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
                    check(grey.compress(Bitmap.CompressFormat.JPEG, 90, out)) { "JPEG not written" }
                }
            } catch (e: Exception) {
                callback.onError(ImageCaptureException(e.message ?: "capture failed", e))
                return@execute
            }
            callback.onImageSaved(OutputFileResults())
        }
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
    }
}

class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)
