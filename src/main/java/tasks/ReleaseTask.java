/*
 * Holds the Transformer it was made for, not the controller's current one, so it cancels exactly
 * that export.
 */
package tasks;

import androidx.media3.transformer.Transformer;

import app.compression.VideoCompressor;

/**
 * Cancels one export and, when the controller still runs that export, releases its run state.
 */
public final class ReleaseTask implements Runnable {
    public final VideoCompressor controller;
    public final Transformer transformer;

    public ReleaseTask(VideoCompressor controller, Transformer transformer) {
        this.controller = controller;
        this.transformer = transformer;
    }

    @Override
    public final void run() {
        this.transformer.cancel();
        // Identity check: when another export has replaced the controller's transformer since this
        // task was made, release is skipped and the newer run state is left alone.
        if (this.controller.transformer == this.transformer) this.controller.release();
    }
}
