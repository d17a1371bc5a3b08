package com.google.android.gms.common.api;

import android.support.v4.util.ArrayMap;

import com.google.android.gms.c.p;
import com.google.android.gms.common.a_2;

/**
 * Stand-in for the Play-services availability exception (not served here), under the short name
 * the app's classes use: it carries the connection result of each API.
 */
public class l extends Exception {
    private final ArrayMap<p<?>, a_2> results;

    public l(ArrayMap<p<?>, a_2> results) {
        super("Not all APIs are available");
        this.results = results;
    }

    public a_2 getConnectionResult(p<?> key) {
        // Unknown key gives null here; Play services throws IllegalArgumentException.
        return results.get(key);
    }
}
