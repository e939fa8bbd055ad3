// Stand-in for AndroidX CameraX (drives a camera device): the preview use case. It keeps the
// surface provider; with no camera, no surface is ever requested from it.
package androidx.camera.core

class Preview private constructor() : UseCase() {

    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        this.surfaceProvider = surfaceProvider
    }

    fun getSurfaceProvider(): SurfaceProvider? = surfaceProvider

    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}
