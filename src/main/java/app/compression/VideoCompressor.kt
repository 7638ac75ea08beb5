package app.compression

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.EncoderUtil
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings

import com.compress.all.flutter_compress.CompressionService

import io.flutter.plugin.common.EventChannel

import java.io.File

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

import notification.NotificationConfig

import storage.CacheFiles

/**
 * Transcodes a video to H.264 (or HEVC when requested and an encoder exists) with Media3
 * Transformer, applying the target size, frame-size bound and optional trim range of a
 * [CompressionConfig], and writes an `.mp4`.
 *
 * The video bitrate is picked by [computeBitrate]; with a target size a constant-bitrate encoder
 * mode is requested when the encoder supports it.
 */
class VideoCompressor(
    val context: Context,
    @JvmField val eventSink: EventChannel.EventSink?,
) {
    /**
     * Main-looper handler: the progress ticker is posted here, and release() removes it from here.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())

    /** Holder for export progress queries. */
    @JvmField val progressHolder = ProgressHolder()

    /** The transformer of the running export. */
    @JvmField var transformer: Transformer? = null

    /** The task id the live [transformer] encodes. */
    var activeId: String? = null

    /** The suspended transcode call for the active task; resumed once by the callbacks / cancel. */
    var pendingContinuation: CancellableContinuation<ExportResult>? = null

    /** A [cancel] that named the queued (not yet started) id, honoured when its `compress` runs. */
    var pendingCancelId: String? = null

    /** Whether the encode has been promoted to the Android compression foreground service. */
    var foregroundRunning = false

    /** The progress ticker of the running export. */
    var progressTicker: ProgressPoller? = null

    /**
     * Cancels the in-flight export, or marks [id] pre-cancelled when it is not the running one.
     */
    fun cancel(id: String?) {
        // Without an id nothing can be matched, so the call is ignored.
        if (id == null) return
        // Only one queued cancel is remembered: a second cancel for another non-running id
        // replaces it.
        if (id != activeId) {
            pendingCancelId = id
            return
        }
        // Recorded before transformer.cancel() and cleared again by release() further down in this
        // call.
        cancelledId = id
        runCatching { transformer?.cancel() }
        // Captured first because release() nulls pendingContinuation.
        val cont = pendingContinuation
        release()
        // The listener may already have resumed the continuation; it must be resumed at most once.
        if (cont != null && cont.isActive) {
            cont.resumeWithException(CompressionCancelledException())
        }
    }

    /**
     * Transcodes the video to satisfy [config] (a target size and/or a frame-size bound) and writes
     * the output to [outputDir] as an `.mp4` (or [fileName] when given). Returns the result map.
     */
    suspend fun compress(
        id: String,
        inputPath: String,
        config: CompressionConfig,
        outputDir: String?,
        fileName: String?,
    ): Map<String, Any?> {
        // A cancel for this id arrived before its compress started: fail without starting the encoder.
        if (id == pendingCancelId) {
            // Cleared so that a later compress with the same id is not cancelled as well.
            pendingCancelId = null
            throw CompressionCancelledException()
        }

        val source = VideoInspector.probe(inputPath)
        // These casts throw if the inspector leaves a key out or gives it another type.
        val srcWidth = source["width"] as Int
        val srcHeight = source["height"] as Int
        // File.length() gives 0 for a missing or unreadable file; the skip check below needs
        // originalSize > 0.
        val originalSize = File(inputPath).length()
        val sourceDurationMs = source["durationMs"] as Long
        // The duration the output covers: the trimmed span (at least 1 ms) when both trim ends are
        // set, else the source duration.
        val overallDurationMs: Long = run {
            val trimStart = config.trimStartMs
            val trimEnd = config.trimEndMs
            if (trimStart != null && trimEnd != null) {
                // For example, start 5000 and end 3000 give -2000, which is clamped to 1 ms. With
                // only one end set, the whole source duration is used, which matches
                // buildMediaItem clipping only when both ends are set.
                val trimmed = trimEnd - trimStart
                if (trimmed >= 1L) trimmed else 1L
            } else {
                sourceDurationMs
            }
        }

        val targetSize = resolveTargetSize(srcWidth, srcHeight, config)
        val targetWidth = targetSize.first
        val targetHeight = targetSize.second

        // Use HEVC when requested and an encoder exists; otherwise H.264.
        val hevcSupported = EncoderUtil.getSupportedEncoders(MediaFormat.MIMETYPE_VIDEO_HEVC).isNotEmpty()
        // An "h265" request without an HEVC encoder falls back to H.264, and resultCodec reports
        // the codec actually used.
        val useHevc = config.codec == "h265" && hevcSupported
        val videoMime = if (useHevc) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
        val resultCodec = if (useHevc) "h265" else "h264"

        // Bitrate is what actually compresses the output.
        val computedBitrate = computeBitrate(
            config,
            overallDurationMs,
            srcBitrateKbps = source["bitrateKbps"] as Int,
            targetHeight,
        )

        // Created before the try blocks so that every later failure can delete it.
        val output = CacheFiles.createOutputFile(
            context,
            outputDir,
            fileName,
            inputPath,
            extension = "mp4",
        )
        val result: ExportResult
        try {
            val mediaItem = buildMediaItem(
                inputPath,
                config,
                srcWidth,
                srcHeight,
                targetWidth,
                targetHeight,
            )
            // With a target size, request constant bitrate when an encoder for the MIME type
            // supports it; otherwise variable bitrate.
            val canCbr = EncoderUtil.getSupportedEncoders(videoMime).any { info ->
                info.getCapabilitiesForType(videoMime).encoderCapabilities
                    .isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
            }
            val bitrateMode = if (config.targetSizeMB != null && canCbr) {
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
            } else {
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR
            }
            val videoSettings = VideoEncoderSettings.Builder()
                .setBitrate(computedBitrate)
                .setBitrateMode(bitrateMode)
                .setEncoderPerformanceParameters(32767, 1)
                .build()
            // Suspends until the listener, cancel() or coroutine cancellation resumes it. A cancel
            // arrives here as a throw and reaches the delete below.
            result = transcode(id, mediaItem, output, videoMime, videoSettings, config.notification)
        } catch (e: Throwable) {
            // Throwables (not Exceptions): the output must not be left behind on any failure.
            output.delete()
            throw e
        }
        val exportedDurationMs: Long
        val frameRate: Double?
        val hasAudio: Boolean
        try {
            // Prefer the exported duration when the result reports one.
            exportedDurationMs = if (result.durationMs > 0) result.durationMs else overallDurationMs
            frameRate =
                if (result.videoFrameCount > 0 && result.durationMs > 0) {
                    // For example, 900 frames over 30000 ms give 30.0 fps.
                    result.videoFrameCount * 1000.0 / result.durationMs
                } else {
                    null
                }
            hasAudio = result.audioMimeType != null
            // A delivered bitrate far below the request means the output will be smaller than aimed for.
            val encodedBitrate = result.averageVideoBitrate
            // For example, 900000 bps delivered against 2000000 requested falls below the 1000000
            // half and logs a warning.
            if (encodedBitrate > 0 && encodedBitrate < computedBitrate / 2) {
                Log.w(
                    "FlutterCompress",
                    "encoder delivered ${encodedBitrate / 1000}kbps of ${computedBitrate / 1000}kbps requested (${result.videoEncoderName}); output will undershoot the target",
                )
            }
        } catch (e: Throwable) {
            output.delete()
            throw e
        }
        val encodedSize = output.length()
        // For example, an original of 10000000 bytes and minSavingsPercent 10 give a threshold of
        // 9000000. An encode of 9500000 bytes is then skipped and deleted.
        val wasSkipped = config.keepOriginalIfLarger &&
            originalSize > 0 &&
            encodedSize >= originalSize - config.minSavingsPercent * originalSize / 100
        if (wasSkipped) {
            output.delete()
        }
        // A skipped result describes the input file, because the encoded output no longer exists.
        val reportedWidth = if (wasSkipped) srcWidth else targetWidth
        val reportedHeight = if (wasSkipped) srcHeight else targetHeight
        val reportedDurationMs = if (wasSkipped) sourceDurationMs else exportedDurationMs
        val outputPath = if (wasSkipped) inputPath else output.absolutePath
        // A skipped result reports no audio information.
        val outputAudio: Boolean? = if (wasSkipped) null else hasAudio
        return mapOf(
            "id" to id,
            "outputPath" to outputPath,
            "originalSizeBytes" to originalSize,
            "compressedSizeBytes" to (if (wasSkipped) originalSize else encodedSize),
            "width" to reportedWidth,
            "height" to reportedHeight,
            "durationMs" to reportedDurationMs,
            "codec" to resultCodec,
            "skipped" to wasSkipped,
            "frameRate" to frameRate,
            "hasAudio" to outputAudio,
        )
    }

    /** The id of the export being cancelled, until the run state is released. */
    var cancelledId: String? = null

    /**
     * Exports [mediaItem] into [outputFile] with a new [Transformer] and suspends until the export
     * finishes.
     *
     * When [notification] is present and the app holds the foreground-service permissions, the
     * encode runs under [CompressionService].
     */
    suspend fun transcode(
        id: String,
        mediaItem: EditedMediaItem,
        outputFile: File,
        videoMimeType: String,
        videoSettings: VideoEncoderSettings,
        notification: NotificationConfig?,
    ): ExportResult = suspendCancellableCoroutine { cont ->
        val encoderFactory = DefaultEncoderFactory.Builder(context)
            .setRequestedVideoEncoderSettings(videoSettings)
            .setEnableFallback(true)
            .build()
        // The listener resumes cont and releases this compressor when the export completes or
        // fails.
        val listener = CompressionRequest(this, cont, id)
        val editor = Transformer.Builder(context).apply {
            setEncoderFactory(encoderFactory)
            setVideoMimeType(videoMimeType)
            setAudioMimeType(AUDIO_MIME_TYPE)
            addListener(listener)
        }
        val freshTransformer = editor.build()
        // The run state is set before start() so that cancel(id) and the listener callbacks find
        // this export.
        transformer = freshTransformer
        activeId = id
        pendingContinuation = cont
        // Promote the encode to the compression foreground service when the host passed a
        // notification config; a missing notification icon resolves to 0 and skips the promotion.
        // Without the foreground-service permissions (API 28+, data-sync type on API 34+) the
        // service is not started.
        foregroundRunning = if (notification != null && notification.resolveSmallIcon(context) != 0) {
            val sdkInt = Build.VERSION.SDK_INT
            if (sdkInt < Build.VERSION_CODES.P ||
                context.checkPermission(
                    "android.permission.FOREGROUND_SERVICE",
                    Process.myPid(),
                    Process.myUid(),
                ) == PackageManager.PERMISSION_GRANTED &&
                (
                    sdkInt < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                        context.checkPermission(
                            "android.permission.FOREGROUND_SERVICE_DATA_SYNC",
                            Process.myPid(),
                            Process.myUid(),
                        ) == PackageManager.PERMISSION_GRANTED
                    )
            ) {
                // A grace-period stop left by an earlier encode is withdrawn so the service is not
                // stopped under this one.
                CompressionService.pendingStop?.let {
                    CompressionService.mainHandler.removeCallbacks(it)
                    CompressionService.pendingStop = null
                }
                // Only the encode that raises the count from zero starts the service. Later
                // concurrent encodes just share it through the count.
                if (CompressionService.activeEncodes.getAndIncrement() <= 0) {
                    val intent = Intent(context, CompressionService::class.java)
                    intent.putExtra("smallIcon", notification.smallIcon)
                    intent.putExtra("title", notification.title)
                    intent.putExtra("text", notification.text)
                    intent.putExtra("channelName", notification.channelName)
                    try {
                        // startForegroundService exists from API 26; earlier versions use a plain
                        // startService.
                        if (sdkInt >= Build.VERSION_CODES.O) {
                            context.startForegroundService(intent)
                        } else {
                            context.startService(intent)
                        }
                        true
                    } catch (e: RuntimeException) {
                        // Undoes this encode's increment, because false below means release() will
                        // not decrement for it.
                        CompressionService.activeEncodes.decrementAndGet()
                        Log.w(
                            "FlutterCompress",
                            "Foreground service refused; encoding without background protection",
                            e,
                        )
                        false
                    }
                } else {
                    // The service is already running for another encode; this run now holds one
                    // count on it.
                    true
                }
            } else {
                Log.i(
                    "FlutterCompress",
                    "androidNotification was supplied but the app declares no FOREGROUND_SERVICE permission; encoding without background protection.",
                )
                false
            }
        } else {
            false
        }
        // A composition with a single sequence holding the one edited item.
        val composition = Composition.Builder(EditedMediaItemSequence.Builder(mediaItem).build()).build()
        freshTransformer.start(composition, outputFile.absolutePath)

        // Start the progress ticker for this export.
        val encodeStarted = System.nanoTime()
        val ticker = ProgressPoller(this, encodeStarted, id, outputFile)
        // Progress ticks run on the main looper.
        handler.post(ticker)
        progressTicker = ticker
        // Coroutine cancellation is handed to CompressionFailureHandler with this export's
        // transformer.
        cont.invokeOnCancellation(CompressionFailureHandler(this, freshTransformer))
    }

    /**
     * Stops the progress ticker, drops the run state and releases this run's hold on the
     * foreground service.
     */
    fun release() {
        // Resets every piece of run state, so a repeated call only repeats the field clears.
        progressTicker?.let(handler::removeCallbacks)
        progressTicker = null
        transformer = null
        activeId = null
        pendingContinuation = null
        cancelledId = null
        if (foregroundRunning) {
            foregroundRunning = false
            // The get() check keeps the shared count from going below zero.
            if (CompressionService.activeEncodes.get() > 0 &&
                CompressionService.activeEncodes.decrementAndGet() <= 0
            ) {
                // The last encode ended: stop the service after a grace period, replacing any
                // pending stop.
                CompressionService.pendingStop?.let(CompressionService.mainHandler::removeCallbacks)
                val stop = Runnable { context.stopService(Intent(context, CompressionService::class.java)) }
                CompressionService.pendingStop = stop
                // Waits 2000 ms before stopping. An encode that starts within that window removes
                // this stop through pendingStop.
                CompressionService.mainHandler.postDelayed(stop, 2000L)
            }
        }
    }

    companion object {
        /** AAC audio for the output. */
        private const val AUDIO_MIME_TYPE = "audio/mp4a-latm"

        /**
         * Builds the edited media item for [inputPath]: clipped to the trim range when one is set
         * and scaled when the output size differs from the source.
         */
        fun buildMediaItem(
            inputPath: String,
            config: CompressionConfig,
            width: Int,
            height: Int,
            outWidth: Int,
            outHeight: Int,
        ): EditedMediaItem {
            // Scale only when the output size differs from the source.
            val scaleEffects = if (outWidth != width || outHeight != height) {
                // SCALE_TO_FIT keeps the aspect ratio and fits the frame inside outWidth ×
                // outHeight.
                listOf(
                    Presentation.createForWidthAndHeight(
                        outWidth,
                        outHeight,
                        Presentation.LAYOUT_SCALE_TO_FIT,
                    ),
                )
            } else {
                emptyList()
            }
            val clippingConfig = MediaItem.ClippingConfiguration.Builder().apply {
                // Clip only when both ends of the trim are set.
                val trimStart = config.trimStartMs
                val trimEnd = config.trimEndMs
                // A single trim end leaves the item unclipped, matching the source duration used
                // in compress.
                if (trimStart != null && trimEnd != null) {
                    setStartPositionMs(trimStart)
                    setEndPositionMs(trimEnd)
                }
            }.build()
            val item = MediaItem.Builder()
                .setUri(Uri.fromFile(File(inputPath)))
                .setClippingConfiguration(clippingConfig)
                .build()
            return EditedMediaItem.Builder(item).apply {
                setRemoveAudio(config.removeAudio)
                // No audio processors are applied; only the scaling effect, when there is one,
                // touches the video.
                setEffects(Effects(/* audioProcessors= */ emptyList(), scaleEffects))
            }.build()
        }
    }
}
