/*
 * Builds the three-element error reply; a null message stays null in the list.
 */
package v2;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

/** The error reply of a WebView channel message. */
public final class ErrorReplies {
    /** A list of the error code (the throwable's class), its message and details (the stack trace). */
    public static List<Object> wrapError(Throwable exception) {
        // getSimpleName gives the bare class name, for example "IllegalStateException";
        // Arrays.asList returns a fixed-size list.
        return Arrays.asList(exception.getClass().getSimpleName(), exception.getMessage(),
                Log.getStackTraceString(exception));
    }
}
