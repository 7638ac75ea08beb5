/*
 * Decides where plug-in output goes: a folder named "compress" under the app cache, or an
 * outputDir the caller supplies. Unless a fileName is given, each name gets a nanoTime suffix, so
 * "clip.mp4" with extension "jpg" becomes "clip_<nanoTime>.jpg".
 */
package storage

import android.content.Context
import java.io.File

/**
 * getCacheDir calls mkdirs every time, which does nothing once the folder exists; an outputDir
 * passed to createOutputFile is used as given and not created, and a repeated fileName overwrites.
 */
object CacheFiles {
    /** The plug-in's own folder under the app's cache dir, created on demand. */
    @JvmStatic
    fun getCacheDir(context: Context): File = File(context.cacheDir, "compress").apply { mkdirs() }

    /**
     * The output file of a compress: in [outputDir], else the cache folder; named [fileName], else
     * after the input with a nanoTime suffix, so two compresses of one input do not overwrite each other.
     */
    @JvmStatic
    fun createOutputFile(context: Context, outputDir: String?, fileName: String?, inputPath: String, extension: String): File =
        File(outputDir?.let(::File) ?: getCacheDir(context), fileName ?: "${File(inputPath).nameWithoutExtension}_${System.nanoTime()}.$extension")
}
