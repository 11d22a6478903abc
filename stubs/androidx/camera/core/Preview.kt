// Stand-in for CameraX's Preview (a camera is a device, not served): shows nothing. Not the real SDK.
package androidx.camera.core

class Preview private constructor() {
    /** Where preview frames would be drawn; the stand-in draws none. */
    interface SurfaceProvider

    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    class Builder {
        fun build(): Preview = Preview()
    }
}
