// Stand-in for CameraX's CameraSelector (a camera is a device, not served): one lens only. Not the real SDK.
package androidx.camera.core

class CameraSelector private constructor() {
    class Builder {
        fun requireLensFacing(lensFacing: Int): Builder = this

        fun build(): CameraSelector = CameraSelector()
    }

    companion object {
        const val LENS_FACING_BACK = 1
    }
}
