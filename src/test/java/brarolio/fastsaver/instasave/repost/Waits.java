/*
 * Polls a condition every 50 ms for up to 20 seconds, idling Robolectric's main looper before each
 * check so that work posted to it from background threads runs first.
 */
package brarolio.fastsaver.instasave.repost;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Waits for work the app hands to background threads, running the main looper meanwhile. */
final class Waits {
    private Waits() {
    }

    static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so a timeout ends the loop here; the only other way out is the
                // condition holding.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
