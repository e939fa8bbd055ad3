/*
 * Runs media compression jobs on a background thread pool and reports their start, progress and
 * outcome through a CompressionCallback. A File is opened as a FileInputStream whose descriptor
 * feeds a MediaCoderEngine, and the stream is closed when the job ends, whether it succeeded or
 * not. Each job keeps its own Future in an AtomicReference so that, after a failure, it can tell a
 * cancellation from an error.
 */
package qjh.liveauctionx.compress

import android.os.Handler
import android.os.Looper
import android.util.Log
import qjh.liveauctionx.compress.common.engine.MediaCoderEngine
import qjh.liveauctionx.compress.common.engine.MediaCoderEngineProgressCallback
import qjh.liveauctionx.compress.common.format.MediaFormatStrategy
import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Executes compression job in background.
 */
class Compression private constructor() {

    private val factory by lazy {
        ThreadFactory { r -> Thread(r, "Compression") }
    }
    private val handler by lazy {
        Handler(Looper.getMainLooper())
    }
    private val executor by lazy {
        // With a core size of 0 and an unbounded queue, jobs wait in the queue and run one at a
        // time on a single thread, which ends after 60 seconds idle.
        ThreadPoolExecutor(0, 3, 60, TimeUnit.SECONDS, LinkedBlockingDeque(), factory)
    }

    @Throws(IOException::class)
    fun submit(input: File, output: File, strategy: MediaFormatStrategy, callback: CompressionCallback): Future<*> {
        // If the file cannot be opened, the IOException reaches the caller before any job is
        // queued.
        val stream = FileInputStream(input)
        return submit(stream.fd, output, strategy, callback, stream)
    }

    // The job closes [stream], the owner of [input], once it has ended.
    private fun submit(input: FileDescriptor, output: File, strategy: MediaFormatStrategy, callback: CompressionCallback, stream: Closeable): Future<*> {
        // The job can start before submit returns, so this reference may still be empty when read;
        // a null Future then counts as an error rather than a cancellation.
        val futureReference = AtomicReference<Future<*>>()
        val futureReturned = executor.submit {
            var error: Exception? = null
            try {
                val engine = MediaCoderEngine()
                engine.setCallback(MediaCoderEngineProgressCallback { percent ->
                    print("percent $percent")
                    callback.percentage(percent)
                })
                Log.d("CompressCheck","setCallback")
                engine.setDataSource(input)
                Log.d("CompressCheck","setDataSource")
                // Runs on the pool thread only after the data source is set; a failure in
                // setDataSource skips it and goes straight to error.
                callback.onStart()
                engine.compress(output, strategy)
                Log.d("CompressCheck","compress")
            } catch (e: IOException) {
                error = e
                e.printStackTrace()
            } catch (e: InterruptedException) {
                error = e
                e.printStackTrace()
            } catch (e: RuntimeException) {
                error = e
                e.printStackTrace()
            } finally {
                stream.close()
            }
            // An Error other than these exceptions leaves the job before this point with no
            // callback, and surfaces only through the returned Future.
            Log.d("CompressCheck","other call back")
            if (error == null) {
                Log.d("CompressCheck","error is null")
                callback.completed()
            } else {
                Log.d("CompressCheck","error is NOT null")
                val future = futureReference.get()
                if (future != null && future.isCancelled) {
                    Log.d("CompressCheck","callback.canceled")
                    callback.canceled()
                } else {
                    Log.d("CompressCheck","callback.error")
                    callback.error(error)
                }
            }
        }
        futureReference.set(futureReturned)
        return futureReturned
    }

    companion object {

        private var instance: Compression? = null

        @JvmStatic
        fun shared(): Compression = instance ?: synchronized(this) {
            instance ?: Compression().also { instance = it }
        }
    }
}
