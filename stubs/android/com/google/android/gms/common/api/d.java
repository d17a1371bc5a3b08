package com.google.android.gms.common.api;

import com.google.android.gms.c.p;

/**
 * Stand-in for the Play-services API handle (not served here), under the short name the app's
 * classes use: it carries its key.
 */
public class d<O> {
    private final p<O> key = new p<>();

    public final p<O> b() {
        return key;
    }
}
