package qjh.liveauctionx.LiveStreaming

import android.util.Log
import android.widget.LinearLayout

import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas

/**
 * Engine events for the live room. The audience shows the host's video in self_container in
 * place of its own camera preview: in a live-broadcasting channel only broadcasters are seen as
 * users, so a user who joins is the host. When that user goes offline the video is removed.
 * The engine calls back on its own thread, so view work is posted to the UI thread.
 */
internal class RtcEngineEventHandler(private val activity: VideoActivity) : IRtcEngineEventHandler() {

    /**
     * The uid whose video is shown in self_container, or null while none is.
     */
    private var remoteUid: Int? = null

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        Log.d(VideoActivity.TAG, "joined channel $channel as $uid after $elapsed ms")
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        Log.d(VideoActivity.TAG, "user $uid joined")
        if (activity.role != Constants.CLIENT_ROLE_AUDIENCE) {
            return
        }
        activity.runOnUiThread { setupRemoteVideo(uid) }
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        Log.d(VideoActivity.TAG, "user $uid offline, reason $reason")
        activity.runOnUiThread {
            if (remoteUid == uid) {
                remoteUid = null
                activity.mSelfView?.removeAllViews()
            }
        }
    }

    private fun setupRemoteVideo(uid: Int) {
        val container = activity.mSelfView ?: return
        val engine = activity.mRtcEngine ?: return
        // Replaces the local preview that initEngine put there.
        container.removeAllViews()
        val surfaceView = RtcEngine.CreateRendererView(activity)
        surfaceView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        container.addView(surfaceView)
        engine.setupRemoteVideo(VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_HIDDEN, uid))
        remoteUid = uid
    }
}
