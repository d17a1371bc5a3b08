/*
 * Checks two Play-services pieces against hand-built input. The first test decodes one encoded
 * message with j.a and expects its twelve scalar fields and its repeated i entries. The second
 * expects r's task to stay incomplete until a result is given for each API key. When one result is
 * a failure, it expects the task to fail with an l that maps each key to its result.
 */
package com.google.android.gms.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.a_2;
import com.google.android.gms.common.api.d;
import com.google.android.gms.common.api.l;

import java.util.Arrays;

import org.junit.Test;

public class PlayServicesTest {

    /** Every field, a run of three field-13 entries followed by other fields, unknown fields, one more entry. */
    @Test
    public void messageIsReadIntoItsFieldsAndEntries() {
        // Each field starts with a tag of field number times 8 plus wire type: 10 is field 1 as a
        // string, 24 is field 3 as a varint whose bytes 0x96 0x01 give 22 + 1×128 = 150, and 106
        // is field 13 holding a five-byte i entry. Tags 120 and 130 1 (field 16, a two-byte tag)
        // are unknown fields that must be skipped, and the last 106 entry comes after them.
        int[] wire = {10, 1, 'b', 18, 1, 'c', 24, 0x96, 0x01, 34, 1, 'e', 40, 5, 48, 6, 58, 1, 'h', 66, 1, 'i',
                74, 1, 'j', 106, 5, 10, 1, 'x', 16, 1, 106, 5, 10, 1, 'y', 16, 2, 106, 5, 10, 1, 'z', 16, 3,
                82, 1, 'k', 120, 7, 130, 1, 2, 'u', 'v', 90, 1, 'l', 96, 12, 106, 5, 10, 1, 'w', 16, 4};
        // Held as ints so values above 127 need no casts in the literal; the loop narrows each
        // one, so 0x96 becomes the byte -106.
        byte[] data = new byte[wire.length];
        for (int n = 0; n < wire.length; n++) {
            data[n] = (byte) wire[n];
        }

        j message = j.a(data);

        assertEquals("b c 150 e 5 6 h i j k l 12", String.join(" ", message.b, message.c, "" + message.d,
                message.e, "" + message.f_3, "" + message.g, message.h_3, message.i_3, message.j, message.k,
                message.l, "" + message.m));
        StringBuilder entries = new StringBuilder();
        for (i entry : message.n) {
            entries.append(entry.name).append(entry.value);
        }
        assertEquals("x1y2z3w4", entries.toString());
    }

    /** The task completes only when every API has a result: success, or the exception carrying them. */
    @Test
    public void taskCompletesOnceEveryApiHasResult() {
        d<Object> first = new d<>();
        d<Object> second = new d<>();
        r allGood = new r(Arrays.asList(first, second));
        allGood.a(first.b(), new a_2(0));
        assertFalse(allGood.b().isComplete());
        allGood.a(second.b(), new a_2(0));
        assertTrue(allGood.b().isSuccessful());

        r oneFailed = new r(Arrays.asList(first, second));
        // Any nonzero status is a failure, since a_2.b() is true only for 0.
        a_2 failure = new a_2(7);
        oneFailed.a(first.b(), failure);
        assertFalse(oneFailed.b().isComplete());
        oneFailed.a(second.b(), new a_2(0));
        assertTrue(oneFailed.b().isComplete());
        assertFalse(oneFailed.b().isSuccessful());
        // assertSame expects the exception to hand back the very a_2 given for the first key,
        // looked up by that key object.
        assertSame(failure, ((l) oneFailed.b().getException()).getConnectionResult(first.b()));
    }
}
