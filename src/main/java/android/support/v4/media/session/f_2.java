package android.support.v4.media.session;

import java.util.Collections;
import java.util.List;

/** The success reply of a WebView channel message. */
public final class f_2 {
    /** The result wrapped in a one-element list. */
    public static List<Object> u(Object result) {
        return Collections.singletonList(result);
    }
}
