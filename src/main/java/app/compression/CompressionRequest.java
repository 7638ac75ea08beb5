package app.compression;

/**
 * Compression request data
 */
public final class CompressionRequest {
    public final String taskId;
    public final D6.h_2 callback;
    public final VideoCompressor compressor;

    /**
     * The constructor takes compressor, callback, taskId, which differs from the field order.
     */
    public CompressionRequest(VideoCompressor compressor, D6.h_2 callback, String taskId) {
        this.compressor = compressor;
        this.callback = callback;
        this.taskId = taskId;
    }
}
