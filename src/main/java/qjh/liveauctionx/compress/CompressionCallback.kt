package qjh.liveauctionx.compress

/**
 * Receives the state of a job started with [Compression.submit]. Every call comes on the
 * Compression worker thread, not on the main thread.
 */
interface CompressionCallback {

    /**
     * Share of the source's duration compressed so far, in percent (0 to 100). Called each time
     * the whole percent grows, and with 100 once the output is written.
     */
    fun percentage(percent: Int)

    /**
     * Called when the compression starts, before any [percentage].
     */
    fun onStart()

    /**
     * The output file is written.
     */
    fun completed()

    /**
     * The job's Future was cancelled.
     */
    fun canceled()

    /**
     * The job failed: an [java.io.IOException] reading or writing the media, an
     * [IllegalArgumentException] from an output format the validations reject, or an
     * [InterruptedException].
     */
    fun error(e: Exception)
}
