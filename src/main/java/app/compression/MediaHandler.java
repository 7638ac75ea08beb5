/*
 * Carries out six plugin operations picked by an integer code: deleting a file, writing a JPEG
 * thumbnail from a video frame, saving a file to public Downloads, reading image info, compressing
 * an in-memory byte array, and compressing a file into an output file. Each instance holds the
 * Flutter MethodCall whose arguments it reads and the CompressPlugin whose context, compressor,
 * argument helper and option builder it uses. invoke copies the instance onto the supplied
 * continuation and runs invokeSuspend at once, returning its value. Thumbnail and save return a
 * path or URI string, while info and the two compress operations return maps. Any failure leaves
 * unchanged through rethrowThrowable.
 */
package app.compression;

import buffers.BytesSource;
import input.FileSource;
import storage.CacheFiles;
import storage.FileDeleter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

// Runs one of the plugin's file and media operations as a suspend lambda;
// `operation` selects which one.
public final class MediaHandler extends SuspendLambda implements Function1<Object, Object> {
    /**
     * Operation codes: 0 delete, 1 thumbnail, 2 save to Downloads, 3 image info, 4 compress bytes.
     * Any other value runs the file compression branch.
     */
    public final int operation;
    public final MethodCall call;
    public final CompressPlugin plugin;

    /**
     * Shortcut for code 4, in-memory compression; its parameters take call before plugin, the
     * reverse of the general constructor.
     */
    public MediaHandler(MethodCall call, CompressPlugin plugin, Continuation completion) {
        super(1, completion);
        operation = 4;
        this.call = call;
        this.plugin = plugin;
    }

    public MediaHandler(CompressPlugin plugin, MethodCall call, Continuation completion, int operation) {
        super(1, completion);
        this.operation = operation;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final Object invoke(Object completion) {
        Continuation continuation = (Continuation) completion;
        // Each branch builds a fresh instance with the same call and plugin, bound to the new
        // continuation, and runs it directly. Codes outside 0 to 4 become 5, which invokeSuspend
        // still sends to the default file compression branch.
        switch (operation) {
            case 0:
                return new MediaHandler(plugin, call, continuation, 0).invokeSuspend(Unit.INSTANCE);
            case 1:
                return new MediaHandler(plugin, call, continuation, 1).invokeSuspend(Unit.INSTANCE);
            case 2:
                return new MediaHandler(plugin, call, continuation, 2).invokeSuspend(Unit.INSTANCE);
            case 3:
                return new MediaHandler(plugin, call, continuation, 3).invokeSuspend(Unit.INSTANCE);
            case 4:
                return new MediaHandler(call, plugin, continuation).invokeSuspend(Unit.INSTANCE);
            default:
                return new MediaHandler(plugin, call, continuation, 5).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            switch (operation) {
                case 0:
                    // Delete the file at `path`.
                    ResultKt.throwOnFailure(result);
                    // Whatever FileDeleter.delete returns is handed back to the caller as the
                    // result.
                    return FileDeleter.delete(plugin.argString(call, "path"));
                case 1: {
                    // Thumbnail: grab one frame, optionally scale it down, write it as JPEG.
                    // Default positionMs is 0 (first frame), default quality is 80.
                    ResultKt.throwOnFailure(result);
                    Context context = plugin.context;
                    // context is filled in by the plugin after construction; if it is still unset
                    // this fails with Kotlin's uninitialized-property error naming context, and
                    // the throw null only marks that control ends here.
                    if (context == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("context");
                        throw null;
                    }
                    File dir = CacheFiles.getCacheDir(context);
                    String path = plugin.argString(call, "path");
                    Number positionObj = call.argument("positionMs");
                    // Channel numbers are read as Number so either Integer or Long works; an
                    // absent argument falls back to the default value.
                    long positionMs = (positionObj == null ? Long.valueOf(0L) : positionObj).longValue();
                    Number qualityObj = call.argument("quality");
                    int quality = (qualityObj == null ? Integer.valueOf(80) : qualityObj).intValue();
                    Number maxWidthObj = call.argument("maxWidth");
                    // A null maxWidth means the frame keeps its extracted size.
                    Integer maxWidth = maxWidthObj != null ? new Integer(maxWidthObj.intValue()) : null;
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    Bitmap orig = null;
                    try {
                        retriever.setDataSource(path);
                        // getFrameAtTime takes microseconds, so positionMs 2500 becomes 2,500,000.
                        orig = retriever.getFrameAtTime(positionMs * 1000);
                        if (orig == null) {
                            throw new IllegalStateException("Could not extract frame");
                        }
                        // Scale down if a maxWidth is given and the frame is wider than it;
                        // the height is scaled by the same factor to keep the aspect ratio.
                        if (maxWidth != null && orig.getWidth() > maxWidth.intValue()) {
                            // Height follows the same ratio: a 1920x1080 frame with maxWidth 640
                            // gives 1080 * 640 / 1920 = 360, truncated to int.
                            int newHeight =
                                    (int) ((float) orig.getHeight() * maxWidth.intValue() / orig.getWidth());
                            // A very wide frame can round to zero, for example 4000x3 at maxWidth
                            // 100 gives 0.075, cast to 0, so the height is raised to 1 because a
                            // bitmap needs positive sizes.
                            if (newHeight < 1) newHeight = 1;
                            Bitmap scaled = Bitmap.createScaledBitmap(orig, maxWidth, newHeight, true);
                            Intrinsics.checkNotNullExpressionValue(scaled, "createScaledBitmap(...)");
                            // createScaledBitmap can hand back the same object, and recycling it
                            // then would destroy the frame still in use.
                            if (scaled != orig) orig.recycle();
                            orig = scaled;
                        }
                        // The nanoTime suffix gives each call its own file in the cache directory
                        // instead of overwriting an earlier thumbnail.
                        File outFile = new File(dir, "thumb_" + System.nanoTime() + ".jpg");
                        FileOutputStream out = new FileOutputStream(outFile);
                        boolean ok;
                        try {
                            ok = orig.compress(Bitmap.CompressFormat.JPEG, quality, out);
                        } catch (Throwable th) {
                            // closeFinally closes the stream and attaches any close error to th as
                            // suppressed, so the encoding error is the one that propagates.
                            CloseableKt.closeFinally(out, th);
                            throw th;
                        }
                        CloseableKt.closeFinally(out, null);
                        // compress reports failure through its return value, so the partly written
                        // file is removed before throwing.
                        if (!ok) {
                            outFile.delete();
                            throw new IllegalStateException("Could not encode thumbnail");
                        }
                        String absolutePath = outFile.getAbsolutePath();
                        Intrinsics.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
                        return absolutePath;
                    } finally {
                        // Runs on every exit, including after the return. orig by then points at
                        // the scaled bitmap if one was made, since the unscaled one was already
                        // recycled above.
                        if (orig != null) orig.recycle();
                        retriever.release();
                    }
                }
                case 2: {
                    // Save a file to the public Downloads collection and return its location.
                    // Uses MediaStore/Downloads on Android 10+ (no WRITE_EXTERNAL_STORAGE needed)
                    // and a copy into the public Downloads directory below that. The file name
                    // defaults to the source's name; pass `fileName` to choose one.
                    ResultKt.throwOnFailure(result);
                    Context context = plugin.context;
                    if (context == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("context");
                        throw null;
                    }
                    String path = plugin.argString(call, "path");
                    // fileName is optional; null means the caller did not send it.
                    String name = call.argument("fileName");
                    File sourceFile = new File(path);
                    if (name == null) {
                        name = sourceFile.getName();
                    }
                    // API 29 and up: this block always returns or throws, so the legacy copy below
                    // runs only on older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentResolver resolver = context.getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put("_display_name", name);
                        Intrinsics.checkNotNull(name);
                        // The text after the last dot, lowercased, picks the MIME type. For
                        // example, clip.MP4 maps to video/mp4, and a name with no dot yields ""
                        // and falls to application/octet-stream.
                        String extension = StringsKt.substringAfterLast(name, '.', "").toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(extension, "toLowerCase(...)");
                        String mimeType;
                        switch (extension) {
                            case "heic":
                                mimeType = "image/heic";
                                break;
                            case "heif":
                                mimeType = "image/heif";
                                break;
                            case "jpeg":
                                mimeType = "image/jpeg";
                                break;
                            case "jpg":
                                mimeType = "image/jpeg";
                                break;
                            case "m4v":
                                mimeType = "video/mp4";
                                break;
                            case "mov":
                                mimeType = "video/quicktime";
                                break;
                            case "mp4":
                                mimeType = "video/mp4";
                                break;
                            case "png":
                                mimeType = "image/png";
                                break;
                            case "webm":
                                mimeType = "video/webm";
                                break;
                            case "webp":
                                mimeType = "image/webp";
                                break;
                            default:
                                mimeType = "application/octet-stream";
                                break;
                        }
                        values.put("mime_type", mimeType);
                        values.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
                        // A pending entry stays hidden from other apps until it is cleared after
                        // the copy completes.
                        values.put("is_pending", Integer.valueOf(1));
                        Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                        // insert returns null when the provider could not create the row.
                        if (uri == null) throw new IllegalStateException("Could not create Downloads entry");

                        try {
                            OutputStream out = resolver.openOutputStream(uri);
                            if (out == null) throw new IllegalStateException("Could not open output stream");
                            try {
                                FileInputStream in = new FileInputStream(sourceFile);
                                try {
                                    // The input is closed before the output, and each closeFinally
                                    // keeps a close failure from hiding the copy error.
                                    ByteStreamsKt.copyTo(in, out, ConstantsKt.DEFAULT_BUFFER_SIZE);
                                } catch (Throwable th) {
                                    CloseableKt.closeFinally(in, th);
                                    throw th;
                                }
                                CloseableKt.closeFinally(in, null);
                            } catch (Throwable th) {
                                CloseableKt.closeFinally(out, th);
                                throw th;
                            }
                            CloseableKt.closeFinally(out, null);

                            ContentValues done = new ContentValues();
                            // Clearing is_pending publishes the entry. The value returned is the
                            // content URI as a string, not a filesystem path.
                            done.put("is_pending", Integer.valueOf(0));
                            resolver.update(uri, done, null, null);
                            String resultPath = uri.toString();
                            Intrinsics.checkNotNullExpressionValue(resultPath, "toString(...)");
                            return resultPath;
                        } catch (Throwable th) {
                            // rollback the pending entry
                            try {
                                resolver.delete(uri, null, null);
                            } catch (Throwable deleteError) {
                                // A failure while deleting is wrapped into a Result value and
                                // discarded, so the original error th is what reaches the caller.
                                ResultKt.createFailure(deleteError);
                            }
                            throw th;
                        }
                    }
                    // The permission is checked for this process's own pid and uid. Without it the
                    // call fails before any directory or file is touched.
                    if (context.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", android.os.Process.myPid(),
                            android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                        throw new PermissionDeniedException("saveToDownloads() needs WRITE_EXTERNAL_STORAGE on Android 9 and below. Declare it in your app's manifest (maxSdkVersion=\"28\") and request it at runtime, or target API 29+ where MediaStore needs no permission.");
                    }
                    File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // mkdirs creates the Downloads folder if missing, and its result is ignored
                    // because copyTo fails anyway if the folder cannot be used.
                    downloads.mkdirs();
                    File out = new File(downloads, name);
                    // With overwrite false, Kotlin's copyTo throws FileAlreadyExistsException when
                    // a file of that name already exists, so earlier downloads are never replaced.
                    FilesKt.copyTo(sourceFile, out, false, ConstantsKt.DEFAULT_BUFFER_SIZE);
                    String absolutePath = out.getAbsolutePath();
                    Intrinsics.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
                    return absolutePath;
                }
                case 3: {
                    // Read the dimensions, size and format of the image at `path`.
                    ResultKt.throwOnFailure(result);
                    // readInfo is called statically, yet the plugin's compressor must still exist,
                    // with the same failure as Kotlin's requireNotNull.
                    if (plugin.compressor == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    String img = plugin.argString(call, "path");
                    // sizeBytes comes from File.length, which is 0 for a missing file, while
                    // width, height and format come from reading the image itself.
                    ImageInfo info = ImageCompressor.readInfo(new FileSource(img));
                    return MapsKt.mapOf(
                            new Pair("path", img),
                            new Pair("width", info.width),
                            new Pair("height", info.height),
                            new Pair("sizeBytes", Long.valueOf(new File(img).length())),
                            new Pair("format", info.format));
                }
                case 4: {
                    // Compress the in-memory `bytes` and return the result bytes.
                    ResultKt.throwOnFailure(result);
                    // The raw byte array is required, and its absence becomes a
                    // CompressionArgumentException naming the argument.
                    byte[] bytes = call.argument("bytes");
                    if (bytes == null) {
                        throw new CompressionArgumentException("Missing or invalid argument: ".concat("bytes"));
                    }
                    ImageCompressor compressor = plugin.compressor;
                    if (compressor == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    CompressOptions options = CompressPlugin.options(plugin, call);
                    // The array length serves as the input size, matching what the file branch
                    // passes from File.length.
                    CompressResult compressed = ImageCompressor.compress(new BytesSource(bytes), bytes.length, options);
                    Map map;
                    // When the compressor skips the input, the original array is returned
                    // untouched, with the source's own dimensions and format.
                    if (compressed.skipped) {
                        ImageInfo info = compressed.info;
                        map = MapsKt.mapOf(
                                new Pair("bytes", bytes),
                                new Pair("originalSizeBytes", Long.valueOf(bytes.length)),
                                new Pair("width", info.width),
                                new Pair("height", info.height),
                                new Pair("format", info.format),
                                new Pair("skipped", Boolean.TRUE));
                    } else {
                        byte[] outBytes = compressed.bytes;
                        boolean keepExif = options.keepExif;
                        String format = compressed.format;
                        // EXIF is copied only for JPEG output with keepExif set; other formats
                        // return the compressed bytes as they are.
                        if (keepExif && Intrinsics.areEqual(format, "jpeg")) {
                            // Round-trip through temporary files to copy the source's EXIF data.
                            Context context = compressor.context;
                            // copyExif works on paths, so both arrays go to cache files: EXIF is
                            // copied from src into dst, and dst is read back as the new output.
                            File src = new File(CacheFiles.getCacheDir(context), "exif_src_" + System.nanoTime() + ".jpg");
                            File dst = new File(CacheFiles.getCacheDir(context), "exif_dst_" + System.nanoTime() + ".jpg");
                            try {
                                FilesKt.writeBytes(src, bytes);
                                FilesKt.writeBytes(dst, outBytes);
                                String srcPath = src.getAbsolutePath();
                                Intrinsics.checkNotNullExpressionValue(srcPath, "getAbsolutePath(...)");
                                String dstPath = dst.getAbsolutePath();
                                Intrinsics.checkNotNullExpressionValue(dstPath, "getAbsolutePath(...)");
                                ImageCompressor.copyExif(srcPath, dstPath);
                                outBytes = FilesKt.readBytes(dst);
                            } catch (Throwable e) {
                                Log.w("FlutterCompress", "keepExif: could not attach EXIF to in-memory output", e);
                            } finally {
                                src.delete();
                                dst.delete();
                            }
                        }
                        map = MapsKt.mapOf(
                                new Pair("bytes", outBytes),
                                new Pair("originalSizeBytes", Long.valueOf(bytes.length)),
                                new Pair("width", compressed.width),
                                new Pair("height", compressed.height),
                                new Pair("format", format),
                                new Pair("skipped", Boolean.FALSE));
                    }
                    return map;
                }
                default: {
                    // Compress the file at `path` and write the result to `outputDir`/`outputName`.
                    ResultKt.throwOnFailure(result);
                    ImageCompressor compressor = plugin.compressor;
                    if (compressor == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    String path = plugin.argString(call, "path");
                    CompressOptions options = CompressPlugin.options(plugin, call);
                    String outputDir = call.argument("outputDir");
                    String outputName = call.argument("outputName");
                    // This length is both the size given to the compressor and the
                    // originalSizeBytes reported back; it is 0 for a missing path.
                    long length = new File(path).length();
                    CompressResult compressed = ImageCompressor.compress(new FileSource(path), length, options);
                    Map map;
                    // A skipped input writes no file: outputPath is the source path and both size
                    // fields hold the same length.
                    if (compressed.skipped) {
                        ImageInfo info = compressed.info;
                        map = MapsKt.mapOf(
                                new Pair("outputPath", path),
                                new Pair("originalSizeBytes", Long.valueOf(length)),
                                new Pair("compressedSizeBytes", Long.valueOf(length)),
                                new Pair("width", info.width),
                                new Pair("height", info.height),
                                new Pair("format", info.format),
                                new Pair("skipped", Boolean.TRUE));
                    } else {
                        String format = compressed.format;
                        // Extension from output format: png stays png, webp stays webp, and every
                        // other format, jpeg included, is written as jpg.
                        String extension = "webp";
                        if (Intrinsics.areEqual(format, "png")) {
                            extension = "png";
                        } else if (!Intrinsics.areEqual(format, "webp")) {
                            extension = "jpg";
                        }
                        // outputDir and outputName may each be null when absent, and are passed
                        // through together with the source path and chosen extension.
                        File outFile = CacheFiles.createOutputFile(compressor.context, outputDir, outputName, path, extension);
                        FilesKt.writeBytes(outFile, compressed.bytes);
                        // Here EXIF is copied straight from the source file into the written
                        // output, and unlike the in-memory branch a failure propagates to the
                        // caller.
                        if (options.keepExif && Intrinsics.areEqual(format, "jpeg")) {
                            String absolutePath = outFile.getAbsolutePath();
                            Intrinsics.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
                            ImageCompressor.copyExif(path, absolutePath);
                        }
                        map = MapsKt.mapOf(
                                new Pair("outputPath", outFile.getAbsolutePath()),
                                new Pair("originalSizeBytes", Long.valueOf(length)),
                                new Pair("compressedSizeBytes", Long.valueOf(outFile.length())),
                                new Pair("width", compressed.width),
                                new Pair("height", compressed.height),
                                new Pair("format", format),
                                new Pair("skipped", Boolean.FALSE));
                    }
                    return map;
                }
            }
        } catch (Throwable th) {
            // Every branch shares this catch, so checked and unchecked failures alike reach the
            // caller as the same object.
            throw rethrowThrowable(th);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowThrowable(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable is thrown without being declared.
        // The RuntimeException return type lets callers write throw so the compiler sees the
        // branch end.
        throw (T) thrown;
    }
}
