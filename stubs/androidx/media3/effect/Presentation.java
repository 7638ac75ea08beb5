// Stand-in for Media3's Presentation effect: Media3 is not served by any registry here. It names the frame size the
// video is scaled to; the stand-in transformer renders no frames, so nothing reads it back.
package androidx.media3.effect;

public final class Presentation {
    /** Scales the frame to fit inside the size, keeping its aspect ratio. */
    public static final int LAYOUT_SCALE_TO_FIT = 0;

    public final int width;
    public final int height;
    public final int layout;

    private Presentation(int width, int height, int layout) {
        this.width = width;
        this.height = height;
        this.layout = layout;
    }

    public static Presentation createForWidthAndHeight(int width, int height, int layout) {
        // Any size passes here; Media3 rejects nonpositive sizes other than unset.
        return new Presentation(width, height, layout);
    }
}
