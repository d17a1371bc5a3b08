/*
 * Checks saving from a pasted link. Text confirmed with Enter in the link box must fetch the post
 * from InstagramServer and write its media into the FastSaver folder on external storage. Each
 * saved file must also get a database row and a media scan, and the save is reported by a toast
 * and a single notification. Saving runs in the background, so tests wait for the final toast with
 * Waits.until before they look at files. Storage permissions are granted before MainActivity is
 * built, and background saving is switched off so that the link box is in use.
 */
package brarolio.fastsaver.instasave.repost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import brarolio.fastsaver.instasave.repost.ui.LoginWithINSTA;
import brarolio.fastsaver.instasave.repost.ui.MainActivity;
import standin.InstagramServer;
import standin.InstagramServer.Media;

@RunWith(RobolectricTestRunner.class)
public class SaveFromLinkTest extends AppTest {
    private InstagramServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = InstagramServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        // The permissions are granted before setup, so the activity starts with them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Background saving is on after a launch; the link box shows once it is off.
        ((Switch) activity.findViewById(R.id.simpleSwitch)).setChecked(false);
    }

    private void paste(String text) {
        EditText box = activity.findViewById(R.id.edtInstaURL);
        box.setText(text);
        // Pressing Enter in the box starts the save; only the ACTION_DOWN event is sent.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void pastedLinkSavesPhotoAndVideoOfPost() throws Exception {
        byte[] photo = {1, 2, 3};
        byte[] video = {4, 5, 6, 7};
        // addPost registers a post under a code, with a public flag and its media, and returns the
        // post's link. The photo and video have different lengths, so swapped files would fail the
        // byte checks.
        String link = server.addPost("BxSide", true, new Media("p1.jpg", false, photo), new Media("v1.mp4", true, video));

        paste(link);
        // "Video is saved" follows the last media item, the video, so waiting for it covers both
        // files.
        Waits.until("the saved toast", () -> "Video is saved".equals(ShadowToast.getTextOfLatestToast()));

        File folder = new File(Environment.getExternalStorageDirectory(), "FastSaver");
        assertArrayEquals(photo, Files.readAllBytes(new File(folder, "p1.jpg").toPath()));
        assertArrayEquals(video, Files.readAllBytes(new File(folder, "v1.mp4").toPath()));
        assertRowsCarry(link, "p1.jpg", "v1.mp4");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(folder, "v1.mp4").getAbsolutePath()));
        assertOneCompletedNotification();
    }

    /** The post's one notification ends completed. */
    private void assertOneCompletedNotification() {
        NotificationManager nm = (NotificationManager) activity.getSystemService("notification");
        // A two-media post must still produce exactly one notification; "notification" is the
        // value of Context.NOTIFICATION_SERVICE.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Download Completed", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    private final File folder = new File(Environment.getExternalStorageDirectory(), "FastSaver");

    private int rows(String name) {
        DatabaseManager db = new DatabaseManager(activity);
        db.open();
        return db.queryByFilename(name).getCount();
    }

    /** A single-media post: one file, one row, and its notification ends completed. */
    @Test
    public void pastedLinkSavesSinglePhoto() throws Exception {
        byte[] photo = {9, 8};
        paste(server.addPost("BxOne", true, new Media("one.jpg", false, photo)));
        Waits.until("the saved toast", () -> "Photo is saved".equals(ShadowToast.getTextOfLatestToast()));

        // The folder lists only this file, so the save wrote nothing else.
        assertArrayEquals(new String[]{"one.jpg"}, folder.list());
        assertEquals(1, rows("one.jpg"));
        assertOneCompletedNotification();
    }

    @Test
    public void textThatIsNotAnInstagramLinkIsRefused() throws Exception {
        // Both are refused: one has another host, and the other has a host that merely begins with
        // the Instagram domain, so a prefix match on the host is not enough.
        for (String text : new String[]{"https://example.com/p/BxOne/", "https://www.instagram.com.example.com/p/BxOne/"}) {
            ShadowToast.reset();
            paste(text);
            // Idling runs the posted work so the toast is shown before it is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("Invalid Image URL!!!", ShadowToast.getTextOfLatestToast());
        }
        // The short sleep gives any background fetch time to reach the server before the check
        // that none did.
        Thread.sleep(300);
        assertTrue(server.requests().isEmpty());
    }

    /** Not public: with no session the login opens with the link; with one the retry saves the post. */
    @Test
    public void privatePostOpensLoginThenSavesWithStoredSession() throws Exception {
        byte[] photo = {3, 1};
        byte[] video = {4, 1, 5};
        String link = server.addPost("BxPriv", false, new Media("pp.jpg", false, photo), new Media("pv.mp4", true, video));

        paste(link);
        Intent[] login = new Intent[1];
        // The lambda both polls and stores the intent in a one-element array, because a lambda can
        // only capture effectively final locals.
        Waits.until("the login screen", () -> (login[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(LoginWithINSTA.class.getName(), login[0].getComponent().getClassName());
        assertEquals(link, login[0].getStringExtra("postu"));
        assertTrue(login[0].getBooleanExtra("actfinish", false));
        // The folder may not exist yet; either way it must hold nothing from the private post.
        assertFalse(folder.exists() && folder.list().length > 0);

        // Each session key gets its own name plus "1", which gives a stored login, so the second
        // paste fetches with it and saves the post.
        for (String key : new String[]{"rur", "mid", "csrftoken", "shbid", "shbts", "ds_user_id", "sessionid"}) {
            PreferenceHelper.setString(activity, key, key + "1");
        }
        paste(link);
        Waits.until("the saved toast", () -> "Video is saved".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(photo, Files.readAllBytes(new File(folder, "pp.jpg").toPath()));
        assertArrayEquals(video, Files.readAllBytes(new File(folder, "pv.mp4").toPath()));
    }

    /** Media missing, or a transfer that breaks off: the failure toast and no file left. */
    @Test
    public void mediaThatCannotBeFetchedShowsFailureToast() throws Exception {
        // cutOff makes the server break off the transfer of cut.jpg. The first post's media has
        // null bytes, so its file is missing.
        server.cutOff("cut.jpg");
        String[] links = {server.addPost("BxGone", true, new Media("gone.jpg", false, null)),
                server.addPost("BxCut", true, new Media("cut.jpg", false, new byte[]{1, 2}))};
        for (String link : links) {
            ShadowToast.reset();
            paste(link);
            Waits.until("the failure toast", () -> "Invalid url or no working internet".equals(ShadowToast.getTextOfLatestToast()));
        }
        // After both failures the folder is empty, with not even a partial cut.jpg left behind.
        assertArrayEquals(new String[0], folder.list());
    }
}
