// Stand-in for Media3's EditedMediaItemSequence: Media3 is not served by any registry here. Media items played one
// after the other.
package androidx.media3.transformer;

import java.util.Arrays;
import java.util.List;

public final class EditedMediaItemSequence {
    public static final class Builder {
        private final List<EditedMediaItem> editedMediaItems;

        public Builder(EditedMediaItem... editedMediaItems) {
            // No items are accepted here; Media3 requires at least one.
            this.editedMediaItems = Arrays.asList(editedMediaItems);
        }

        public EditedMediaItemSequence build() {
            return new EditedMediaItemSequence(editedMediaItems);
        }
    }

    public final List<EditedMediaItem> editedMediaItems;

    private EditedMediaItemSequence(List<EditedMediaItem> editedMediaItems) {
        this.editedMediaItems = editedMediaItems;
    }
}
