/*
 * Callback taking a Throwable that ignores the argument and posts a ReleaseTask for the stored
 * controller and transcoder onto the controller's handler.
 */
package app.compression;

import androidx.media3.transformer.Transformer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import tasks.ReleaseTask;

public final class CompressionFailureHandler implements Function1<Throwable, Unit> {
    public final VideoCompressor controller;

    public final Transformer transcoder;

    public CompressionFailureHandler(VideoCompressor controller, Transformer transcoder) {
        this.controller = controller;
        this.transcoder = transcoder;
    }

    @Override
    public final Unit invoke(Throwable argument) {
        // Posting rather than calling directly runs ReleaseTask on the handler's thread, whatever
        // thread invokes this callback.
        this.controller.handler.post(new ReleaseTask(this.controller, this.transcoder));
        return Unit.INSTANCE;
    }
}
