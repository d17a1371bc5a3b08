package com.google.android.gms.c;

/**
 * Stand-in for the Play-services API key (not served here), under the short name the app's
 * classes use: each API handle has its own, compared by identity.
 */
public final class p<O> {
}
