/*
 * A null result gives an immutable one-element list that holds null.
 */
package v2;

import java.util.Collections;
import java.util.List;

/** The success reply of a WebView channel message. */
public final class ResultReplies {
    /** The result wrapped in a one-element list. */
    public static List<Object> wrapResult(Object result) {
        return Collections.singletonList(result);
    }
}
