// Stand-in for AndroidX CameraX (drives a camera device): the still-capture use case. There is no
// camera here, so it takes no picture.
package androidx.camera.core

class ImageCapture private constructor(val captureMode: Int) : UseCase() {

    class Builder {
        private var captureMode = CAPTURE_MODE_MAXIMIZE_QUALITY

        fun setCaptureMode(captureMode: Int): Builder {
            this.captureMode = captureMode
            return this
        }

        fun build(): ImageCapture = ImageCapture(captureMode)
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}
