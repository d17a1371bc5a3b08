/*
 * Robolectric test that starts MainActivity and checks the home screen. After setup, the app
 * singleton must exist and HomeFragment must fill loadframe with its switch, URL field and
 * thumbnail strip. The bottom navigation must have three entries with home selected.
 */
package brarolio.fastsaver.instasave.repost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import brarolio.fastsaver.instasave.repost.fragment.HomeFragment;
import brarolio.fastsaver.instasave.repost.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {

    /** The host creates Application and the launcher; the home screen stands in loadframe. */
    @Test
    public void startShowsHomeScreen() {
        // setup drives the activity through create, start, resume and visible, so the fragment
        // transaction has run and its view exists.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(Application.getInstance());
        // The fragment is looked up by its container id, which shows it was added to loadframe and
        // not elsewhere.
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.loadframe);
        assertTrue(home instanceof HomeFragment);
        View view = home.getView();
        // The fragment's own view is searched, so these must be the home screen's views, not the
        // activity's.
        assertNotNull(view.findViewById(R.id.simpleSwitch));
        assertNotNull(view.findViewById(R.id.edtInstaURL));
        assertNotNull(view.findViewById(R.id.inhorizontalscrollview));
        BottomNavigationView bottomNav = activity.findViewById(R.id.bottomview);
        // Exactly three menu items, with home being the one selected at start.
        assertEquals(3, bottomNav.getMenu().size());
        assertEquals(R.id.home, bottomNav.getSelectedItemId());
    }
}
