package qjh.liveauctionx.compress.util

import android.media.MediaFormat
import qjh.liveauctionx.compress.model.VideoSize
import kotlin.math.roundToInt

/**
 * The coded width and height of a video track format, or [VideoSize.INVALID] when either is missing.
 * Rotation is not applied: the frames the decoder hands out have this size, and the rotation is
 * written to the output as an orientation hint.
 */
fun MediaFormat.toVideoSize(): VideoSize {
    if (!containsKey(MediaFormat.KEY_WIDTH) || !containsKey(MediaFormat.KEY_HEIGHT)) {
        return VideoSize.INVALID
    }
    return VideoSize(getInteger(MediaFormat.KEY_WIDTH), getInteger(MediaFormat.KEY_HEIGHT))
}

/**
 * Output size for a strategy whose target is [width] × [height] (given landscape, e.g. 1280 × 720).
 *
 * The target turns with the source: a portrait source (height > width) gets a portrait box
 * (720 × 1280). The source is scaled down, keeping its aspect, until it fits inside that box; a
 * source that already fits keeps its size (no upscaling). Sides are rounded down to even numbers,
 * since encoders take only even sizes for 4:2:0 frames; every strategy target is even but not all
 * are multiples of 16 (360, 1080).
 *
 * Examples: 1920 × 1080 → 1280 × 720, 1080 × 1920 → 720 × 1280, 1440 × 1080 → 960 × 720 for the
 * 720p target; 640 × 480 stays 640 × 480. An invalid source size gives [VideoSize.INVALID].
 */
fun newVideoSize(videoSize: VideoSize, width: Int, height: Int): VideoSize {
    if (videoSize.width <= 0 || videoSize.height <= 0 || width <= 0 || height <= 0) {
        return VideoSize.INVALID
    }
    val portrait = videoSize.height > videoSize.width
    val boxLong = maxOf(width, height).toLong()
    val boxShort = minOf(width, height).toLong()
    val sourceLong = maxOf(videoSize.width, videoSize.height).toLong()
    val sourceShort = minOf(videoSize.width, videoSize.height).toLong()

    val (outLong, outShort) = when {
        sourceLong <= boxLong && sourceShort <= boxShort -> sourceLong to sourceShort
        // The long side limits the scale when sourceLong / sourceShort >= boxLong / boxShort.
        sourceLong * boxShort >= sourceShort * boxLong ->
            boxLong to (sourceShort * boxLong + sourceLong / 2) / sourceLong
        else -> (sourceLong * boxShort + sourceShort / 2) / sourceShort to boxShort
    }
    val longSide = toEven(outLong.toInt())
    val shortSide = toEven(outShort.toInt())
    return if (portrait) VideoSize(shortSide, longSide) else VideoSize(longSide, shortSide)
}

/**
 * Output size for the source scaled by [scale] (0.5f halves both sides), keeping the orientation,
 * each side rounded to the nearest pixel and then down to an even number (at least 2). An invalid
 * source size or a scale that is not positive gives [VideoSize.INVALID].
 */
fun newVideoSize(videoSize: VideoSize, scale: Float): VideoSize {
    if (videoSize.width <= 0 || videoSize.height <= 0 || !(scale > 0f)) {
        return VideoSize.INVALID
    }
    return VideoSize(toEven((videoSize.width * scale).roundToInt()), toEven((videoSize.height * scale).roundToInt()))
}

/**
 * The smaller of [a] and [b].
 */
fun min(a: Int, b: Int): Int = if (a <= b) a else b

/** Rounds down to an even size, never below 2. */
private fun toEven(size: Int): Int = maxOf(2, size and 1.inv())
