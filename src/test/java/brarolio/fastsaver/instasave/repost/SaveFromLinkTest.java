package brarolio.fastsaver.instasave.repost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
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

import brarolio.fastsaver.instasave.repost.ui.MainActivity;
import standin.InstagramServer;
import standin.InstagramServer.Media;

@RunWith(RobolectricTestRunner.class)
public class SaveFromLinkTest {
    private InstagramServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = InstagramServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Background saving is on after a launch; the link box shows once it is off.
        ((Switch) activity.findViewById(R.id.simpleSwitch)).setChecked(false);
    }

    private void paste(String text) {
        EditText box = activity.findViewById(R.id.edtInstaURL);
        box.setText(text);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void pastedLinkSavesPhotoAndVideoOfPost() throws Exception {
        byte[] photo = {1, 2, 3};
        byte[] video = {4, 5, 6, 7};
        String link = server.addPost("BxSide", true, new Media("p1.jpg", false, photo), new Media("v1.mp4", true, video));

        paste(link);
        Waits.until("the saved toast", () -> "Video is saved".equals(ShadowToast.getTextOfLatestToast()));

        File folder = new File(Environment.getExternalStorageDirectory(), "FastSaver");
        assertArrayEquals(photo, Files.readAllBytes(new File(folder, "p1.jpg").toPath()));
        assertArrayEquals(video, Files.readAllBytes(new File(folder, "v1.mp4").toPath()));
        DatabaseManager db = new DatabaseManager(activity);
        db.open();
        for (String name : new String[]{"p1.jpg", "v1.mp4"}) {
            Cursor row = db.queryByFilename(name);
            assertTrue(row.moveToFirst());
            assertEquals(link, row.getString(2));
        }
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(folder, "v1.mp4").getAbsolutePath()));
    }
}
