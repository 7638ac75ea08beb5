// Stand-in for Media3's internal export state: Media3 is not served by any registry here. One export of a Transformer,
// run on its looper: the first step reads each media item's source (its duration from MediaMetadataRetriever, its
// frame rate from the frame count, else 30 fps) and the later steps append the output file a part at a time, so that
// its size is the requested video bitrate, plus 128 kbps of audio unless removed, over the clipped duration.
package androidx.media3.transformer;

import android.media.MediaMetadataRetriever;

import androidx.media3.common.MediaItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class TransformerInternal implements Runnable {
    /** The audio encoder's bitrate, in bits per second. */
    static final int AUDIO_BITRATE = 128_000;
    private static final double DEFAULT_FRAME_RATE = 30;
    private static final int STEPS = 4;
    private static final long STEP_MS = 100;

    /** Whether the export has ended (completed, failed or cancelled). */
    public boolean released;
    /** The lock over progressState and progressValue. */
    public final Object progressLock = new Object();
    /** The progress state: 0 before the first step, 2 (progress available) from then on. */
    public int progressState;
    /** The percent done, while progressState is 2. */
    public int progressValue;

    private final Transformer transformer;
    private final Composition composition;
    private final File output;
    private int step;
    private long durationMs;
    private int frameCount;
    private long totalBytes;
    private String audioMimeType;

    TransformerInternal(Transformer transformer, Composition composition, String path) {
        this.transformer = transformer;
        this.composition = composition;
        this.output = new File(path);
    }

    @Override
    public void run() {
        try {
            if (step == 0) {
                prepare();
            } else {
                try (FileOutputStream out = new FileOutputStream(output, true)) {
                    // The file holds only zero bytes, where Media3 writes encoded media.
                    out.write(new byte[(int) (totalBytes * step / STEPS - output.length())]);
                }
            }
        } catch (Exception e) {
            release();
            for (Transformer.Listener listener : transformer.listeners) {
                listener.onError(composition, new ExportResult(0, 0, 0, null, null), new ExportException("Export failed: " + e, e));
            }
            return;
        }
        synchronized (progressLock) {
            progressState = 2;
            progressValue = 100 * step / STEPS;
        }
        if (step++ < STEPS) {
            transformer.handler.postDelayed(this, STEP_MS);
            return;
        }
        release();
        // The requested bitrate is reported as it is; Media3 derives the average from what was
        // written.
        int bitrate = transformer.encoderFactory.requestedVideoEncoderSettings.bitrate;
        String encoder = transformer.encoderFactory.videoEncoderName(transformer.videoMimeType);
        for (Transformer.Listener listener : transformer.listeners) {
            listener.onCompleted(composition, new ExportResult(durationMs, frameCount, bitrate, audioMimeType, encoder));
        }
    }

    private void prepare() throws Exception {
        long audioBitrate = 0;
        // Only the first sequence is read; Media3 exports every sequence in the composition.
        for (EditedMediaItem item : composition.sequences.get(0).editedMediaItems) {
            String path = item.mediaItem.uri.getPath();
            // Opening the input fails the export as a missing or unreadable file does.
            new FileInputStream(path).close();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                long sourceMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                String frames = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
                double frameRate = frames == null ? DEFAULT_FRAME_RATE : Long.parseLong(frames) * 1000.0 / sourceMs;
                MediaItem.ClippingConfiguration clip = item.mediaItem.clippingConfiguration;
                long endMs = clip.endPositionMs == MediaItem.ClippingConfiguration.END_OF_SOURCE
                        ? sourceMs : Math.min(clip.endPositionMs, sourceMs);
                long clipMs = Math.max(0, endMs - clip.startPositionMs);
                durationMs += clipMs;
                frameCount += (int) (clipMs * frameRate / 1000);
            } finally {
                retriever.release();
            }
            if (!item.removeAudio) {
                audioBitrate = AUDIO_BITRATE;
                audioMimeType = transformer.audioMimeType;
            }
        }
        // The size is fixed by bitrate and duration, unlike Media3's: 2,000,000 bps of video plus
        // 128,000 of audio over 10,000 ms gives 2,128,000 × 10,000 / 8000 = 2,660,000 bytes.
        totalBytes = (transformer.encoderFactory.requestedVideoEncoderSettings.bitrate + audioBitrate) * durationMs / 8000;
        new FileOutputStream(output).close();
    }

    /** Ends the export: no step runs after it. */
    void release() {
        transformer.handler.removeCallbacks(this);
        released = true;
        transformer.transformerInternal = null;
    }
}
