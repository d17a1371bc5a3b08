/*
 * Robolectric tests for background saving. Setup starts the test post server, mounts external
 * storage, grants the storage permissions and brings up MainActivity. runStartedService then
 * checks that the home switch asked to start AppBackgroundService, and runs it as the system
 * would. The tests copy links to the clipboard or send broadcasts. They then wait for the worker
 * thread's download requests, check each request's URL and destination along with the database
 * rows, and check the stop paths.
 */
package brarolio.fastsaver.instasave.repost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import brarolio.fastsaver.instasave.repost.backend.AppBackgroundService;
import brarolio.fastsaver.instasave.repost.fragment.HomeFragment;
import brarolio.fastsaver.instasave.repost.ui.MainActivity;
import standin.InstagramServer;
import standin.InstagramServer.Media;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSaveTest extends AppTest {
    /**
     * The same application the service and activity run in, so its clipboard, download manager and
     * shadows are shared.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder every download request must target, under the external storage root.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "FastSaver");
    private InstagramServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = InstagramServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        // MainActivity turns background saving on, so the home switch starts the service.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the service the home switch asked for, as the system would. */
    private AppBackgroundService runStartedService() {
        // Pops the oldest recorded startService intent, which must be the service start sent by
        // the home switch.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AppBackgroundService.class.getName(), started.getComponent().getClassName());
        assertEquals("brarolio.fastsaver.instasave.repost.backgroundservice.action.startbackground", started.getAction());
        // startCommand with flags 0 and start id 1 is what posts the notification and adds the
        // clipboard listener.
        return Robolectric.buildService(AppBackgroundService.class, started).create().startCommand(0, 1).get();
    }

    private void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Checks the id-th download request: the media URL into the app folder. */
    private void assertRequest(long id, String name) {
        DownloadManager.Request request = downloads().getRequest(id);
        // The expected URL is derived from the file name alone, so any Media built with the same
        // name gives the same URL.
        assertEquals(new Media(name, false, null).url(), shadowOf(request).getUri().toString());
        // The destination is the file itself under the app folder, not just the folder.
        assertEquals(Uri.fromFile(new File(folder, name)), shadowOf(request).getDestination());
    }

    private void idle() {
        // Runs all pending main-looper work, such as delivering broadcasts and handling switch
        // changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchRunsServiceThatSavesCopiedPostLink() throws Exception {
        // Two children, a photo and a video, so the carousel branch must give exactly two
        // requests.
        String link = server.addPost("BxTwo", true, new Media("a.jpg", false, new byte[]{1}), new Media("b.mp4", true, new byte[]{2}));
        AppBackgroundService service = runStartedService();

        copy(link);
        // save works on its own thread, so the test polls instead of idling the looper.
        Waits.until("two download requests", () -> downloads().getRequestCount() == 2);
        // Request ids follow queue order, which follows the order of the carousel children.
        assertRequest(0, "a.jpg");
        assertRequest(1, "b.mp4");
        assertRowsCarry(link, "a.jpg", "b.mp4");

        ((Switch) activity.findViewById(R.id.simpleSwitch)).setChecked(false);
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void copiedOtherLinkIsIgnoredAndLoginLinkIsSaved() throws Exception {
        String link = server.addPost("BxOne", true, new Media("c.jpg", false, new byte[]{3}));
        runStartedService();

        // The same page from a host that is not Instagram's is no post link.
        copy(link.replace("www.instagram.com", "localhost"));
        copy(link.replace("www.instagram.com", "www.instagram.com@localhost"));
        // The init broadcast reaches the receiver that onCreate registered, so the link is saved
        // without using the clipboard.
        app.sendBroadcast(new Intent("brarolio.fastsaver.instasave.repost.backgroundservice.action.init").putExtra("postUrl", link));
        idle();
        Waits.until("a download request", () -> downloads().getRequestCount() > 0);
        assertRequest(0, "c.jpg");
        // Exactly one fetch of the post page shows that only the init link was read.
        assertEquals(1, Collections.frequency(server.requests(), "/p/BxOne/"));
    }

    @Test
    public void notificationStopEndsServiceAndUnchecksHomeSwitch() throws Exception {
        AppBackgroundService service = runStartedService();
        // The Stop button is the only action, added first in onStartCommand.
        Notification.Action stop = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals("Stop", stop.title.toString());

        // Sends the same stop broadcast as the switch, through the notification's PendingIntent.
        stop.actionIntent.send();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The preference must now be false, and the home switch must be unchecked with the URL
        // field shown again.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isEnabled", true));
        assertFalse(((Switch) activity.findViewById(R.id.simpleSwitch)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edtInstaURL).getVisibility());
    }

    @Test
    public void finishedDownloadShowsOnHomeStrip() throws Exception {
        // Writes a finished file into the folder directly, with no download involved.
        File saved = new File(folder, "d.jpg");
        folder.mkdirs();
        Files.write(saved.toPath(), new byte[]{4});

        // Only the completion broadcast is sent, so the home strip must find the file by scanning
        // the folder.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.inhorizontalscrollview)).getChildCount());
        // The strip's one thumbnail must come from exactly this file's absolute path.
        assertEquals(saved.getAbsolutePath(), HomeFragment.mediaPaths.get(0));
    }
}
