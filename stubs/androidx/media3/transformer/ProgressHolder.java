// Stand-in for Media3's ProgressHolder: Media3 is not served by any registry here.
package androidx.media3.transformer;

public final class ProgressHolder {
    /** The percent of the export done, as the last progress read found it. */
    public int progress;
}
