/*
 * Runnable that polls a transformer's progress and pushes it to the controller's eventSink,
 * reposting itself on the controller's handler every 250 ms. Each run derives a progress state
 * from the transformer's state or, failing that, from its internal state. Only state 2 sends an
 * event, carrying the task id, a 0.0 to 1.0 fraction, an estimated remaining time and the current
 * output file size. The loop ends when controller.transformer is null, or when a run throws
 * because it is not on the transformer's looper.
 */
package app.compression;

import android.os.Looper;

import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.TransformerInternal;

import java.io.File;

public final class ProgressPoller implements Runnable {
    public final VideoCompressor controller;
    /**
     * System.nanoTime() reading; elapsed milliseconds are measured from it on every run.
     */
    public final long startTimeNanos;
    public final String taskId;
    public final File outputFile;

    public ProgressPoller(VideoCompressor controller, long startTimeNanos, String taskId, File outputFile) {
        this.controller = controller;
        this.startTimeNanos = startTimeNanos;
        this.taskId = taskId;
        this.outputFile = outputFile;
    }

    @Override
    public final void run() {
        Transformer transformer = this.controller.transformer;
        // Returns without reposting, so clearing the controller's transformer stops the polling
        // loop.
        if (transformer == null) return;
        ProgressHolder progressHolder = this.controller.progressHolder;

        // Check if we're on the correct thread
        if (Looper.myLooper() != transformer.looper)
            throw new IllegalStateException("Transformer is accessed on the wrong thread.");

        boolean starting = false;
        boolean finishing = false;
        // transformerState 1 to 4 maps to progress state 3 and 5 to 6 maps to 1; any other value
        // falls through to the internal state.
        switch (transformer.transformerState) {
            case 1:
            case 2:
            case 3:
            case 4:
                starting = true;
                break;
            case 5:
            case 6:
                finishing = true;
                break;
        }

        int progressState;
        if (starting) {
            progressState = 3;
        } else if (finishing) {
            progressState = 1;
        } else {
            TransformerInternal state = transformer.transformerInternal;
            // A missing or released internal state yields 0, so no event is sent, but the run
            // still reposts itself.
            if (state == null) {
                progressState = 0;
            } else if (state.released) {
                progressState = 0;
            } else {
                // progressState and progressValue are read under the same lock, so the stored
                // percentage matches the state reporting it. If progressState is not 2, the holder
                // keeps its previous progress.
                synchronized (state.progressLock) {
                    progressState = state.progressState;
                    if (progressState == 2) {
                        progressHolder.progress = state.progressValue;
                    }
                }
            }
        }
        // Example: progress 40 gives 0.4; after 2000 ms elapsed, the estimate is 2000 / 0.4 - 2000
        // = 3000 ms. At 1 percent or below, the estimate is null to avoid dividing by a near-zero
        // fraction. The output size is null until the file exists.
        if (progressState == 2) {
            // Calculate progress double (0.0 to 1.0)
            double progressDouble = progressHolder.progress / 100.0;

            // Calculate elapsed time in milliseconds
            long elapsedTimeMs = (System.nanoTime() - this.startTimeNanos) / 1000000L;

            // Calculate estimated remaining time
            Object estimatedRemainingMs = (progressDouble > 0.01)
                    ? (long) (elapsedTimeMs / progressDouble - elapsedTimeMs)
                    : null;

            // Get current output file size
            Object currentOutputBytes = this.outputFile.exists() ? this.outputFile.length() : null;

            // Send progress to the event sink
            this.controller.eventSink.success(
                    kotlin.collections.MapsKt.mapOf(
                            new kotlin.Pair("id", this.taskId),
                            new kotlin.Pair("progress", progressDouble),
                            new kotlin.Pair("estimatedRemainingMs", estimatedRemainingMs),
                            new kotlin.Pair("currentOutputBytes", currentOutputBytes)
                    )
            );
        }

        // Reschedule for next update (250ms interval)
        this.controller.handler.postDelayed(this, 250L);
    }
}
