/*
 * Base class for the Robolectric tests that start the app. An After hook resets two static fields
 * of Glide's ViewTarget, so the tag setup done by Application.onCreate can run again in the next
 * test. assertRowsCarry opens DatabaseManager on the test application and checks, name by name,
 * that a saved file's row holds the post link.
 */
package brarolio.fastsaver.instasave.repost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.bumptech.glide.request.target.ViewTarget;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Base of the tests that start the app in the host. The host makes an Application for each test in
 * one class loader, where a device makes one a process; Glide takes the view tag id that
 * Application.onCreate sets only once, so it is forgotten after each test.
 */
public abstract class AppTest {
    @After
    public void forgetGlideTag() throws Exception {
        // Both fields are static, so reflection with a null target writes the class-wide values.
        // tagId goes back to null and the used flag goes back to false.
        for (String name : new String[]{"tagId", "isTagUsedAtLeastOnce"}) {
            Field field = ViewTarget.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("tagId") ? null : false);
        }
    }

    /** Each saved file has its fastsaver row carrying the post link. */
    static void assertRowsCarry(String link, String... names) {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.open();
        for (String name : names) {
            // One query per file name; moveToFirst fails the test when no row exists.
            Cursor row = db.queryByFilename(name);
            assertTrue(row.moveToFirst());
            // Column 2 is where the post link is read from; column order comes from
            // DatabaseManager.
            assertEquals(link, row.getString(2));
        }
    }
}
