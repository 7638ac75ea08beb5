package androidx.datastore.preferences.protobuf;

/**
 * An image's info as ImageCompressor.readInfo reads it: width, height and format ("jpeg", "png",
 * "webp" or "heic").
 */
public final class k_2 {
    public final int b;
    public final int c;
    public final String e;

    public k_2(int width, int height, String format) {
        this.b = width;
        this.c = height;
        this.e = format;
    }
}
