// Stand-in for Agora RTC (a native streaming engine talking to a streaming service): it keeps the
// engine's state and calls the event handler back on the main looper when a channel is joined,
// renders into plain SurfaceViews and plays no media. There is no network: no remote user ever
// joins a channel here.
package io.agora.rtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import io.agora.rtc.mediaio.IVideoSink
import io.agora.rtc.mediaio.IVideoSource
import io.agora.rtc.video.BeautyOptions
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration
import kotlin.random.Random

class RtcEngine private constructor(private var handler: IRtcEngineEventHandler) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var destroyed = false
    private var joinedAt = 0L

    var channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING
        private set
    var clientRole = Constants.CLIENT_ROLE_AUDIENCE
        private set
    var isVideoEnabled = false
        private set
    var audioProfile = 0
        private set
    var audioScenario = 0
        private set
    var videoEncoderConfiguration: VideoEncoderConfiguration? = null
        private set

    /** The channel joined, null while in none. */
    var channelName: String? = null
        private set
    var localUid = 0
        private set
    var localVideoCanvas: VideoCanvas? = null
        private set
    private val remoteVideoCanvases = mutableMapOf<Int, VideoCanvas>()

    var isBeautyEnabled = false
        private set
    var beautyOptions: BeautyOptions? = null
        private set
    var isAudioMixingPaused = false
        private set
    var isFrontCamera = true
        private set
    var isLocalVideoEnabled = true
        private set
    var isLocalAudioStreamMuted = false
        private set
    var isLocalVideoStreamMuted = false
        private set
    private var videoSource: IVideoSource? = null
    private var localVideoRenderer: IVideoSink? = null

    private val effectManager = object : IAudioEffectManager {
        val preloaded = mutableMapOf<Int, String>()

        override fun preloadEffect(soundId: Int, filePath: String): Int {
            preloaded[soundId] = filePath
            return 0
        }

        // No media: the effect is accepted (preloaded or not, as the SDK does) and not played.
        override fun playEffect(soundId: Int, filePath: String, loopCount: Int, pitch: Double, pan: Double, gain: Double, publish: Boolean): Int {
            if (loopCount < -1 || gain < 0.0 || gain > 100.0) return -Constants.ERR_INVALID_ARGUMENT
            return 0
        }
    }

    /** Read from Kotlin as the property, as the SDK's Java getter is. */
    val audioEffectManager: IAudioEffectManager
        @JvmName("audioEffectManager") get() = effectManager

    fun getAudioEffectManager(): IAudioEffectManager = effectManager

    fun setChannelProfile(profile: Int): Int {
        channelProfile = profile
        return 0
    }

    fun setClientRole(role: Int): Int {
        if (role != Constants.CLIENT_ROLE_BROADCASTER && role != Constants.CLIENT_ROLE_AUDIENCE) return -Constants.ERR_INVALID_ARGUMENT
        clientRole = role
        return 0
    }

    fun enableVideo(): Int {
        isVideoEnabled = true
        return 0
    }

    fun setAudioProfile(profile: Int, scenario: Int): Int {
        audioProfile = profile
        audioScenario = scenario
        return 0
    }

    fun setVideoEncoderConfiguration(config: VideoEncoderConfiguration): Int {
        videoEncoderConfiguration = config
        return 0
    }

    /**
     * Joins at once; a [optionalUid] of 0 lets the engine pick one. The handler hears of it after
     * this call returns.
     */
    fun joinChannel(token: String?, channelName: String?, optionalInfo: String?, optionalUid: Int): Int {
        if (channelName.isNullOrEmpty()) return -Constants.ERR_INVALID_ARGUMENT
        if (this.channelName != null) return -Constants.ERR_JOIN_CHANNEL_REJECTED
        this.channelName = channelName
        localUid = if (optionalUid != 0) optionalUid else Random.nextInt(1, Int.MAX_VALUE)
        joinedAt = SystemClock.elapsedRealtime()
        videoSource?.onStart()
        localVideoRenderer?.onStart()
        val uid = localUid
        post { it.onJoinChannelSuccess(channelName, uid, (SystemClock.elapsedRealtime() - joinedAt).toInt()) }
        return 0
    }

    fun leaveChannel(): Int {
        if (channelName == null) return 0
        channelName = null
        localUid = 0
        remoteVideoCanvases.clear()
        videoSource?.onStop()
        localVideoRenderer?.onStop()
        return 0
    }

    fun setupLocalVideo(local: VideoCanvas?): Int {
        localVideoCanvas = local
        return 0
    }

    /** A canvas without a view removes that user's video. */
    fun setupRemoteVideo(remote: VideoCanvas): Int {
        if (remote.view == null) remoteVideoCanvases.remove(remote.uid) else remoteVideoCanvases[remote.uid] = remote
        return 0
    }

    fun setVideoSource(source: IVideoSource?): Boolean {
        if (channelName != null) videoSource?.onStop()
        videoSource = source
        if (channelName != null) source?.onStart()
        return true
    }

    fun setLocalVideoRenderer(render: IVideoSink?): Boolean {
        if (channelName != null) localVideoRenderer?.onStop()
        localVideoRenderer = render
        if (channelName != null) render?.onStart()
        return true
    }

    fun setBeautyEffectOptions(enabled: Boolean, options: BeautyOptions?): Int {
        isBeautyEnabled = enabled
        beautyOptions = options
        return 0
    }

    fun pauseAudioMixing(): Int {
        isAudioMixingPaused = true
        return 0
    }

    fun resumeAudioMixing(): Int {
        isAudioMixingPaused = false
        return 0
    }

    fun switchCamera(): Int {
        isFrontCamera = !isFrontCamera
        return 0
    }

    fun enableLocalVideo(enabled: Boolean): Int {
        isLocalVideoEnabled = enabled
        return 0
    }

    fun muteLocalAudioStream(muted: Boolean): Int {
        isLocalAudioStreamMuted = muted
        return 0
    }

    fun muteLocalVideoStream(muted: Boolean): Int {
        isLocalVideoStreamMuted = muted
        return 0
    }

    private fun post(event: (IRtcEngineEventHandler) -> Unit) {
        mainHandler.post { if (!destroyed) event(handler) }
    }

    companion object {
        private var engine: RtcEngine? = null

        /**
         * One engine per process, as in the SDK: a second create returns it with the new handler.
         */
        @JvmStatic
        @Synchronized
        fun create(context: Context, appId: String, handler: IRtcEngineEventHandler): RtcEngine {
            require(appId.isNotEmpty()) { "appId is empty" }
            engine?.let {
                it.handler = handler
                return it
            }
            return RtcEngine(handler).also { engine = it }
        }

        /** Leaves the channel and releases the engine. */
        @JvmStatic
        @Synchronized
        fun destroy() {
            engine?.let {
                if (it.channelName != null) {
                    it.videoSource?.onStop()
                    it.localVideoRenderer?.onStop()
                }
                it.destroyed = true
            }
            engine = null
        }

        @JvmStatic
        fun CreateRendererView(context: Context): SurfaceView = SurfaceView(context)
    }
}
