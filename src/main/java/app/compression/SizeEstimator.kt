/*
 * Estimates the output size of a compression without transcoding. It reads the path and config
 * from the method call, probes the source for duration, dimensions and bitrate, and resolves the
 * target size. It then adds the computed video bitrate to the audio bitrate and converts that rate
 * over the duration into bytes.
 */
package app.compression

import io.flutter.plugin.common.MethodCall

class SizeEstimator(private val host: VideoCompressor, private val helper: CompressPlugin, private val methodCall: MethodCall) {

    fun estimate(): Map<String, Any> {
        val path = helper.argString(methodCall, "path")
        val c = helper.config(methodCall)
        val src = VideoInspector.probe(path)
        // This starts as the probed length. The block below replaces it only when both trim ends
        // are set, and an end at or before the start becomes 1 ms.
        var durMs = src["durationMs"] as Long
        // A trimmed clip is estimated over its trim window only.
        c.trimStartMs?.let { start ->
            c.trimEndMs?.let { end ->
                durMs = (end - start).coerceAtLeast(1L)
            }
        }
        val (tw, th) = resolveTargetSize(src["width"] as Int, src["height"] as Int, c)
        val videoBps = computeBitrate(c, durMs, src["bitrateKbps"] as Int, th)
        // Removing audio contributes nothing; otherwise the rate defaults to 128 kbps, which is
        // 128,000 bps.
        val audioBps = if (c.removeAudio) 0 else (c.audioBitrateKbps ?: 128) * 1000
        val totalBps = videoBps + audioBps
        // For example, 1,128,000 bps over 10,000 ms gives 1,128,000 × 10,000 / 1000 / 8 =
        // 1,410,000 bytes.
        val sizeBytes = totalBps * durMs / 1000 / 8
        return mapOf(
            "estimatedSizeBytes" to sizeBytes,
            "estimatedBitrateKbps" to totalBps / 1000,
            "targetWidth" to tw,
            "targetHeight" to th,
        )
    }

}
