package com.google.android.gms.internal.auth;

import java.io.File;

public final class n_2 {
    /** Deletes the file at path; true when it did. */
    public static boolean r(String path) {
        return new File(path).delete();
    }
}
