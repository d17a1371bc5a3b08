/*
 * Tests the screens that show saved media: the home strip, the upload tab's image and video grids,
 * ImageActivity, VideoViewActivity, PostInfoActivity and ZoomImageView. Each test creates files in
 * the FastSaver folder with chosen modification times, and these times fix the newest-first order
 * the screens must show. A screen is then opened either through MainActivity or directly with the
 * "pos1" and "srcimglist" extras. The viewers share files as FileProvider content URIs under the
 * URI prefix, and they delete only after a confirm dialog. The main looper is idled after such
 * steps so that posted work has run.
 */
package brarolio.fastsaver.instasave.repost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.bumptech.glide.Glide;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

import brarolio.fastsaver.instasave.repost.fragment.*;
import brarolio.fastsaver.instasave.repost.ui.*;

@RunWith(RobolectricTestRunner.class)
public class SavedMediaTest extends AppTest {
    /**
     * The content URI prefix that FileProvider gives for files in the app folder; the file name is
     * appended to it.
     */
    private static final String URI = "content://brarolio.fastsaver.instasave.repost.fileprovider/saved/FastSaver/";
    private final File dir = new File(Environment.getExternalStorageDirectory(), "FastSaver");

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots it saw first for the process; each test has new storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it has to be made accessible before it can be cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The storage state is set to mounted so external storage counts as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        // save creates files directly in this folder, so the folder has to exist first.
        dir.mkdirs();
    }

    /** Puts a file into the app folder, modified at the given second; returns its path. */
    private String save(String name, long time) throws Exception {
        File f = new File(dir, name);
        // setLastModified takes milliseconds, so time 3 becomes 3000. Only the relative order
        // matters, and a larger time is newer. createNewFile fails if the file already exists, so
        // each name is used once per test.
        assertTrue(f.createNewFile() && f.setLastModified(time * 1000));
        return f.getPath();
    }

    /** Opens a viewer as the strip and the grids do. */
    private static <T extends Activity> T open(Class<T> viewer, int pos, String... paths) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), viewer).putExtra("pos1", pos)
                .putStringArrayListExtra("srcimglist", new ArrayList<>(Arrays.asList(paths)));
        return Robolectric.buildActivity(viewer, intent).setup().get();
    }

    private static Intent next(Activity a, Class<?> expected) {
        // Consumes the next started intent and checks which class it targets.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String stream(Intent intent) {
        // The shared Uri as a string, for comparison with URI plus the file name.
        return intent.getParcelableExtra(Intent.EXTRA_STREAM).toString();
    }

    private static void idle() {
        // idleFor also runs tasks posted with a delay of up to one second of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The dots as text: X lit, o not. */
    private static String dots(Activity a) {
        ViewGroup row = a.findViewById(R.id.dotsView);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            // getCreatedFromResId reports the resource a drawable was loaded from; any resource
            // other than active_dot counts as unlit.
            int res = shadowOf(((ImageView) row.getChildAt(i)).getDrawable()).getCreatedFromResId();
            s.append(res == R.drawable.active_dot ? 'X' : 'o');
        }
        return s.toString();
    }

    private static void confirmDelete(Activity a) {
        // Clicks delete and then confirms; idling lets the work that follows the deletion run.
        a.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void homeStripShowsFilesNewestFirstAndOpensThem() throws Exception {
        // Times 1, 3 and 2 give the newest-first order b, c, a.
        String a = save("a.jpg", 1), b = save("b.mp4", 3), c = save("c.png", 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup strip = main.findViewById(R.id.inhorizontalscrollview);

        assertEquals(3, strip.getChildCount());
        // Child 0 is b.mp4, the only video, so only that child shows the play button.
        assertEquals(View.VISIBLE, strip.getChildAt(0).findViewById(R.id.playbtn_item).getVisibility());
        assertEquals(View.GONE, strip.getChildAt(1).findViewById(R.id.playbtn_item).getVisibility());
        strip.getChildAt(1).performClick();
        Intent intent = next(main, ImageActivity.class);
        // Clicking child 1 passes the whole list, videos included, with pos1 1, so the pager opens
        // on c.png.
        assertEquals(Arrays.asList(b, c, a), intent.getStringArrayListExtra("srcimglist"));
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.viewImage)).getCurrentItem());
        assertEquals("My Download", ((TextView) viewer.findViewById(R.id.tv_title)).getText().toString());

        // The recent label switches to the upload tab, which loads TabFragment into loadframe.
        main.findViewById(R.id.recentTVIEW).performClick();
        idle();
        assertEquals(R.id.upload, ((BottomNavigationView) main.findViewById(R.id.bottomview)).getSelectedItemId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.loadframe) instanceof TabFragment);
    }

    /** Storage permission granted when asked: the strip loads; the receiver stays registered once. */
    @Test
    public void homeLoadsStripOnGrantAndKeepsOneReceiver() throws Exception {
        save("a.jpg", 1);
        // With the permissions denied, the first setup loads nothing and requests them instead.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = started.get();
        ViewGroup strip = main.findViewById(R.id.inhorizontalscrollview);
        assertEquals(0, strip.getChildCount());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Zero is PERMISSION_GRANTED, so this grants both requested permissions.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        assertEquals(1, strip.getChildCount());

        // After two pause-resume cycles there must still be exactly one receiver with the
        // NotificationReceiver action.
        started.pause().resume().pause().resume();
        idle();
        int receivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            receivers += w.getIntentFilter().hasAction("NotificationReceiver") ? 1 : 0;
        }
        assertEquals(1, receivers);
    }

    private static List<Object> cells(GridView grid) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            // getItemAtPosition returns the adapter's items, which are the file paths.
            items.add(grid.getItemAtPosition(i));
        }
        return items;
    }

    @Test
    public void uploadTabTogglesGridsOpensViewersAndBackGoesHome() throws Exception {
        // v2 is newer than v1 and c is newer than a, so each grid lists those first.
        String a = save("a.jpg", 1), c = save("c.png", 2), v1 = save("v1.mp4", 1), v2 = save("v2.mp4", 2);
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) started.get().findViewById(R.id.bottomview)).setSelectedItemId(R.id.upload);
        idle();
        // The system makes the shown tab anew when it restores the activity.
        MainActivity main = started.recreate().get();
        BottomNavigationView nav = main.findViewById(R.id.bottomview);
        nav.setSelectedItemId(R.id.upload);
        idle();

        main.findViewById(R.id.video).performClick();
        idle();
        GridView videos = main.findViewById(R.id.grid_video);
        assertEquals(Arrays.asList(v2, v1), cells(videos));
        // The second cell is v1, so the viewer receives pos1 1 and the full video list.
        View cell = videos.getChildAt(1);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.playbtn_item).getVisibility());
        cell.performClick();
        Intent intent = next(main, VideoViewActivity.class);
        assertEquals(1, intent.getIntExtra("pos1", -1));
        assertEquals(Arrays.asList(v2, v1), intent.getStringArrayListExtra("srcimglist"));

        main.findViewById(R.id.image).performClick();
        idle();
        GridView images = main.findViewById(R.id.grid_image);
        assertEquals(Arrays.asList(c, a), cells(images));
        images.getChildAt(0).performClick();
        assertEquals(0, next(main, ImageActivity.class).getIntExtra("pos1", -1));

        // The fragment's view does not consume the volume key.
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.loadframe).getView()
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Back from the upload tab returns to home instead of finishing the activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.loadframe) instanceof HomeFragment);
        assertEquals(R.id.home, nav.getSelectedItemId());
        assertFalse(main.isFinishing());
    }

    @Test
    public void imageViewerFollowsSwipeSharesPostsAndDeletesAfterAsking() throws Exception {
        String a = save("a.jpg", 1), b = save("b.jpg", 2), c = save("c.png", 3);
        ImageActivity viewer = open(ImageActivity.class, 0, a, b, c);
        ViewPager pager = viewer.findViewById(R.id.viewImage);
        assertTrue(pager.getChildAt(0) instanceof ZoomImageView);
        assertEquals("Xoo", dots(viewer));
        // Without animation the page changes at once, and the dots follow it.
        pager.setCurrentItem(1, false);
        assertEquals("oXo", dots(viewer));

        viewer.findViewById(R.id.share).performClick();
        // Share starts the send intent directly with the current page, b.jpg; the video viewer
        // wraps its send in a chooser.
        assertEquals(URI + "b.jpg", stream(shadowOf(viewer).getNextStartedActivity()));
        // With checkActivities on, the Instagram intent cannot resolve, which gives the install
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        viewer.findViewById(R.id.instaPost).performClick();
        assertEquals("Please install instagram application", ShadowToast.getTextOfLatestToast());

        viewer.findViewById(R.id.delete).performClick();
        // The first click only asks; the file stays until the confirm below.
        assertTrue(new File(b).exists());
        confirmDelete(viewer);
        assertFalse(new File(b).exists());
        // The static list and the adapter both drop b, leaving two pages.
        assertEquals(Arrays.asList(a, c), ImageActivity.imageList);
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void videoViewerPlaysSharesPostsAndDeletes() throws Exception {
        String v1 = save("v1.mp4", 1), v2 = save("v2.mp4", 2);
        VideoViewActivity viewer = open(VideoViewActivity.class, 0, v1, v2);
        ViewPager pager = viewer.findViewById(R.id.viewVideo);
        List<String> playing = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ShadowVideoView video = shadowOf((VideoView) pager.getChildAt(i).findViewById(R.id.vv_video));
            // Only the current page's video must be started.
            if (video.getCurrentVideoState() == ShadowVideoView.START) {
                playing.add(video.getVideoPath());
            }
        }
        assertEquals(Arrays.asList(v1), playing);
        assertEquals("Xo", dots(viewer));

        viewer.findViewById(R.id.sent).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // Send wraps the stream in a chooser, while instaPost targets the Instagram package
        // directly with the same stream.
        assertEquals(URI + "v1.mp4", stream((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)));
        viewer.findViewById(R.id.instaPost).performClick();
        Intent insta = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.instagram.android", insta.getPackage());
        assertEquals(URI + "v1.mp4", stream(insta));

        // confirmDelete clicks delete itself, so this deletes v1, the page shown.
        confirmDelete(viewer);
        assertFalse(new File(v1).exists());
        assertEquals(Arrays.asList(v2), VideoViewActivity.mediaPaths);
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void postInfoShowsStoredLinkOfFile() throws Exception {
        String a = save("a.jpg", 1), v = save("v.mp4", 1);
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.open();
        String link = "https://www.instagram.com/p/Bx1/";
        // Only a.jpg gets a stored link; v.mp4 has no row, so its info screen must show an empty
        // text.
        db.insertFile("a.jpg", link);

        ImageActivity image = open(ImageActivity.class, 0, a);
        image.findViewById(R.id.info).performClick();
        PostInfoActivity info = Robolectric.buildActivity(PostInfoActivity.class, next(image, PostInfoActivity.class)).setup().get();
        assertEquals(link, ((TextView) info.findViewById(R.id.tv_posturl)).getText().toString());

        VideoViewActivity video = open(VideoViewActivity.class, 0, v);
        video.findViewById(R.id.info).performClick();
        info = Robolectric.buildActivity(PostInfoActivity.class, next(video, PostInfoActivity.class)).setup().get();
        assertEquals("", ((TextView) info.findViewById(R.id.tv_posturl)).getText().toString());
    }

    private static void touch(View v, int action, float... xy) {
        // xy holds one x,y pair per pointer, and the pointer ids are the array indices.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Builds one event carrying every pointer; the two 1s are the x and y precision.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static float matrix(ImageView v, int index) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        // getValues fills the 3x3 matrix in row-major order, so MSCALE_X is index 0, MTRANS_X
        // index 2 and MTRANS_Y index 5.
        return m[index];
    }

    @Test
    public void zoomStaysWithinOneToThreeAndDragKeepsEdgesOut() throws Exception {
        ImageActivity viewer = open(ImageActivity.class, 0, save("a.jpg", 1));
        ZoomImageView zoom = (ZoomImageView) ((ViewGroup) viewer.findViewById(R.id.viewImage)).getChildAt(0);
        // The picture Glide would decode from the file.
        Glide.clear(zoom);
        // The 200x100 bitmap replaces whatever Glide would have loaded.
        zoom.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        idle();
        // Sized by hand, so the fitted scale and the edges below are known.
        zoom.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        zoom.layout(0, 0, 320, 400);
        // 320/200 = 1.6 is smaller than 400/100 = 4, so the width limits the fitted scale, giving
        // a 320x160 image.
        float fit = 320 / 200f;
        assertEquals(fit, matrix(zoom, Matrix.MSCALE_X), 0.01);

        touch(zoom, MotionEvent.ACTION_DOWN, 60, 100);
        // A second pointer goes down at index 1; the two pointers start 200 px apart.
        touch(zoom, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 100, 260, 100);
        // The spread grows from 200 to 300, 900 and 1500 px, up to 7.5 times the start, but the
        // scale must stop at three times fit.
        for (int spread : new int[]{50, 350, 650}) {
            touch(zoom, MotionEvent.ACTION_MOVE, 60 - spread, 100, 260 + spread, 100);
        }
        assertEquals(3 * fit, matrix(zoom, Matrix.MSCALE_X), 0.01);
        // Back to 200 px, which would shrink below fit, yet the scale must stop at fit.
        touch(zoom, MotionEvent.ACTION_MOVE, 60, 100, 260, 100);
        assertEquals(fit, matrix(zoom, Matrix.MSCALE_X), 0.01);
        // 900 px apart, which is 4.5 times the start, brings the scale back to the 3x cap before
        // release.
        touch(zoom, MotionEvent.ACTION_MOVE, -290, 100, 610, 100);
        touch(zoom, MotionEvent.ACTION_UP, 0, 0);

        touch(zoom, MotionEvent.ACTION_DOWN, 100, 100);
        touch(zoom, MotionEvent.ACTION_MOVE, 3000, 3000);
        // Dragging far right and down stops the translation at 0, so the image's left and top
        // edges never come into view.
        assertEquals(0, matrix(zoom, Matrix.MTRANS_X), 0.01);
        assertEquals(0, matrix(zoom, Matrix.MTRANS_Y), 0.01);
        touch(zoom, MotionEvent.ACTION_MOVE, -3000, -3000);
        // At 3x the image is 960x480, so the far-left drag stops at 320 - 960 = -640 and the
        // far-up drag at 400 - 480 = -80.
        assertEquals(320 - 600 * fit, matrix(zoom, Matrix.MTRANS_X), 0.01);
        assertEquals(400 - 300 * fit, matrix(zoom, Matrix.MTRANS_Y), 0.01);
    }

    /** Deleting the page shown last moves the lit dot; deleting the only file leaves the viewer. */
    @Test
    public void deleteOfLastPageMovesLitDotAndOfLastFileLeaves() throws Exception {
        ImageActivity image = open(ImageActivity.class, 2, save("a.jpg", 1), save("b.jpg", 2), save("c.jpg", 3));
        // pos1 2 lights the third dot; deleting that last page must move the lit dot to the
        // previous index, 1.
        assertEquals("ooX", dots(image));
        confirmDelete(image);
        assertEquals("oXo", dots(image));

        String v1 = save("v1.mp4", 1);
        // v1 is at index 0, and the viewer opens on v2 at index 1.
        VideoViewActivity video = open(VideoViewActivity.class, 1, v1, save("v2.mp4", 2));
        assertEquals("oX", dots(video));
        confirmDelete(video);
        // After v2 is deleted the lit dot moves to index 0, and the next delete removes v1.
        assertEquals("Xo", dots(video));
        confirmDelete(video);
        assertFalse(new File(v1).exists());
        // Deleting the only remaining file finishes the viewer.
        assertTrue(video.isFinishing());
    }
}
