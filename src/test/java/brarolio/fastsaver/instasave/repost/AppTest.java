package brarolio.fastsaver.instasave.repost;

import com.bumptech.glide.request.target.ViewTarget;

import org.junit.After;

import java.lang.reflect.Field;

/**
 * Base of the tests that start the app in the host. The host makes an Application for each test in
 * one class loader, where a device makes one a process; Glide takes the view tag id that
 * Application.onCreate sets only once, so it is forgotten after each test.
 */
public abstract class AppTest {
    @After
    public void forgetGlideTag() throws Exception {
        for (String name : new String[]{"tagId", "isTagUsedAtLeastOnce"}) {
            Field field = ViewTarget.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("tagId") ? null : false);
        }
    }
}
