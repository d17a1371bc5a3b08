package com.google.android.gms.c;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Play-services protobuf wire reader (not served here), under the short name the
 * app's classes use: tags, varints, length-delimited strings and messages, and skipping of
 * unknown fields. Malformed input throws IllegalArgumentException.
 */
public final class c {
    private final byte[] buffer;
    private int position;
    private int limit;
    private int lastTag;

    c(byte[] data) {
        buffer = data;
        limit = data.length;
    }

    /** Reads a tag, or returns 0 at the end of the message. */
    public int a() {
        if (position == limit) {
            lastTag = 0;
            return 0;
        }
        lastTag = c();
        if ((lastTag >>> 3) == 0) {
            throw new IllegalArgumentException("Invalid tag " + lastTag);
        }
        return lastTag;
    }

    /** Reads a varint as a 64-bit value. */
    public long b() {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            byte next = readByte();
            result |= (long) (next & 0x7f) << shift;
            if ((next & 0x80) == 0) {
                return result;
            }
        }
        throw new IllegalArgumentException("Malformed varint");
    }

    /** Reads a varint as a 32-bit value. */
    public int c() {
        return (int) b();
    }

    /** Reads a length-delimited UTF-8 string. */
    public String d() {
        int length = checkedLength();
        String value = new String(buffer, position, length, StandardCharsets.UTF_8);
        position += length;
        return value;
    }

    /** Reads a length-delimited message into message. */
    public void a(f message) {
        // Nesting depth is not limited here, unlike protobuf nano, whose readMessage rejects
        // messages nested past its recursion limit.
        int length = checkedLength();
        int outerLimit = limit;
        limit = position + length;
        message.a(this);
        if (lastTag != 0) {
            throw new IllegalArgumentException("Message ended on tag " + lastTag);
        }
        limit = outerLimit;
    }

    /** Skips the field that tag starts; false when tag ends a group. */
    public boolean b(int tag) {
        switch (tag & 7) {
            case 0:
                b();
                return true;
            case 1:
                skip(8);
                return true;
            case 2:
                skip(checkedLength());
                return true;
            case 3:
                // The end-group tag is not matched against this group's field number, and input
                // that ends inside the group passes, while protobuf nano throws in both cases.
                int inner;
                do {
                    inner = a();
                } while (inner != 0 && b(inner));
                return true;
            case 4:
                return false;
            case 5:
                skip(4);
                return true;
            default:
                throw new IllegalArgumentException("Invalid wire type in tag " + tag);
        }
    }

    int position() {
        return position;
    }

    void rewind(int newPosition) {
        position = newPosition;
    }

    private int checkedLength() {
        int length = c();
        if (length < 0 || length > limit - position) {
            throw new IllegalArgumentException("Truncated message");
        }
        return length;
    }

    private void skip(int count) {
        if (count > limit - position) {
            throw new IllegalArgumentException("Truncated message");
        }
        position += count;
    }

    private byte readByte() {
        if (position == limit) {
            throw new IllegalArgumentException("Truncated message");
        }
        return buffer[position++];
    }
}
