// Stand-in for Agora RTC (a native streaming engine): the SDK's camera video source. The app only
// names the type for a field it never fills, and there is no camera here, so none is ever made.
package io.agora.rtc.mediaio

class AgoraBufferedCamera2 private constructor()
