/*
 * Runs the compression plug-in's compressVideo, estimateVideoSize and cancelVideo calls through
 * Engine under Robolectric. Each source video's metadata is planted in
 * ShadowMediaMetadataRetriever under its file path. Sources go in the app's cache dir and outputs
 * in cache/out, so an empty out folder shows that a cancelled, failed or kept-original job wrote
 * nothing there. A compress reply is a list whose first element is the result map on success, or a
 * string such as "cancelled" or "compress_video_failed" otherwise.
 */
package app.compression

import android.Manifest
import android.app.Notification
import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import com.compress.all.flutter_compress.CompressionService
import host.Engine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoJobsTest {
    /**
     * A var so that a test needing an Engine without a progress listener can replace the one setUp
     * builds.
     */
    private lateinit var e: Engine
    private lateinit var out: File

    @Before
    fun setUp() {
        e = Engine()
        // mkdirs makes sure outputDir exists before any compress call points at it.
        out = File(e.context.cacheDir, "out").apply { mkdirs() }
    }

    /** A video file of [bytes] bytes whose metadata the device reads as given (1920×1080, 10 s, 8 Mbps). */
    private fun video(name: String, bytes: Int = 10_000_000, write: Boolean = true): String {
        val file = File(e.context.cacheDir, name)
        // With write false only the metadata exists, giving a source the device describes but
        // cannot read.
        if (write) file.writeBytes(ByteArray(bytes))
        // The shadow matches metadata by data source, so the plug-in sees these values only when
        // it opens this exact path.
        val source = DataSource.toDataSource(file.path)
        // The default size agrees with these values: 8,000,000 bit/s × 10 s ÷ 8 = 10,000,000
        // bytes.
        mapOf(
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "1920",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "1080",
            MediaMetadataRetriever.METADATA_KEY_DURATION to "10000",
            MediaMetadataRetriever.METADATA_KEY_BITRATE to "8000000",
        ).forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
        return file.path
    }

    /**
     * Config pairs are added after id, path and outputDir, so a pair with one of those keys
     * replaces it; !! fails the test on a null, not-implemented reply.
     */
    private fun compress(id: String, path: String, vararg config: Pair<String, Any?>) =
        e.call("compressVideo", mapOf("id" to id, "path" to path, "outputDir" to out.path) + config)!!

    /**
     * Values come back in key order, with null for a missing key, so part of a reply can be
     * compared against one list.
     */
    private fun Map<*, *>.pick(vararg keys: String) = keys.map { this[it] }

    @Test
    fun compressFitsMaxWidthAndTargetSizeWithProgress() {
        // Scaling 1920×1080 to maxWidth 640 keeps 16:9: 1080 × 640 / 1920 = 360, hence the
        // expected 640×360.
        val reply = compress("a", video("a.mp4"), "maxWidth" to 640, "targetSizeMB" to 1)[0] as Map<*, *>
        val output = File(reply["outputPath"] as String)
        assertEquals(listOf(640, 360, "h264", false, 10_000_000L, output.length()),
            reply.pick("width", "height", "codec", "skipped", "originalSizeBytes", "compressedSizeBytes"))
        // The 1 MB target is checked loosely, anywhere from 1,000,000 to 1,048,576 (2^20) bytes.
        assertTrue(output.length() in 1_000_000..1_048_576)
        val progress = e.progress.map { it as Map<*, *> }.filter { it["id"] == "a" }.map { it["progress"] as Double }
        // Progress must never go back and must stop short of 1.0; the list is the failure message,
        // so a bad sequence shows in the report.
        assertTrue(progress.toString(), progress.isNotEmpty() && progress == progress.sorted() && progress.last() < 1.0)
    }

    @Test
    fun compressWithNobodyListeningForProgress() {
        // With listen false no handler is set on the progress channel, and the job must still
        // finish.
        e = Engine(listen = false)
        assertEquals(false, (compress("s", video("s.mp4"))[0] as Map<*, *>)["skipped"])
    }

    @Test
    fun h265OnlyWhenTheDeviceHasAnEncoder() {
        val path = video("h.mp4")
        // No HEVC encoder is registered yet, so a request for h265 is expected to come back as
        // h264.
        assertEquals("h264", (compress("h1", path, "codec" to "h265")[0] as Map<*, *>)["codec"])
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_HEVC) }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format).setIsEncoder(true).setColorFormats(intArrayOf(COLOR_FormatYUV420Flexible)).build()
        ShadowMediaCodecList.reset() // MediaCodecList keeps the list it read first
        // Registering one encoder for video/hevc with a flexible YUV420 color format is what lets
        // the second request for h265 succeed.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("c2.hevc.encoder").setIsEncoder(true).setCapabilities(capabilities).build())
        assertEquals("h265", (compress("h2", path, "codec" to "h265")[0] as Map<*, *>)["codec"])
    }

    @Test
    fun trimmedCompressReportsTrimmedDuration() {
        // Trimming 2000–5000 ms leaves 5000 − 2000 = 3000 ms; the metadata sets no frame rate, yet
        // 30.0 is expected.
        val reply = compress("t", video("t.mp4"), "trimStartMs" to 2000, "trimEndMs" to 5000)[0] as Map<*, *>
        assertEquals(listOf(3000L, 30.0), reply.pick("durationMs", "frameRate"))
    }

    @Test
    fun estimateAgreesWithCompress() {
        val path = video("e.mp4")
        // One config array is spread into both calls, so the estimate and the real job see
        // identical options.
        val config = arrayOf("maxHeight" to 480, "quality" to "low", "removeAudio" to true)
        val estimate = e.call("estimateVideoSize", mapOf("path" to path) + config)!![0] as Map<*, *>
        val reply = compress("e", path, *config)[0] as Map<*, *>
        // The estimate names its fields differently, so both sides are picked in matching order.
        assertEquals(reply.pick("width", "height", "compressedSizeBytes"),
            estimate.pick("targetWidth", "targetHeight", "estimatedSizeBytes"))
    }

    @Test
    fun cancelRunningCompress() {
        val pending = e.startCall("compressVideo", mapOf("id" to "c", "path" to video("c.mp4"), "outputDir" to out.path))
        // Waiting for the first progress event for "c" makes sure the cancel reaches a job already
        // reporting progress.
        e.drive { e.progress.any { (it as Map<*, *>)["id"] == "c" } }
        // listOf(null) is a success reply with a null value.
        assertEquals(listOf(null), e.call("cancelVideo", mapOf("id" to "c")))
        assertEquals("cancelled", (e.await(pending) as List<*>)[0])
        assertEquals(0, out.list()!!.size)
    }

    @Test
    fun cancelledBeforeStartAndFailedExportsLeaveNoOutput() {
        // Cancelling an id before any job has it still succeeds, and the later compress with that
        // id is answered "cancelled".
        assertEquals(listOf(null), e.call("cancelVideo", mapOf("id" to "q")))
        assertEquals("cancelled", compress("q", video("q.mp4"))[0])
        // the metadata is there but the file is not: the export fails
        assertEquals("compress_video_failed", compress("m", video("m.mp4", write = false))[0])
        assertEquals(0, out.list()!!.size)
    }

    @Test
    fun keepOriginalWhenSavingTooSmall() {
        // Only 1,000 bytes on disk, although the metadata still claims 8 Mbps for 10 s.
        val path = video("k.mp4", bytes = 1_000)
        val reply = compress("k", path, "keepOriginalIfLarger" to true, "minSavingsPercent" to 10)[0] as Map<*, *>
        // The original is kept: outputPath is the source path itself and the size is the source's
        // 1,000 bytes.
        assertEquals(listOf(true, path, 1_000L), reply.pick("skipped", "outputPath", "compressedSizeBytes"))
        assertEquals(0, out.list()!!.size)
    }

    @Test
    fun notificationRunsEncodeUnderForegroundService() {
        val app = shadowOf(e.context as android.app.Application)
        // granted at install on a device, from the manifest's declarations
        app.grantPermissions(Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC)
        val notification = mapOf("smallIcon" to "android:drawable/ic_dialog_info", "title" to "Compressing", "channelName" to "Video")
        compress("n", video("n.mp4"), "androidNotification" to notification)
        val started = app.nextStartedService
        assertEquals(CompressionService::class.java.name, started.component!!.className)
        // Once compress has replied, the service is expected to still be running; it stops only
        // later, which drive waits for.
        assertNull(app.nextStoppedService)
        e.drive { app.nextStoppedService != null }
        // Robolectric only records a started service's intent, so the service is built from it and
        // given a start command (flags 0, start id 1) to read the notification it put in the
        // foreground.
        val service = Robolectric.buildService(CompressionService::class.java, started).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("Compressing", shown.extras.getString(Notification.EXTRA_TITLE))
        // The string "android:drawable/ic_dialog_info" must resolve to the framework resource id.
        assertEquals(android.R.drawable.ic_dialog_info, shown.smallIcon.resId)
    }
}
