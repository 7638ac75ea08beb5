/*
 * Both functions keep no state and read only their arguments, so repeated calls with equal inputs
 * return equal numbers.
 */
package app.compression

import kotlin.math.roundToInt

// The two rules that a video compress and its estimate share, so that they agree:
// - resolveTargetSize: the source fitted into maxWidth × maxHeight (each optional), keeping its
//   aspect ratio and never upscaled. 1920×1080 with maxWidth 640 gives 640×360.
// - computeBitrate, in bits per second: videoBitrateKbps when set; else targetSizeMB (MiB) spread
//   over the duration, less the audio (audioBitrateKbps, 128 when unset, none when removed); else the
//   quality's share (qualityPercent, or low 40, medium 60, high 80 percent) of the source bitrate,
//   capped at 5 kbps for each line of the target height (1800 kbps at 360 lines).

fun resolveTargetSize(srcWidth: Int, srcHeight: Int, config: CompressionConfig): Pair<Int, Int> {
    // A missing bound counts as the source size, giving ratio 1, and the 1.0 cap stops upscaling.
    val scale = minOf(
        1.0,
        (config.maxWidth ?: srcWidth).toDouble() / srcWidth,
        (config.maxHeight ?: srcHeight).toDouble() / srcHeight,
    )
    // Rounded to the nearest pixel: 1280×720 into maxHeight 480 gives scale 0.667 and 853×480.
    return (srcWidth * scale).roundToInt() to (srcHeight * scale).roundToInt()
}

fun computeBitrate(config: CompressionConfig, durationMs: Long, srcBitrateKbps: Int, targetHeight: Int): Int {
    // An explicit bitrate wins over every other setting: 2000 kbps returns 2,000,000.
    config.videoBitrateKbps?.let { return it * 1000 }
    config.targetSizeMB?.let { megabytes ->
        val audioBps = if (config.removeAudio) 0 else (config.audioBitrateKbps ?: 128) * 1000
        // Computed in Long, since 10 MiB in bit-milliseconds is 83,886,080,000 and would overflow
        // an Int. 10 MiB over 60,000 ms gives 1,398,101 bps, less 128,000 for audio, which is
        // 1,270,101.
        return (megabytes * 8L * 1024 * 1024 * 1000 / durationMs - audioBps).toInt()
    }
    // An explicit qualityPercent overrides the named quality; any name other than "low" or "high"
    // counts as medium.
    val percent = config.qualityPercent ?: when (config.quality) {
        "low" -> 40
        "high" -> 80
        else -> 60
    }
    val capKbps = targetHeight * 5
    // A source bitrate of 0, as unread metadata gives, or one above the cap falls back to the cap.
    // At 720 lines the cap is 3600 kbps, so a 3000 kbps source stays at 3000 and an 8000 kbps
    // source becomes 3600.
    val referenceKbps = if (srcBitrateKbps in 1..capKbps) srcBitrateKbps else capKbps
    // kbps × percent × 10 equals kbps × percent/100 × 1000 in bps: 3000 kbps at 60 percent gives
    // 1,800,000.
    return referenceKbps * percent * 10
}
