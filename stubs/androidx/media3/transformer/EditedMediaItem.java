// Stand-in for Media3's EditedMediaItem: Media3 is not served by any registry here. A media item with the edits
// applied to it on export.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

import java.util.Collections;

public final class EditedMediaItem {
    /**
     * Offers only audio removal and effects; Media3's builder can also remove video and flatten
     * slow-motion footage.
     */
    public static final class Builder {
        private final MediaItem mediaItem;
        private boolean removeAudio;
        private Effects effects = new Effects(Collections.emptyList(), Collections.emptyList());

        public Builder(MediaItem mediaItem) {
            this.mediaItem = mediaItem;
        }

        public Builder setRemoveAudio(boolean removeAudio) {
            this.removeAudio = removeAudio;
            return this;
        }

        public Builder setEffects(Effects effects) {
            this.effects = effects;
            return this;
        }

        public EditedMediaItem build() {
            return new EditedMediaItem(mediaItem, removeAudio, effects);
        }
    }

    public final MediaItem mediaItem;
    public final boolean removeAudio;
    public final Effects effects;

    private EditedMediaItem(MediaItem mediaItem, boolean removeAudio, Effects effects) {
        this.mediaItem = mediaItem;
        this.removeAudio = removeAudio;
        this.effects = effects;
    }
}
