// Stand-in for Agora RTC (a native streaming engine): the event handler the engine calls back on
// the main looper. Subclasses override the events they need; the others do nothing, as in the SDK.
// No remote user exists here, so onUserJoined and onUserOffline come only from a caller playing one.
package io.agora.rtc

abstract class IRtcEngineEventHandler {

    open fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {}

    open fun onUserJoined(uid: Int, elapsed: Int) {}

    open fun onUserOffline(uid: Int, reason: Int) {}
}
