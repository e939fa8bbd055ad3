// Stand-in for Agora RTC (a native streaming engine): the constants the app passes to the engine,
// with the SDK's values. Values are distinct within each group (roles, channel profiles, audio
// profiles, audio scenarios, error codes).
package io.agora.rtc

object Constants {
    const val CHANNEL_PROFILE_LIVE_BROADCASTING = 1

    const val CLIENT_ROLE_BROADCASTER = 1
    const val CLIENT_ROLE_AUDIENCE = 2

    const val AUDIO_PROFILE_MUSIC_HIGH_QUALITY = 4

    const val AUDIO_SCENARIO_GAME_STREAMING = 3

    const val ERR_INVALID_ARGUMENT = 2
    const val ERR_JOIN_CHANNEL_REJECTED = 17
}
