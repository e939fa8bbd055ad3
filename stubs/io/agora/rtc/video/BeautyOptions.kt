// Stand-in for Agora RTC (a native streaming engine): the beauty filter levels, each 0.0 to 1.0,
// starting at the SDK's defaults.
package io.agora.rtc.video

class BeautyOptions {
    @JvmField
    var lighteningLevel: Float = 0.7f

    @JvmField
    var smoothnessLevel: Float = 0.5f

    @JvmField
    var rednessLevel: Float = 0.1f
}
