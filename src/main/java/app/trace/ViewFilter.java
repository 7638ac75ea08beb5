/*
 * Single-method test that decides whether a given Android View is accepted.
 */
package app.trace;

import android.view.View;

public interface ViewFilter {
    boolean accepts(View view);
}
