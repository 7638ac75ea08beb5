/*
 * An immutable value: all three fields are final and set once by the constructor.
 */
package app.compression;

/**
 * An image's info as ImageCompressor.readInfo reads it: width, height and format ("jpeg", "png",
 * "webp" or "heic").
 */
public final class ImageInfo {
    public final int width;
    public final int height;
    public final String format;

    public ImageInfo(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }
}
