/*
 * Runs the camera screen with the recipebook.camera.scene property set to a prepared JPEG. One
 * test checks that a granted shutter press returns a file with exactly those bytes. The other
 * checks that a denied permission shows a toast and finishes. The property is cleared after each
 * test, so later screens don't see it.
 */
package com.dalnetra.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun clear() { System.clearProperty("recipebook.camera.scene") }

    @Test fun grantedShutterReturnsTheSceneAsJpeg() {
        val scene = jpegWithComment(File(app.cacheDir, "scene.jpg"), "Aloo Gobi page")
        // With this property set, the capture returned is expected to be byte-for-byte this file.
        System.setProperty("recipebook.camera.scene", scene.path)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val a = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        a.findViewById<Button>(R.id.btnShutter).performClick()
        // takeIf turns false into null, so the wait lasts until the activity is finishing and its
        // result is set.
        awaitUi { a.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val path = shadowOf(a).resultIntent.getStringExtra(CameraActivity.EXTRA_PATH)!!
        assertArrayEquals(scene.readBytes(), File(path).readBytes())
    }

    @Test fun deniedPermissionToastsAndCloses() {
        val a = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        // Nothing was granted in this test, so setup asked for CAMERA. The denial is fed back with
        // that request's code.
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions.single())
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(a.getString(R.string.cam_permission), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }
}
