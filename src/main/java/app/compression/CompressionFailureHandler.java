package app.compression;

import A1.q0_2;

import android.os.Handler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import tasks.ReleaseTask;

public final class CompressionFailureHandler implements Function1 {
    public final VideoCompressor controller;

    public final q0_2 transcoder;

    public CompressionFailureHandler(VideoCompressor controller, q0_2 transcoder) {
        this.controller = controller;
        this.transcoder = transcoder;
    }

    /**
     * The throwable is ignored. Any failure posts a ReleaseTask on the controller's handler, so
     * the release runs on that handler's thread, not the caller's.
     */
    @Override
    public final Object invoke(Object argument) {
        Throwable throwable = (Throwable) argument;
        Handler handler = this.controller.handler;
        handler.post(new ReleaseTask(this.controller, this.transcoder));
        return Unit.INSTANCE;
    }
}
