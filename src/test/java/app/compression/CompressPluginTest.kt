/*
 * Sends method calls to the plug-in under Robolectric and checks the replies and resulting files.
 * The tests cover image compression to a file and to bytes, image info, video thumbnails,
 * Downloads, deletion, cache clearing, argument errors, the keep-original rule, unique output
 * names and EXIF copying. Inputs are solid-colour bitmaps built on the fly and written to the app
 * cache. Outputs are checked by decoding their bounds.
 */
package app.compression

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import host.Engine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import storage.CacheFiles
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * NATIVE graphics mode gives real Bitmap encoding and decoding, so byte sizes and decoded bounds
 * are meaningful.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompressPluginTest {
    private val e = Engine()

    /**
     * A solid 400×300 fill at quality 100 by default, so re-encoding at a lower quality or a
     * smaller size shrinks it.
     */
    private fun image(format: Bitmap.CompressFormat, w: Int = 400, h: Int = 300) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 120, 200)) }.compress(format, 100, it)
    }.toByteArray()

    /**
     * Writes the bytes into the app cache and returns the path.
     */
    private fun file(name: String, bytes: ByteArray) = File(e.context.cacheDir, name).apply { writeBytes(bytes) }.path

    /**
     * !! fails on a null answer, and single() fails unless exactly one element comes back.
     */
    private fun value(method: String, args: Map<String, Any?>) = e.call(method, args)!!.single()

    private fun map(method: String, args: Map<String, Any?>) = value(method, args) as Map<*, *>

    /**
     * Decodes only the header and returns width, height and MIME type.
     */
    private fun bounds(bytes: ByteArray) = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, this)
    }.let { listOf(it.outWidth, it.outHeight, it.outMimeType) }

    /**
     * 400×300 at maxWidth 200 scales by 0.5 to 200×150, and the reported size must equal the
     * file's length.
     */
    @Test
    fun compressImageWritesSmallerJpeg() {
        val path = file("in.jpg", image(Bitmap.CompressFormat.JPEG))
        val r = map("compressImage", mapOf("path" to path, "quality" to 60, "maxWidth" to 200))
        val out = File(r["outputPath"] as String)
        assertEquals(listOf(200, 150, "jpeg", false), listOf(r["width"], r["height"], r["format"], r["skipped"]))
        assertEquals(listOf(200, 150, "image/jpeg"), bounds(out.readBytes()))
        assertTrue(out.length() < File(path).length())
        assertEquals(out.length(), r["compressedSizeBytes"])
    }

    /**
     * maxHeight 100 scales 300 lines by 1/3, so the width of 400 becomes 133.33 and rounds to 133;
     * the PNG comes back as JPEG, the default format.
     */
    @Test
    fun compressImageBytesReturnsJpegBytes() {
        val png = image(Bitmap.CompressFormat.PNG)
        val r = map("compressImageBytes", mapOf("bytes" to png, "maxHeight" to 100))
        val out = r["bytes"] as ByteArray
        assertEquals(listOf(133, 100, "image/jpeg"), bounds(out))
        assertTrue(out.size < png.size)
    }

    /**
     * A 64×48 PNG must report exactly these five keys.
     */
    @Test
    fun imageInfoReadsPng() {
        val path = file("info.png", image(Bitmap.CompressFormat.PNG, 64, 48))
        assertEquals(
            mapOf("path" to path, "width" to 64, "height" to 48, "sizeBytes" to File(path).length(), "format" to "png"),
            map("getImageInfo", mapOf("path" to path)),
        )
    }

    /**
     * The frame is registered at 1,500,000 µs to match positionMs 1500; maxWidth 160 halves
     * 320×180 to 160×90.
     */
    @Test
    fun thumbnailLandsAsJpegInCache() {
        val path = File(e.context.cacheDir, "clip.mp4").path
        val frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), 1_500_000L, frame)
        val thumb = File(value("getVideoThumbnail", mapOf("path" to path, "positionMs" to 1500, "maxWidth" to 160)) as String)
        assertEquals(CacheFiles.getCacheDir(e.context), thumb.parentFile)
        assertEquals(listOf(160, 90, "image/jpeg"), bounds(thumb.readBytes()))
    }

    /**
     * The returned string is a content URI, and its stream must yield the file's text.
     */
    @Test
    fun saveToDownloadsAddsEntry() {
        val path = file("report.txt", "hello".toByteArray())
        val uri = Uri.parse(value("saveToDownloads", mapOf("path" to path)) as String)
        assertEquals("hello", e.context.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) })
    }

    /**
     * deleteFile must answer true and leave no file behind.
     */
    @Test
    fun deleteFileRemovesIt() {
        val path = file("gone.txt", byteArrayOf(1))
        assertEquals(true, value("deleteFile", mapOf("path" to path)))
        assertFalse(File(path).exists())
    }

    /**
     * clearCache must answer null and leave the plug-in folder with no entries.
     */
    @Test
    fun clearCacheEmptiesPluginFolder() {
        val dir = CacheFiles.getCacheDir(e.context)
        File(dir, "old.jpg").writeBytes(byteArrayOf(1))
        assertNull(value("clearCache", mapOf()))
        assertEquals(0, dir.list()!!.size)
    }

    /**
     * A missing path and a path of type Int both give bad_arguments; an unknown method, which the
     * plug-in answers with notImplemented, gives null.
     */
    @Test
    fun missingPathAndUnknownMethod() {
        assertEquals(listOf("bad_arguments", "Missing or invalid argument: path"), e.call("compressImage", mapOf())!!.take(2))
        assertEquals("bad_arguments", e.call("getImageInfo", mapOf("path" to 7))!![0])
        assertNull(e.call("resizeEverything", mapOf()))
    }

    /**
     * Re-encoding a quality-100 JPEG at quality 100 is expected to save less than 50 percent, so
     * both variants skip. The file call returns the input path and 400×300, and the bytes call
     * returns the input bytes unchanged.
     */
    @Test
    fun keepOriginalWhenSavingTooSmall() {
        val jpeg = image(Bitmap.CompressFormat.JPEG)
        val path = file("keep.jpg", jpeg)
        val args = mapOf("path" to path, "quality" to 100, "keepOriginalIfLarger" to true, "minSavingsPercent" to 50)
        val r = map("compressImage", args)
        assertEquals(listOf(path, true, 400, 300), listOf(r["outputPath"], r["skipped"], r["width"], r["height"]))
        assertArrayEquals(jpeg, map("compressImageBytes", args + ("bytes" to jpeg))["bytes"] as ByteArray)
    }

    /**
     * Without a fileName each output gets its own nanoTime suffix, so the two paths differ and
     * both files remain.
     */
    @Test
    fun twoCompressesOfOneInputKeepBothOutputs() {
        val path = file("twice.jpg", image(Bitmap.CompressFormat.JPEG))
        val first = map("compressImage", mapOf("path" to path))["outputPath"] as String
        val second = map("compressImage", mapOf("path" to path))["outputPath"] as String
        assertNotEquals(first, second)
        assertTrue(File(first).exists() && File(second).exists())
    }

    /**
     * The Make tag written into the input must reappear in the output when keepExif is set.
     */
    @Test
    fun keepExifCopiesTags() {
        val path = file("exif.jpg", image(Bitmap.CompressFormat.JPEG))
        ExifInterface(path).apply { setAttribute(ExifInterface.TAG_MAKE, "RoboCam") }.saveAttributes()
        val out = map("compressImage", mapOf("path" to path, "keepExif" to true))["outputPath"] as String
        assertEquals("RoboCam", ExifInterface(out).getAttribute(ExifInterface.TAG_MAKE))
    }
}
