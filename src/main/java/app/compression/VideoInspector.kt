/*
 * probe opens the path with MediaMetadataRetriever, reads four numeric keys, converts them and
 * always releases the retriever.
 */
package app.compression

import android.media.MediaMetadataRetriever

/** Reads a video's frame size, duration and bitrate from its metadata. */
object VideoInspector {
    /**
     * Returns width and height (Int), durationMs (Long) and bitrateKbps (Int); a value the
     * metadata lacks reads as 0.
     */
    fun probe(path: String): Map<String, Any> {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            // Values come back as decimal strings; a missing key gives 0.
            fun read(key: Int) = retriever.extractMetadata(key)?.toLong() ?: 0L
            // The bitrate comes in bits per second and is divided down, so 2,500,000 becomes 2500
            // kbps.
            return mapOf(
                "width" to read(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt(),
                "height" to read(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt(),
                "durationMs" to read(MediaMetadataRetriever.METADATA_KEY_DURATION),
                "bitrateKbps" to (read(MediaMetadataRetriever.METADATA_KEY_BITRATE) / 1000).toInt(),
            )
        } finally {
            // Runs even when setDataSource or a read throws, so the retriever is released on every
            // exit path.
            retriever.release()
        }
    }
}
