package com.google.android.gms.c;

/**
 * Stand-in for the Play-services protobuf helpers (not served here), under the short name the
 * app's classes use.
 */
public final class h {
    private h() {
    }

    /**
     * Counts the entries of a repeated field whose first tag was just read: that entry and each
     * directly following one with the same tag. The reader is left where it was.
     */
    public static int a(c input, int tag) {
        int count = 1;
        int start = input.position();
        input.b(tag);
        while (input.a() == tag) {
            input.b(tag);
            count++;
        }
        input.rewind(start);
        return count;
    }
}
