/*
 * Sets up EGL for one encoder input Surface. The constructor gets and initializes the default
 * display, picks an RGB888 OpenGL ES 2.0 config that can feed a video encoder, and creates a
 * context and a window surface over the given Surface. makeCurrent binds them to the calling
 * thread before any drawing. For each frame, setPresentationTime is called and then swapBuffers,
 * which queues the frame to the encoder with that time.
 */
package qjh.liveauctionx.compress.common.engine.gl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface

/**
 * An EGL (OpenGL ES 2.0) window surface over the encoder's input [surface]: what is drawn and
 * swapped here becomes the encoder's next frame.
 */
internal class EncoderInputSurface(private val surface: Surface) {

    /**
     * The handles start as the EGL "no" values; release compares against them to destroy only what
     * was created, and resets them afterwards.
     */
    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE

    init {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw IllegalStateException("unable to get EGL14 display")
        }
        val version = IntArray(2)
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = EGL14.EGL_NO_DISPLAY
            throw IllegalStateException("unable to initialize EGL14")
        }
        val configAttributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
        )
        // Only the first matching config is asked for; a numConfigs of 0 means no config matched.
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        if (!EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, configs.size, numConfigs, 0) ||
            numConfigs[0] == 0
        ) {
            throw IllegalStateException("unable to find a recordable RGB888 ES2 EGL config")
        }
        val contextAttributes = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        // EGL_NO_CONTEXT as the share context means this context shares no objects with any other.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0)
        checkEglError("eglCreateContext")
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, intArrayOf(EGL14.EGL_NONE), 0)
        checkEglError("eglCreateWindowSurface")
    }

    /** Makes this surface and its context current on the calling thread. */
    fun makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw IllegalStateException("eglMakeCurrent failed")
        }
    }

    /** Sends the drawn frame to the encoder. */
    fun swapBuffers() {
        // The EGL error is read only when the swap reports failure.
        if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
            checkEglError("eglSwapBuffers")
        }
    }

    /** Presentation time of the next frame swapped, in nanoseconds. */
    fun setPresentationTime(nsecs: Long) {
        // The time is in nanoseconds; VideoTrackTranscoder passes the decoder's microseconds times
        // 1000, so 33 366 µs becomes 33 366 000 ns.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs)
        checkEglError("eglPresentationTimeANDROID")
    }

    fun release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinds the context and surface from this thread before destroying them, then
            // releases the thread's EGL state and terminates the display; the encoder's Surface is
            // released after the EGL surface over it.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, eglSurface)
            if (eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(eglDisplay, eglContext)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(eglDisplay)
        }
        surface.release()
        eglDisplay = EGL14.EGL_NO_DISPLAY
        eglContext = EGL14.EGL_NO_CONTEXT
        eglSurface = EGL14.EGL_NO_SURFACE
    }

    private fun checkEglError(operation: String) {
        val error = EGL14.eglGetError()
        if (error != EGL14.EGL_SUCCESS) {
            throw IllegalStateException("$operation: EGL error 0x${Integer.toHexString(error)}")
        }
    }

    companion object {
        /** EGLExt.EGL_RECORDABLE_ANDROID (API 26): the config can feed a video encoder. */
        private const val EGL_RECORDABLE_ANDROID = 0x3142
    }
}
