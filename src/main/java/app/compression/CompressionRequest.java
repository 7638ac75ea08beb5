package app.compression;

import androidx.media3.transformer.Composition;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

import kotlin.ResultKt;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Compression request data
 */
public final class CompressionRequest implements Transformer.Listener {
    public final String taskId;
    public final CancellableContinuation<ExportResult> callback;
    public final VideoCompressor compressor;

    /**
     * The constructor takes compressor, callback, taskId, which differs from the field order.
     */
    public CompressionRequest(VideoCompressor compressor, CancellableContinuation<ExportResult> callback, String taskId) {
        this.compressor = compressor;
        this.callback = callback;
        this.taskId = taskId;
    }

    /**
     * When the export ends, the compressor is released and the callback resumed with the result or
     * the error; a cancel may have resumed it already, so it is resumed only while still active.
     */
    @Override
    public void onCompleted(Composition composition, ExportResult exportResult) {
        this.compressor.release();
        if (this.callback.isActive()) this.callback.resumeWith(exportResult);
    }

    @Override
    public void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
        this.compressor.release();
        if (this.callback.isActive()) this.callback.resumeWith(ResultKt.createFailure(exportException));
    }
}
