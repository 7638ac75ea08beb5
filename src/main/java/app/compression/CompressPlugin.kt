/*
 * Connects Dart method calls to image, file and video work. onAttachedToEngine builds the
 * compressors and registers this plug-in on both channels. onMethodCall maps each method name to a
 * block, and dispatch launches that block in a coroutine together with its dispatcher, the reply
 * and an error code for a ResultDispatcher. Video progress goes through a forwarding sink that
 * reads listener only when an event is sent, so a Dart subscription made after attach still gets
 * events. argString, config and options turn call arguments into typed values with defaults.
 */
package app.compression

import android.content.Context

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import notification.NotificationConfig

/**
 * The compression plug-in the Flutter engine attaches: answers the method calls on "flutter_compress"
 * and sends video progress events on "flutter_compress/progress".
 */
class CompressPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Set in onAttachedToEngine to the application context, which outlives any activity; reading
     * it before attach throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    /**
     * A plain Java field, null until onAttachedToEngine creates the compressor.
     */
    @JvmField var compressor: ImageCompressor? = null

    /**
     * Created on attach with the forwarding sink; onDetachedFromEngine reads its activeId to
     * cancel the running video.
     */
    lateinit var videoCompressor: VideoCompressor

    /**
     * Both channels are kept so that detach can unregister their handlers.
     */
    private lateinit var channel: MethodChannel
    private lateinit var progress: EventChannel

    /** The sink of whoever listens on the progress channel, or null. */
    private var listener: EventChannel.EventSink? = null

    /**
     * SupervisorJob keeps one failed call from cancelling the scope and the other calls running in
     * it; every launched coroutine starts on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * All fields are set before the handlers are registered, so no call can arrive while context
     * or a compressor is still unset.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        compressor = ImageCompressor(context)
        // Forwards to the current listener; with nobody listening an event is dropped.
        videoCompressor = VideoCompressor(context, object : EventChannel.EventSink {
            override fun success(event: Any?) { listener?.success(event) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                listener?.error(errorCode, errorMessage, errorDetails)
            }
            override fun endOfStream() { listener?.endOfStream() }
        })
        channel = MethodChannel(binding.binaryMessenger, "flutter_compress").apply { setMethodCallHandler(this@CompressPlugin) }
        progress = EventChannel(binding.binaryMessenger, "flutter_compress/progress").apply { setStreamHandler(this@CompressPlugin) }
    }

    /**
     * Cancels the encode whose id is activeId, then unregisters both handlers so the engine stops
     * routing messages here.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        videoCompressor.cancel(videoCompressor.activeId)
        channel.setMethodCallHandler(null)
        progress.setStreamHandler(null)
    }

    /**
     * Replaces any earlier sink, so events go only to the latest listener.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        listener = events
    }

    /**
     * With the sink cleared, the forwarding sink drops events instead of sending them to a closed
     * stream.
     */
    override fun onCancel(arguments: Any?) {
        listener = null
    }

    /** File and image work runs on Dispatchers.IO, video work on the main thread, where Transformer lives. */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val io = Dispatchers.IO
        val main = Dispatchers.Main
        // Each branch chooses where its block runs and the error code for its failure; media casts
        // the MediaHandler and CacheCleaner objects into blocks, and cancelVideo's block returns
        // null as its reply. An unknown name answers notImplemented.
        when (call.method) {
            "deleteFile" -> dispatch(result, io, "delete_failed", media(MediaHandler(this, call, null, 0)))
            "getVideoThumbnail" -> dispatch(result, io, "thumbnail_failed", media(MediaHandler(this, call, null, 1)))
            "saveToDownloads" -> dispatch(result, io, "save_failed", media(MediaHandler(this, call, null, 2)))
            "getImageInfo" -> dispatch(result, io, "image_info_failed", media(MediaHandler(this, call, null, 3)))
            "compressImageBytes" -> dispatch(result, io, "compress_bytes_failed", media(MediaHandler(call, this, null)))
            "compressImage" -> dispatch(result, io, "compress_image_failed", media(MediaHandler(this, call, null, 5)))
            "clearCache" -> dispatch(result, io, "clear_cache_failed", media(CacheCleaner(this, null)))
            "compressVideo" -> dispatch(result, main, "compress_video_failed") { TranscodeJob(videoCompressor, this, call).run() }
            "estimateVideoSize" -> dispatch(result, main, "estimate_failed") { SizeEstimator(videoCompressor, this, call).estimate() }
            "cancelVideo" -> dispatch(result, main, "cancel_failed") { videoCompressor.cancel(call.argument("id")); null }
            else -> result.notImplemented()
        }
    }

    /**
     * launch returns at once, so onMethodCall never waits for the work; result travels with the
     * block and is answered later from the coroutine.
     */
    private fun dispatch(result: MethodChannel.Result, context: CoroutineContext, errorCode: String, block: suspend () -> Any?) {
        scope.launch { ResultDispatcher(context, block, result, errorCode).dispatch() }
    }

    /** A Java suspend lambda (a SuspendLambda taking the continuation) as the block it is. */
    @Suppress("UNCHECKED_CAST")
    private fun media(lambda: Any): suspend () -> Any? = lambda as suspend () -> Any?

    /** The String argument [key]; missing or of another type, a CompressionArgumentException. */
    fun argString(call: MethodCall, key: String): String =
        call.argument<Any>(key) as? String ?: throw CompressionArgumentException("Missing or invalid argument: $key")

    /** The video compression settings from the call's arguments; numbers come as any Number. */
    fun config(call: MethodCall): CompressionConfig {
        // Accepts whichever Number arrives (Integer, Long or Double) and converts it, so 30 and
        // 30.0 both give frameRate 30.0.
        fun number(key: String) = call.argument<Number>(key)
        // A missing map leaves the notification config null; a map with missing keys gives null
        // parts.
        val notification = call.argument<Map<String, String?>>("androidNotification")
        // Absent arguments fall back to quality "medium", removeAudio and keepOriginalIfLarger
        // false, and minSavingsPercent 0; every other number stays null.
        return CompressionConfig(
            call.argument("quality") ?: "medium",
            number("qualityPercent")?.toInt(),
            number("targetSizeMB")?.toInt(),
            number("videoBitrateKbps")?.toInt(),
            call.argument("codec"),
            number("maxWidth")?.toInt(),
            number("maxHeight")?.toInt(),
            number("frameRate")?.toDouble(),
            call.argument("removeAudio") ?: false,
            number("audioBitrateKbps")?.toInt(),
            number("trimStartMs")?.toLong(),
            number("trimEndMs")?.toLong(),
            call.argument("alignment"),
            call.argument("keepOriginalIfLarger") ?: false,
            number("minSavingsPercent")?.toInt() ?: 0,
            notification?.let {
                NotificationConfig(it["smallIcon"], it["title"], it["text"], it["channelName"])
            },
        )
    }

    companion object {
        /** The image options from the call's arguments: quality 0 to 100 (default 80), format "jpeg" by default. */
        @JvmStatic
        fun options(plugin: CompressPlugin, call: MethodCall) = CompressOptions(
            call.argument("keepExif") ?: false,
            call.argument<Number>("quality")?.toInt() ?: 80,
            call.argument<Number>("maxWidth")?.toInt(),
            call.argument<Number>("maxHeight")?.toInt(),
            call.argument("format") ?: "jpeg",
            call.argument("keepOriginalIfLarger") ?: false,
            call.argument<Number>("minSavingsPercent")?.toInt() ?: 0,
        )
    }
}
