/*
 * Continuation object for VideoCompressor.compress, built around the caller's completion. Its
 * public mutable fields are open for compress to read and write across resumptions. invokeSuspend
 * records the resumed value in lastResult and re-enters compress with this object as the
 * continuation.
 */
package app.compression;

import java.io.File;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CompressionContinuation extends ContinuationImpl {
    public final VideoCompressor compressor;
    public Object lastResult;
    public int resumeState;
    public long secondLong;
    public long thirdLong;
    public String firstText;
    public String secondText;
    public CompressionConfig config;
    public String thirdText;
    public File file;
    public int firstInt;
    public int secondInt;
    public int thirdInt;
    public int fourthInt;
    public int fifthInt;
    public long firstLong;

    public CompressionContinuation(VideoCompressor compressor, ContinuationImpl completion) {
        super(completion);
        this.compressor = compressor;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.lastResult = result;
        // Sets the top bit while keeping the lower bits; compress is then called with null for
        // every other argument.
        this.resumeState |= Integer.MIN_VALUE;
        return this.compressor.compress(null, null, null, null, null, this);
    }
}
