// Stand-in for Media3's Transformer: Media3 is not served by any registry here. It renders no frames: an export reads
// the source's duration from MediaMetadataRetriever and writes, in a few steps on the transformer's looper, an output
// file as large as the encoder settings make it (see TransformerInternal).
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class Transformer {
    public interface Listener {
        void onCompleted(Composition composition, ExportResult exportResult);

        void onError(Composition composition, ExportResult exportResult, ExportException exportException);
    }

    public static final class Builder {
        /**
         * Null on a thread with no looper, which makes build throw; Media3 falls back to the main
         * looper.
         */
        private final Looper looper = Looper.myLooper();
        /**
         * Stays null unless set, which fails every export; Media3 defaults to a
         * DefaultEncoderFactory.
         */
        private DefaultEncoderFactory encoderFactory;
        private String videoMimeType;
        private String audioMimeType;
        private final List<Listener> listeners = new ArrayList<>();

        /** Binds the transformer to the calling thread's looper. */
        public Builder(Context context) {
        }

        public Builder setEncoderFactory(DefaultEncoderFactory encoderFactory) {
            this.encoderFactory = encoderFactory;
            return this;
        }

        public Builder setVideoMimeType(String videoMimeType) {
            this.videoMimeType = videoMimeType;
            return this;
        }

        public Builder setAudioMimeType(String audioMimeType) {
            this.audioMimeType = audioMimeType;
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            return new Transformer(looper, encoderFactory, videoMimeType, audioMimeType, listeners);
        }
    }

    /** The looper the transformer runs on and is called on. */
    public final Looper looper;
    /** Which part of the input an export processes: 0, all of it, is the only one the stand-in has. */
    public int transformerState;
    /** The running export, null when none runs. */
    public TransformerInternal transformerInternal;

    final Handler handler;
    final DefaultEncoderFactory encoderFactory;
    final String videoMimeType;
    final String audioMimeType;
    final List<Listener> listeners;

    private Transformer(Looper looper, DefaultEncoderFactory encoderFactory, String videoMimeType, String audioMimeType, List<Listener> listeners) {
        this.looper = looper;
        this.handler = new Handler(looper);
        this.encoderFactory = encoderFactory;
        this.videoMimeType = videoMimeType;
        this.audioMimeType = audioMimeType;
        this.listeners = listeners;
    }

    /** Starts exporting composition to the file at path; the listeners hear how it ends. */
    public void start(Composition composition, String path) {
        // A second start swaps in a new export while the old one's steps keep running; Media3
        // throws IllegalStateException instead.
        transformerInternal = new TransformerInternal(this, composition, path);
        handler.post(transformerInternal);
    }

    /** Stops the running export; no listener is called. */
    public void cancel() {
        if (transformerInternal != null) transformerInternal.release();
    }
}
