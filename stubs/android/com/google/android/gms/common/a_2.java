package com.google.android.gms.common;

/**
 * Stand-in for the Play-services connection result (not served here), under the short name the
 * app's classes use: status code 0 is success.
 */
public final class a_2 {
    private final int statusCode;

    public a_2(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean b() {
        return statusCode == 0;
    }
}
