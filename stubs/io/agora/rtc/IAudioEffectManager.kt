// Stand-in for Agora RTC (a native streaming engine): the sound-effect player of the engine.
package io.agora.rtc

interface IAudioEffectManager {
    fun preloadEffect(soundId: Int, filePath: String): Int

    fun playEffect(soundId: Int, filePath: String, loopCount: Int, pitch: Double, pan: Double, gain: Double, publish: Boolean): Int
}
