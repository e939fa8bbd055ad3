/*
 * Runs the compression pipeline under Robolectric against one fake stereo AAC track, then checks
 * the callbacks, the written PCM and that the input handle is released. Every test starts from
 * stereoAacSource, which sends any opened descriptor to the shadow extractor's data source.
 * compress submits a job to the shared Compression instance and blocks on a Recorder's latch until
 * completed, canceled or error arrives. The other tests call the format strategies, the AVC
 * parameter-set helpers, the video validation and the down-mixer directly, without a job.
 */
package qjh.liveauctionx

import android.media.MediaFormat
import android.view.Surface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import qjh.liveauctionx.compress.Compression
import qjh.liveauctionx.compress.CompressionCallback
import qjh.liveauctionx.compress.common.audio.DownMixAudioRemix
import qjh.liveauctionx.compress.common.format.MediaFormatStrategy360p
import qjh.liveauctionx.compress.common.format.MediaFormatStrategy
import qjh.liveauctionx.compress.common.format.MediaFormatStrategy720p
import qjh.liveauctionx.compress.common.format.MediaFormatStrategyScale
import qjh.liveauctionx.compress.common.validation.VideoOutputValidation
import qjh.liveauctionx.compress.util.AvcCsd
import qjh.liveauctionx.compress.util.AvcSps
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CompressionTest {

    /**
     * These three are getters, so each access asks the running test's application for its cache
     * directory instead of keeping a file from construction.
     */
    private val dir get() = RuntimeEnvironment.getApplication().cacheDir
    private val input get() = File(dir, "in.mp4")
    private val output get() = File(dir, "out.mp4")

    /** Records the callbacks of one job; [done] opens on completed, canceled or error. */
    private class Recorder : CompressionCallback {
        // The lists are synchronized so that callback adds and reads on the test thread don't
        // race.
        val events: MutableList<String> = Collections.synchronizedList(ArrayList())
        val percents: MutableList<Int> = Collections.synchronizedList(ArrayList())
        var error: Exception? = null
        // With a count of one, the first end callback releases compress; a second end callback
        // would only count down an already open latch and would go unnoticed.
        val done = CountDownLatch(1)
        override fun percentage(percent: Int) { percents.add(percent); events.add("percent") }
        override fun onStart() { events.add("start") }
        override fun completed() { events.add("completed"); done.countDown() }
        override fun canceled() { events.add("canceled"); done.countDown() }
        override fun error(e: Exception) { error = e; events.add("error"); done.countDown() }
    }

    @Before
    fun stereoAacSource() {
        // Compression opens its own descriptor of the input file: the extractor finds the tracks by this name.
        input.writeBytes(ByteArray(1))
        // Every descriptor, whatever file it came from, maps to the name used on the next lines,
        // so the one-byte in.mp4 only needs to exist for Compression to open it.
        DataSource.setFileDescriptorTransform { _, _ -> "source" }
        val audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 2)
        // 8000 shorts are 4000 stereo frames, which last 0.5 s at 8000 Hz; that matches this
        // duration of 500 000 µs.
        audio.setLong(MediaFormat.KEY_DURATION, 500_000)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("source"), audio, pcm(8000, -16384))
    }

    /**
     * Writes shorts copies of value as raw bytes in native order, the order the output is read
     * back in; pcm(8000, -16384) gives 16 000 bytes.
     */
    private fun pcm(shorts: Int, value: Int): ByteArray {
        val bytes = ByteBuffer.allocate(shorts * 2).order(ByteOrder.nativeOrder())
        repeat(shorts) { bytes.putShort(value.toShort()) }
        return bytes.array()
    }

    private fun compress(strategy: MediaFormatStrategy): Recorder {
        val recorder = Recorder()
        Compression.shared().submit(input, output, strategy, recorder)
        // The wait is capped at 20 seconds, so a job that never ends fails here instead of hanging
        // the run.
        assertTrue("no end callback", recorder.done.await(20, TimeUnit.SECONDS))
        return recorder
    }

    @Test
    fun audioOnlySourceIsDownMixedAndWritten() {
        // The last argument sets the output channel count (1, as
        // strategiesKeepAspectAndOrientation confirms), which is why the stereo source gets
        // down-mixed.
        val recorder = compress(MediaFormatStrategy720p(4194304, 30, 3, 128000, 1))

        assertNull(recorder.error)
        assertEquals("start", recorder.events.first())
        assertEquals("completed", recorder.events.last())
        val percents = recorder.percents.toList()
        // Progress must rise strictly, with no repeated or falling value, and must be reported
        // more than twice.
        assertTrue(percents.toString(), percents.size > 2 && percents.zipWithNext().all { (a, b) -> a < b })
        assertTrue(percents.toString(), percents.first() >= 0 && percents.last() == 100)
        // 8000 stereo shorts become 8000 mono bytes; each pair -16384/-16384 mixes to -24576.
        val written = ByteBuffer.wrap(output.readBytes()).order(ByteOrder.nativeOrder()).asShortBuffer()
        // remaining() counts shorts, so 4000 is the 8000 mono bytes; index 3999 is the last mixed
        // sample.
        assertEquals(4000, written.remaining())
        assertEquals(-24576, written.get(3999).toInt())
        // The job has closed its handle on the input.
        assertEquals(0, File("/proc/self/fd").listFiles()!!.count { it.canonicalPath == input.canonicalPath })
    }

    @Test
    fun encoderFailuresAreReportedAsErrors() {
        // Registers a shadow AAC encoder whose codec copies each input buffer to output unchanged
        // and hands the configured format to configured, so each case decides what configuration
        // does.
        fun encoder(configured: (MediaFormat) -> Unit) = ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(512, 512,
            object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: android.media.MediaCrypto?, flags: Int) = configured(format)
            }))
        // An AAC encoder whose output format comes out as Opus.
        encoder { it.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_OPUS) }

        // Audio settings are given, so the audio goes through the registered AAC encoder even
        // though two channels match the source.
        val recorder = compress(MediaFormatStrategy720p(4194304, 30, 3, 128000, 2))

        // The failure has to end the job through error alone; completed must not appear anywhere
        // in the events.
        assertTrue(recorder.events.toString(), "completed" !in recorder.events)
        val error = recorder.error
        assertTrue(error.toString(), error is IllegalArgumentException)
        // The message names the mime the encoder produced, not the mime that was requested.
        assertEquals("invalid output mime: ${MediaFormat.MIMETYPE_AUDIO_OPUS}", error!!.message)

        // A codec that fails in another way.
        encoder { throw IllegalStateException("codec failed") }
        // A new codec config for the same mime; whatever it throws reaches error with its message
        // unchanged.
        assertEquals("codec failed", compress(MediaFormatStrategy720p(4194304, 30, 3, 128000, 2)).error?.message)
    }

    @Test
    fun strategiesKeepAspectAndOrientation() {
        fun size(strategy: MediaFormatStrategy, width: Int, height: Int): String {
            // Only the input's width and height matter; the returned format is read back as WxH.
            val out = strategy.videoOutputFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height))
            return "${out.getInteger(MediaFormat.KEY_WIDTH)}x${out.getInteger(MediaFormat.KEY_HEIGHT)}"
        }
        val hd = MediaFormatStrategy720p()
        // The short side becomes 720 and the long side keeps 16:9, so 1920x1080 gives 1280x720.
        assertEquals("1280x720", size(hd, 1920, 1080))
        // Portrait stays portrait: the width is the short side here, so 720 goes there.
        assertEquals("720x1280", size(hd, 1080, 1920))
        // 4:3 keeps its aspect: 1440·720/1080 = 960.
        assertEquals("960x720", size(hd, 1440, 1080))
        // A source whose short side is already under 720 is left as it is, not enlarged.
        assertEquals("640x480", size(hd, 640, 480))
        // The same rule with 360 on the short side: 1920·360/1080 = 640.
        assertEquals("640x360", size(MediaFormatStrategy360p(), 1920, 1080))
        val half = MediaFormatStrategyScale(0.5f)
        // Half of 1366 is 683, and the expected 682 shows the width is brought down to an even
        // value; 768/2 = 384 is even already.
        assertEquals("682x384", size(half, 1366, 768))
        assertEquals("360x640", size(half, 720, 1280))
        // Without audio settings the audio track is copied; with them it is re-encoded as AAC keeping the rate.
        val audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
        assertNull(hd.audioOutputFormat(audio))
        // The source rate of 44100 is kept, while the channel count comes from the strategy's last
        // argument, not from the source's 2.
        val aac = MediaFormatStrategy720p(4194304, 30, 3, 128000, 1).audioOutputFormat(audio)!!
        assertEquals(listOf(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), listOf(aac.getString(MediaFormat.KEY_MIME),
            aac.getInteger(MediaFormat.KEY_SAMPLE_RATE), aac.getInteger(MediaFormat.KEY_CHANNEL_COUNT)))
    }

    @Test
    fun avcProfileAndVideoValidation() {
        // Each int is truncated to a byte, so values above 0x7F still fit into csd-0.
        fun avc(vararg csd: Int) = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720).apply {
            setByteBuffer("csd-0", ByteBuffer.wrap(ByteArray(csd.size) { csd[it].toByte() }))
        }
        // SPS (Baseline) followed by a PPS, 4-byte start codes; High SPS with a 3-byte start code.
        val baseline = avc(0, 0, 0, 1, 0x67, 0x42, 0xC0, 0x1E, 0xD9, 0, 0, 0, 1, 0x68, 0xCE, 0x3C, 0x80)
        val high = avc(0, 0, 1, 0x67, 0x64, 0x00, 0x28, 0xAC)
        // spsBuffer returns only the parameter set after the first start code: the five bytes
        // before the second start code.
        val sps = AvcCsd.spsBuffer(baseline)
        assertEquals(5, sps.remaining())
        assertEquals(66, AvcSps.profileIdc(sps).toInt())
        // A 3-byte start code is found as well.
        assertEquals(100, AvcSps.profileIdc(AvcCsd.spsBuffer(high)).toInt())

        // Returns normally for the Baseline stream; the loop below expects
        // IllegalArgumentException for High and for a non-AVC mime.
        VideoOutputValidation.shared().validate(baseline)
        for (rejected in listOf(high, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1280, 720))) {
            try {
                VideoOutputValidation.shared().validate(rejected)
                // fail throws AssertionError, which the IllegalArgumentException catch does not
                // swallow.
                fail("accepted $rejected")
            } catch (expected: IllegalArgumentException) {
            }
        }
    }

    @Test
    fun downMixMixesPairsIntoMono() {
        // The worked example: 10 input shorts and 3 free output slots mix 3 pairs and leave 4 shorts.
        val input = ShortBuffer.wrap(ShortArray(10) { -16384 })
        val output = ShortBuffer.allocate(3)
        // remix takes two input shorts for each free output slot and stops once output is full,
        // leaving the rest of input unread.
        DownMixAudioRemix.shared().remix(input, output)
        assertEquals(4, input.remaining())
        assertEquals(listOf<Short>(-24576, -24576, -24576), output.array().toList())

        // Silence stays silent; loud and quiet pairs stay in range.
        val mixed = ShortBuffer.allocate(3)
        // Two full-scale positives give 32767 and two full-scale negatives give -32768, so the mix
        // stays within the short range.
        DownMixAudioRemix.shared().remix(ShortBuffer.wrap(shortArrayOf(0, 0, 32767, 32767, -32768, -32768)), mixed)
        assertEquals(listOf<Short>(0, 32767, -32768), mixed.array().toList())
    }
}
