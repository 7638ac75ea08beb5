// Stand-in for Media3's Composition: Media3 is not served by any registry here. What one export writes: sequences
// of media items, played side by side.
package androidx.media3.transformer;

import java.util.Arrays;
import java.util.List;

public final class Composition {
    public static final class Builder {
        private final List<EditedMediaItemSequence> sequences;

        public Builder(EditedMediaItemSequence... sequences) {
            // No sequences are accepted here; Media3 throws on an empty composition.
            this.sequences = Arrays.asList(sequences);
        }

        public Composition build() {
            return new Composition(sequences);
        }
    }

    public final List<EditedMediaItemSequence> sequences;

    private Composition(List<EditedMediaItemSequence> sequences) {
        this.sequences = sequences;
    }
}
