/*
 * Turns an ImageSource into compressed bytes in two passes. readInfo decodes only the header to
 * get the size and format; compress then decodes fully, scales down, encodes and returns a
 * CompressResult. When the output saves too little, the result is marked skipped and reports the
 * source instead. copyExif works on file paths once the output is written. All the work is in
 * static companion functions, and the class only holds a Context.
 */
package app.compression

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface

import java.io.ByteArrayOutputStream

import kotlin.math.roundToInt

/** An image that BitmapFactory decodes: [buffers.BytesSource] or [input.FileSource]. */
interface ImageSource {
    /**
     * With null options the whole bitmap is decoded; with inJustDecodeBounds set, only outWidth,
     * outHeight and outMimeType are filled and the result is null.
     */
    fun decode(options: BitmapFactory.Options?): Bitmap?
}

/** How an image is compressed; format is "jpeg", "png" or "webp". */
class CompressOptions(
    @JvmField val keepExif: Boolean,
    @JvmField val quality: Int,
    @JvmField val maxWidth: Int?,
    @JvmField val maxHeight: Int?,
    @JvmField val format: String,
    @JvmField val keepOriginalIfLarger: Boolean,
    @JvmField val minSavingsPercent: Int,
)

/** A compressed image; a skipped one has no bytes and describes the source ([info]). */
class CompressResult(
    @JvmField val skipped: Boolean,
    @JvmField val info: ImageInfo,
    @JvmField val bytes: ByteArray?,
    @JvmField val format: String,
    @JvmField val width: Int,
    @JvmField val height: Int,
)

/** Decodes, scales down and re-encodes images with BitmapFactory and Bitmap.compress. */
class ImageCompressor(@JvmField val context: Context) {
    companion object {
        /** The EXIF tags copyExif carries over: camera, time, place and exposure. */
        private val EXIF_TAGS = arrayOf(
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_SOFTWARE, ExifInterface.TAG_ARTIST,
            ExifInterface.TAG_COPYRIGHT, ExifInterface.TAG_IMAGE_DESCRIPTION, ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_FLASH, ExifInterface.TAG_WHITE_BALANCE,
        )

        /** Width, height and format ("heif" reads as "heic") from the image's header. */
        @JvmStatic
        fun readInfo(source: ImageSource): ImageInfo {
            // A header-only decode, which allocates no pixel memory.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            source.decode(bounds)
            // A source BitmapFactory cannot read leaves outWidth not above 0, and check then
            // throws IllegalStateException.
            check(bounds.outWidth > 0) { "Could not decode image" }
            // The MIME subtype names the format: "image/png" gives "png" and "image/jpeg" gives
            // "jpeg".
            val format = bounds.outMimeType.substringAfter('/').let { if (it == "heif") "heic" else it }
            return ImageInfo(bounds.outWidth, bounds.outHeight, format)
        }

        /**
         * Scales the image down into the options' bounds, keeping its aspect ratio, and encodes it.
         * With keepOriginalIfLarger, an output that does not save minSavingsPercent of [originalSize]
         * (VideoCompressor's rule) gives a skipped result.
         */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun compress(source: ImageSource, originalSize: Long, options: CompressOptions): CompressResult {
            val info = readInfo(source)
            // The second, full decode; checkNotNull throws IllegalStateException when it yields
            // null.
            val decoded = checkNotNull(source.decode(null)) { "Could not decode image" }
            // The smallest of 1 and the two bound ratios. For 400×300 with maxWidth 200 this is
            // min(1, 0.5, 1) = 0.5. An unset bound gives ratio 1, and a bound above the source
            // never upscales.
            val scale = minOf(1.0, (options.maxWidth ?: info.width) / info.width.toDouble(), (options.maxHeight ?: info.height) / info.height.toDouble())
            // Rounded, then clamped to 1, so a thin 1000×1 image at maxWidth 100 gets height 1 and
            // not 0.
            val width = (info.width * scale).roundToInt().coerceAtLeast(1)
            val height = (info.height * scale).roundToInt().coerceAtLeast(1)
            // Only a scale below 1 builds a new bitmap; otherwise the decoded bitmap is encoded as
            // it is.
            val bitmap = if (scale < 1.0) Bitmap.createScaledBitmap(decoded, width, height, true) else decoded
            // Any format other than "png" or "webp", unknown strings included, becomes JPEG, and
            // the result names the format actually used.
            val (format, encoding) = when (options.format) {
                "png" -> "png" to Bitmap.CompressFormat.PNG
                "webp" -> "webp" to Bitmap.CompressFormat.WEBP
                else -> "jpeg" to Bitmap.CompressFormat.JPEG
            }
            val out = ByteArrayOutputStream()
            // Bitmap.compress returns false when encoding fails; PNG, being lossless, ignores
            // quality.
            check(bitmap.compress(encoding, options.quality, out)) { "Could not encode image" }
            val bytes = out.toByteArray()
            // With originalSize 10000 and minSavingsPercent 20, the output must be under 8000
            // bytes; 8000 or more gives a skip. An originalSize of 0 or less never skips.
            if (options.keepOriginalIfLarger && originalSize > 0 &&
                bytes.size >= originalSize - options.minSavingsPercent * originalSize / 100
            ) {
                // A skipped result reports the source's format and full dimensions, not the scaled
                // ones.
                return CompressResult(true, info, null, info.format, info.width, info.height)
            }
            return CompressResult(false, info, bytes, format, width, height)
        }

        /** Copies the source JPEG's EXIF tags into the JPEG at [dstPath]. */
        @JvmStatic
        fun copyExif(srcPath: String, dstPath: String) {
            // Both files are opened by path, so the destination must already be written.
            val src = ExifInterface(srcPath)
            val dst = ExifInterface(dstPath)
            // Tags the source lacks are left as they are in the destination.
            for (tag in EXIF_TAGS) src.getAttribute(tag)?.let { dst.setAttribute(tag, it) }
            // Nothing reaches the destination file until saveAttributes runs.
            dst.saveAttributes()
        }
    }
}
