/*
 * Drives the home screen of MainActivity under Robolectric by clicking its controls and reading
 * the intents it starts from the activity shadow. Help tests then build HelpscreenActivity from
 * the captured intent and check its pager pages, dots and buttons. setUp builds a fresh activity
 * for every test, so the started-activity queue that shadow.getNextStartedActivity drains is empty
 * at the start of each test. Before a store, browser or Instagram can be resolved, the handles
 * helper registers a component and an intent filter in the shadow package manager. Tests that need
 * resolution to fail turn on checkActivities.
 */
package brarolio.fastsaver.instasave.repost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import brarolio.fastsaver.instasave.repost.ui.AddAccountActivity;
import brarolio.fastsaver.instasave.repost.ui.HelpscreenActivity;
import brarolio.fastsaver.instasave.repost.ui.MainActivity;

/** The home screen's help, rate, share, accounts and Instagram controls, and the help screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeButtonsTest extends AppTest {
    /**
     * The path and query shared by the market link and the web store link, so each assertion only
     * adds the prefix that differs.
     */
    private static final String STORE = "details?id=brarolio.fastsaver.instasave.repost";
    private MainActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so the help screen is built from that
     * same intent and sees exactly what the click sent.
     */
    private HelpscreenActivity openHelp(int control, String position) {
        activity.findViewById(control).performClick();
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(HelpscreenActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(position, intent.getStringExtra("position"));
        return Robolectric.buildActivity(HelpscreenActivity.class, intent).setup().get();
    }

    private static boolean shows(ImageView view, int drawable) {
        // Two loads of one resource share a ConstantState, so comparing states tells whether the
        // view shows that resource even though the Drawable objects differ.
        return view.getDrawable().getConstantState() == view.getContext().getDrawable(drawable).getConstantState();
    }

    private static ImageView page(HelpscreenActivity help, int position) {
        ViewPager pager = help.findViewById(R.id.pager);
        // instantiateItem asks the adapter for a page view without swiping to it; the new
        // FrameLayout serves only as the container argument, and the cast requires each page to be
        // an ImageView.
        return (ImageView) pager.getAdapter().instantiateItem(new FrameLayout(help), position);
    }

    private static void assertLitDot(HelpscreenActivity help, int lit) {
        LinearLayout dots = help.findViewById(R.id.count);
        // One dot per help page; the loop requires the active drawable on index lit and on no
        // other dot.
        assertEquals(3, dots.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(i == lit, shows((ImageView) dots.getChildAt(i), R.drawable.help_active_dot));
        }
    }

    private void handles(String action, String scheme, ComponentName component) {
        IntentFilter filter = new IntentFilter(action);
        // With no scheme this is a launcher filter, which matches an ACTION_MAIN launch. With a
        // scheme it needs CATEGORY_DEFAULT, because implicit VIEW intents for market or http data
        // match only filters that carry that category.
        filter.addCategory(scheme == null ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        // addActivityIfNotPresent leaves an existing component alone, so a second call for the
        // same component only adds another filter.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Help button: "1"; Next walks the three pages, the last reads Done without Skip and closes. */
    @Test
    public void helpButtonOpensPagesThatNextWalksToDone() {
        HelpscreenActivity help = openHelp(R.id.iv_help, "1");
        TextView next = help.findViewById(R.id.btn_next);
        assertTrue(shows(page(help, 0), R.drawable.help_1));
        assertTrue(shows(page(help, 1), R.drawable.help_2));
        assertTrue(shows(page(help, 2), R.drawable.help_3));
        // The first dot is lit before any click. Two Next clicks reach index 2, where the button
        // reads DONE and Skip is hidden. A third click finishes the screen instead of moving on.
        assertLitDot(help, 0);
        next.performClick();
        assertLitDot(help, 1);
        next.performClick();
        assertEquals(2, ((ViewPager) help.findViewById(R.id.pager)).getCurrentItem());
        assertLitDot(help, 2);
        assertEquals("DONE", next.getText().toString());
        assertEquals(View.GONE, help.findViewById(R.id.btn_skip).getVisibility());
        // The screen is still open on the last page, so the finish below comes from that Next
        // click alone.
        assertFalse(help.isFinishing());
        next.performClick();
        assertTrue(help.isFinishing());
    }

    /** "How to use": "2" shows the other second image; Skip and Back each close. */
    @Test
    public void howToUseOpensSecondVariantThatSkipAndBackClose() {
        HelpscreenActivity help = openHelp(R.id.howtouse, "2");
        // The two variants differ only on page 1, which shows help_22 here instead of help_2.
        assertTrue(shows(page(help, 1), R.drawable.help_22));
        help.findViewById(R.id.btn_skip).performClick();
        assertTrue(help.isFinishing());
        // A finished activity cannot be reused, so Back is tested on a fresh screen built from the
        // same intent.
        help = Robolectric.buildActivity(HelpscreenActivity.class, help.getIntent()).setup().get();
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }

    /** Rate opens the store's market link, or the web link when no store takes it. */
    @Test
    public void rateOpensStoreOrElseWebLink() {
        // With checkActivities on, starting an intent that no component matches fails. Only the
        // http handler is registered, so the market link cannot start and the web link is the one
        // recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
        handles(Intent.ACTION_VIEW, "http", new ComponentName("browser", "Browser"));
        activity.findViewById(R.id.favorite).performClick();
        assertEquals(Uri.parse("http://play.google.com/store/apps/" + STORE), shadow.getNextStartedActivity().getData());

        // Once a market handler exists, the same click starts the market link directly.
        handles(Intent.ACTION_VIEW, "market", new ComponentName("store", "Store"));
        activity.findViewById(R.id.favorite).performClick();
        assertEquals(Uri.parse("market://" + STORE), shadow.getNextStartedActivity().getData());
    }

    /** Share offers the text with the store link through a chooser; add account opens the accounts. */
    @Test
    public void shareOffersStoreLinkAndAddAccountOpensAccounts() {
        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent in EXTRA_INTENT. Its text is the share message
        // followed directly by "- " and the https store link, with nothing in between.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.msg_share_text) + "- https://play.google.com/store/apps/" + STORE,
                send.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.add_newaccount).performClick();
        assertEquals(AddAccountActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /** Without Instagram the art image and the bar's item toast; the bar keeps the upload tab. */
    @Test
    public void instagramMissingToastsAndBarKeepsTab() {
        // No Instagram component is registered in this test, so both entry points show the install
        // toast instead of launching.
        assertTrue(activity.findViewById(R.id.artboardImage).isEnabled());
        activity.findViewById(R.id.artboardImage).performClick();
        assertEquals("Please install instagram application", ShadowToast.getTextOfLatestToast());

        BottomNavigationView bar = activity.findViewById(R.id.bottomview);
        // Upload is selected first, so the check below shows that the refused insta item leaves
        // the previous tab selected, not merely the default one.
        bar.setSelectedItemId(R.id.upload);
        // Clears the toast from the image click, so the next assertion sees only the toast from
        // the bar.
        ShadowToast.reset();
        bar.setSelectedItemId(R.id.insta);
        assertEquals("Please install instagram application", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.upload, bar.getSelectedItemId());
        // Neither entry point started an activity.
        assertNull(shadow.getNextStartedActivity());
    }

    /** With Instagram the art image and the bar's item both open it. */
    @Test
    public void instagramPresentIsOpened() {
        ComponentName instagram = new ComponentName("com.instagram.android", "Main");
        // A launcher filter on the Instagram package lets a launch intent for that package resolve
        // to this component.
        handles(Intent.ACTION_MAIN, null, instagram);
        activity.findViewById(R.id.artboardImage).performClick();
        assertEquals(instagram, shadow.getNextStartedActivity().getComponent());
        ((BottomNavigationView) activity.findViewById(R.id.bottomview)).setSelectedItemId(R.id.insta);
        assertEquals(instagram, shadow.getNextStartedActivity().getComponent());
    }
}
