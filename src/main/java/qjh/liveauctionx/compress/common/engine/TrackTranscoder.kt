package qjh.liveauctionx.compress.common.engine

/**
 * Moves one track of the source through to the muxer, a few buffers per [stepPipeline] call.
 */
internal interface TrackTranscoder {

    /** True once the track's last sample reached the muxer. */
    val isFinished: Boolean

    /** Presentation time of the last sample handed to the muxer, in microseconds. */
    val writtenPresentationTimeUs: Long

    /** Creates and starts what the track needs. */
    fun setup()

    /**
     * Moves whatever is ready without waiting.
     *
     * @return true if anything moved, false if the track has to wait for its codecs
     */
    fun stepPipeline(): Boolean

    /** Stops and frees the track's codecs and surfaces; safe to call after a failed [setup]. */
    fun release()

    companion object {
        /** Nothing to do now. */
        const val DRAIN_STATE_NONE = 0

        /** A format or buffer change was handled: ask the codec again at once. */
        const val DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY = 1

        /** A buffer was moved. */
        const val DRAIN_STATE_CONSUMED = 2
    }
}

/**
 * Runs one release step; a failure is logged so that the remaining steps still run and the
 * exception that ended the job is the one reported.
 */
internal inline fun releaseQuietly(step: () -> Unit) {
    try {
        step()
    } catch (e: RuntimeException) {
        android.util.Log.w("MediaCoderEngine", "release failed", e)
    }
}
