/*
 * Receives the decoder's frames and draws each one into whatever EGL surface is current. The
 * constructor compiles a program that samples an external OES texture, creates that texture, and
 * wraps it in a SurfaceTexture whose frame callbacks run on a HandlerThread and release a
 * semaphore. For each frame, the caller renders one decoder buffer, then calls awaitNewImage,
 * which takes one permit and latches the frame, and then drawImage, which clears to black and
 * draws the textured quad. The GL calls need the EGL context that was current during construction,
 * so every method except onFrameAvailable runs on that thread.
 */
package qjh.liveauctionx.compress.common.engine.gl

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * The decoder's output [surface]: a [SurfaceTexture] on an external (OES) texture that
 * [drawImage] draws on a full-screen quad into the current EGL surface, which scales the frame
 * to that surface's size. Build it on the thread where the [EncoderInputSurface] is current.
 */
internal class DecoderOutputSurface : SurfaceTexture.OnFrameAvailableListener {

    /**
     * Runs the SurfaceTexture frame callbacks; quitSafely in release stops it.
     */
    private val frameThread = HandlerThread("CompressionFrames").apply { start() }
    /**
     * Holds one permit per frame that the SurfaceTexture reports, so each awaitNewImage call
     * consumes exactly one rendered frame.
     */
    private val frameAvailable = Semaphore(0)
    /**
     * Texture-coordinate matrix from the SurfaceTexture, refreshed before each draw and sent as
     * uTexMatrix.
     */
    private val transform = FloatArray(16)
    /**
     * Interleaved x, y, u, v floats in native order, as glVertexAttribPointer reads them from a
     * direct buffer.
     */
    private val quad: FloatBuffer = ByteBuffer.allocateDirect(QUAD.size * FLOAT_SIZE)
        .order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(QUAD).position(0) }
    private val program: Int
    private val positionLocation: Int
    private val textureCoordLocation: Int
    private val textureMatrixLocation: Int
    private val textureId: Int
    private val surfaceTexture: SurfaceTexture
    val surface: Surface

    init {
        program = createProgram()
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition")
        textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord")
        textureMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix")

        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        // The texture is bound to the external OES target, the target a SurfaceTexture fills;
        // linear filtering smooths the scaling to the output size.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        checkGlError("texture setup")

        surfaceTexture = SurfaceTexture(textureId)
        // Frame callbacks come on a thread of their own, since the job's thread has no Looper.
        surfaceTexture.setOnFrameAvailableListener(this, Handler(frameThread.looper))
        surface = Surface(surfaceTexture)
    }

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        frameAvailable.release()
    }

    /**
     * Waits for the frame the decoder just rendered and latches it into the texture.
     *
     * @throws InterruptedException when the job is cancelled while waiting
     */
    fun awaitNewImage() {
        // Waits at most FRAME_TIMEOUT_MS (10 000 ms) for a permit; if none comes, the job fails
        // with IllegalStateException instead of blocking.
        if (!frameAvailable.tryAcquire(FRAME_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            throw IllegalStateException("no decoded frame arrived within $FRAME_TIMEOUT_MS ms")
        }
        // Latches the newest frame into the texture; this needs the GL context current on the
        // calling thread.
        surfaceTexture.updateTexImage()
    }

    /** Draws the latched frame over the whole current EGL surface. */
    fun drawImage() {
        surfaceTexture.getTransformMatrix(transform)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
        // The sampler uniform is never set, so it keeps its default of 0 and reads texture unit 0,
        // which is made active here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        // Both attributes read the same buffer with a 16-byte stride: the position starts at float
        // 0 (x, y) and the texture coordinate at float 2 (u, v).
        quad.position(0)
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, STRIDE, quad)
        GLES20.glEnableVertexAttribArray(positionLocation)
        quad.position(2)
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, STRIDE, quad)
        GLES20.glEnableVertexAttribArray(textureCoordLocation)
        GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, transform, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        checkGlError("glDrawArrays")
    }

    fun release() {
        // The Surface and SurfaceTexture are released before the GL texture and program are
        // deleted; those deletes need the context to be still current.
        surface.release()
        surfaceTexture.release()
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        GLES20.glDeleteProgram(program)
        frameThread.quitSafely()
    }

    private fun createProgram(): Int {
        val vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        // Shaders may be flagged for deletion once attached; they stay alive with the program
        // until the program is deleted.
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        if (status[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            throw IllegalStateException("could not link program: $log")
        }
        return program
    }

    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        // A compile status of 0 is GL_FALSE; the shader is deleted before throwing, so it does not
        // stay allocated.
        if (status[0] == 0) {
            val log = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            throw IllegalStateException("could not compile shader $type: $log")
        }
        return shader
    }

    private fun checkGlError(operation: String) {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            throw IllegalStateException("$operation: GL error 0x${Integer.toHexString(error)}")
        }
    }

    companion object {
        private const val FRAME_TIMEOUT_MS = 10_000L
        private const val FLOAT_SIZE = 4

        /** Bytes per vertex: x, y, u, v. */
        private const val STRIDE = 4 * FLOAT_SIZE

        /** Full-screen triangle strip: x, y (clip space), u, v (texture). */
        private val QUAD = floatArrayOf(
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f
        )

        private const val VERTEX_SHADER = """
uniform mat4 uTexMatrix;
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
varying vec2 vTextureCoord;
void main() {
    gl_Position = aPosition;
    vTextureCoord = (uTexMatrix * aTextureCoord).xy;
}
"""

        /**
         * The extension directive must come before any other statement for samplerExternalOES to
         * be available.
         */
        private const val FRAGMENT_SHADER = """#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;
void main() {
    gl_FragColor = texture2D(sTexture, vTextureCoord);
}
"""
    }
}
