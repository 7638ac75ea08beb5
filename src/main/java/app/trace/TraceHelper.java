/*
 * Wraps Android's system tracing, opening a named trace section after cutting overly long names
 * down to a bounded length. Each beginTrace call has to be matched by Trace.endSection on the same
 * thread.
 */
package app.trace;

import android.os.Trace;

import common.TextUtil;

public abstract class TraceHelper implements AutoCloseable {
    /**
     * Names shorter than 124 characters come back unchanged. Longer ones keep their first 124
     * characters plus "...", so a 200-character name becomes 127 characters. A null name throws
     * NullPointerException.
     */
    public static String truncateName(String name) {
        if (name.length() < 124) {
            return name;
        } else {
            // Truncate to 124 chars and add "..."
            return name.substring(0, 124) + "...";
        }
    }

    public static void beginTrace(String name) {
        Trace.beginSection(TextUtil.toSectionName(truncateName(name)));
    }
}
