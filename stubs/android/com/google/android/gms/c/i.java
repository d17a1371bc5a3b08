package com.google.android.gms.c;

/**
 * Stand-in for the Play-services message that field 13 of j repeats (not served here), under the
 * short name the app's classes use: a name (field 1) and a value (field 2).
 */
public final class i extends f {
    public String name = "";
    public long value = 0L;

    public static i[] b() {
        return new i[0];
    }

    @Override
    public f a(c input) {
        for (;;) {
            int tag = input.a();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    name = input.d();
                    break;
                case 16:
                    value = input.b();
                    break;
                default:
                    if (!input.b(tag)) {
                        return this;
                    }
                    break;
            }
        }
    }
}
