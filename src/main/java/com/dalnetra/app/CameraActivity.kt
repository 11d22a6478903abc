/*
 * Lets the user take one photo with the back camera and returns it to the caller. On create it
 * wires the cancel and shutter buttons, then either binds the camera right away or asks for camera
 * permission and binds only once it is granted. Binding fills the shared imageCapture field, which
 * takePhoto needs before it can do anything. Each capture is written as a JPEG into a cache
 * staging folder on a background executor. On success the activity finishes with RESULT_OK and the
 * file path under EXTRA_PATH; a failed capture only shows a toast.
 */
package com.dalnetra.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.Executors

/** Live camera capture (back lens) via CameraX. Returns the captured file path. */
class CameraActivity : BaseActivity() {

    /**
     * Stays null until the provider listener in bindCamera runs, so a shutter tap before then does
     * nothing.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * The single thread that receives capture callbacks; onDestroy shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        findViewById<Button>(R.id.btnCancel).setOnClickListener {
            setResult(RESULT_CANCELED); finish()
        }
        findViewById<Button>(R.id.btnShutter).apply {
            text = Icons.glyph("scan", Prefs.iconStyle(this@CameraActivity)) + "  " + getString(R.string.scan_take)
            setOnClickListener { takePhoto() }
        }

        // When permission is missing, binding waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) bindCamera()
        else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, as when the dialog is dismissed, counts as denied and leads to
        // the toast-and-finish branch.
        if (requestCode == REQ_CAMERA && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            bindCamera()
        } else if (requestCode == REQ_CAMERA) {
            Toast.makeText(this, getString(R.string.cam_permission), Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun bindCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            // get() throws if the provider could not start; return@addListener skips the rest of
            // setup after finishing.
            val provider = future.runCatching { get() }.getOrElse {
                Toast.makeText(this, getString(R.string.cam_failed), Toast.LENGTH_LONG).show(); finish(); return@addListener
            }
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(findViewById<PreviewView>(R.id.previewView).surfaceProvider)
            }
            imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).build()
            val selector = CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
            runCatching {
                // Clears use cases bound earlier, so preview and capture are bound together as the
                // only ones.
                provider.unbindAll()
                provider.bindToLifecycle(this, selector, preview, imageCapture)
            }.onFailure { Toast.makeText(this, getString(R.string.cam_failed), Toast.LENGTH_LONG).show() }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun takePhoto() {
        val ic = imageCapture ?: return
        val dir = File(cacheDir, "staging").apply { mkdirs() }
        // The millisecond timestamp gives each capture its own file name.
        val out = File(dir, "cap_${System.currentTimeMillis()}.jpg")
        val opts = ImageCapture.OutputFileOptions.Builder(out).build()
        ic.takePicture(opts, executor, object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(r: ImageCapture.OutputFileResults) {
                // The callback runs on the executor thread, so setting the result and finishing
                // move to the UI thread.
                runOnUiThread {
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_PATH, out.absolutePath))
                    finish()
                }
            }
            override fun onError(exc: ImageCaptureException) {
                runOnUiThread {
                    // The activity stays open, so the user can try the shutter again.
                    Toast.makeText(this@CameraActivity, getString(R.string.cam_capture_failed), Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    companion object {
        /**
         * Only permission results with this code are handled.
         */
        private const val REQ_CAMERA = 41
        /**
         * Key under which callers read the absolute path of the saved JPEG.
         */
        const val EXTRA_PATH = "photo_path"
    }
}
