package com.google.android.gms.c;

/**
 * Stand-in for the Play-services protobuf message base (not served here), under the short name
 * the app's classes use: a message reads itself from a wire reader.
 */
public abstract class f {
    /** Cached serialized size; -1 until computed. */
    public int a = -1;

    /** Reads fields from input until the message ends, and returns this message. */
    public abstract f a(c input);

    /** Reads a whole message from its encoded bytes into message. */
    public static <T extends f> T a(T message, byte[] data) {
        // Unlike nano, no check that reading ended at tag 0.
        message.a(new c(data));
        return message;
    }
}
