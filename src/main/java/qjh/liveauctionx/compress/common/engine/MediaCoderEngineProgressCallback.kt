package qjh.liveauctionx.compress.common.engine

/**
 * Progress of [MediaCoderEngine.compress].
 */
fun interface MediaCoderEngineProgressCallback {

    /**
     * @param percent share of the source's duration done, 0 to 100
     */
    fun onProgress(percent: Int)
}
