/*
 * Covers the login screen, the saved-accounts list and the database upgrade, all against the
 * Robolectric application, with an InstagramServer started for each test. A login is simulated by
 * opening LoginWithINSTA with a post link and pressing the login button on its prompt. The test
 * then puts the session cookies into CookieManager and fires the WebView client's URL override.
 * After that the session must be in both PreferenceHelper and the credentials table. Account tests
 * seed rows directly through DatabaseManager, and they check which account is active by reading
 * preferences.
 */
package brarolio.fastsaver.instasave.repost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import brarolio.fastsaver.instasave.repost.ui.AddAccountActivity;
import brarolio.fastsaver.instasave.repost.ui.LoginWithINSTA;
import brarolio.fastsaver.instasave.repost.ui.MainActivity;
import standin.InstagramServer;

@RunWith(RobolectricTestRunner.class)
public class LoginAccountsTest extends AppTest {
    /**
     * Passed in as "postu"; after a successful login it must come back out as "postUrl" on the
     * init broadcast.
     */
    private static final String LINK = "https://www.instagram.com/p/Priv1/";
    private final Application app = RuntimeEnvironment.getApplication();
    private InstagramServer server;

    @Before
    public void setUp() throws Exception {
        server = InstagramServer.start();
    }

    private String pref(String key) {
        // Returns null for a key that was never set, which lets tests tell an unset key apart from
        // one cleared to "".
        return PreferenceHelper.getString(app, key, null);
    }

    /** Opens the login with the prompt and presses one of its buttons. */
    private LoginWithINSTA prompt(int button) {
        // The same two extras that the save flow sends when a post is not public, so these tests
        // follow that entry into the login.
        Intent intent = new Intent(app, LoginWithINSTA.class).putExtra("postu", LINK).putExtra("actfinish", true);
        LoginWithINSTA login = Robolectric.buildActivity(LoginWithINSTA.class, intent).setup().get();
        // The prompt shows on setup; getLatestDialog finds it so that the chosen button can be
        // clicked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        return login;
    }

    /** The web login: the cookies are set, then the page navigates. */
    private LoginWithINSTA login(String id, String session) {
        LoginWithINSTA login = prompt(R.id.insta_login);
        WebView web = login.findViewById(R.id.webView);
        assertEquals("https://www.instagram.com/", shadowOf(web).getLastLoadedUrl());
        // setCookie takes one name=value pair per call, so the string is split on ";". Only the id
        // and the session vary; the other cookies get fixed values, such as csrftoken "c", which
        // the tests check.
        for (String c : ("ds_user_id=" + id + ";sessionid=" + session + ";csrftoken=c;rur=r;mid=m;shbid=b;shbts=t").split(";")) {
            CookieManager.getInstance().setCookie("https://www.instagram.com", c);
        }
        // Called directly to simulate the page navigating after sign-in; the tests below expect
        // the session to be saved after this call.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.instagram.com/accounts/");
        return login;
    }

    private Cursor credentials() {
        // A new manager opens the database on every call, so each cursor reflects the current
        // table.
        DatabaseManager db = new DatabaseManager(app);
        db.open();
        return db.queryAllCredentials();
    }

    private static void addLogin(String id, String session) {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.open();
        // Every field except id and session is the id with a prefix, so after a switch to account
        // "8" the active account shows as csrftoken "c8". The third argument is the one that ends
        // up in csrftoken.
        db.insertCredential("r" + id, "m" + id, "c" + id, "b" + id, "t" + id, id, session);
        db.close();
    }

    @Test
    public void loginSavesSessionAndHandsOnPostLink() {
        LoginWithINSTA login = login("42", "s1");

        assertEquals("42", pref("ds_user_id"));
        assertEquals("s1", pref("sessionid"));
        assertEquals("c", pref("csrftoken"));
        Cursor row = credentials();
        assertTrue(row.moveToFirst());
        assertEquals("42", row.getString(row.getColumnIndex("ds_user_id")));
        assertEquals("s1", row.getString(row.getColumnIndex("sessionid")));
        // The first broadcast must be the background service's init action, carrying the post
        // link.
        Intent init = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("brarolio.fastsaver.instasave.repost.backgroundservice.action.init", init.getAction());
        assertEquals(LINK, init.getStringExtra("postUrl"));
        assertEquals("Login Successfull", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    @Test
    public void secondLoginOfSameIdUpdatesItsRow() {
        // A second login with the same user id must update the existing row, not add one, leaving
        // one row that holds the newer session.
        login("42", "s1");
        login("42", "s2");

        Cursor rows = credentials();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("s2", rows.getString(rows.getColumnIndex("sessionid")));
    }

    @Test
    public void cancelOpensMainScreen() {
        LoginWithINSTA login = prompt(R.id.insta_cancel);

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    private static View row(AddAccountActivity accounts, int position) {
        // Idling the main looper lets the RecyclerView bind rows after its data changes; otherwise
        // findViewHolderForAdapterPosition can return null.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = accounts.findViewById(R.id.rv_userlist);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void accountsSwitchAndRefreshProfile() throws Exception {
        addLogin("7", "s7");
        addLogin("8", "s8");
        // Only user 7 has a profile on the server. Until a profile is fetched, a row shows the
        // user id in its username field, as row 1 shows "8".
        server.addUser("7", "ann", "Ann Lee", "https://www.instagram.com/media/ann.jpg");
        AddAccountActivity accounts = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        // Rows follow insertion order: position 0 is account 7 and position 1 is account 8.
        assertEquals("8", text(row(accounts, 1), R.id.tv_username));

        // Tapping a row makes it the active account by copying its stored cookies into
        // preferences.
        row(accounts, 1).performClick();
        assertEquals("8", pref("ds_user_id"));
        assertEquals("s8", pref("sessionid"));
        assertEquals("c8", pref("csrftoken"));

        // Refresh first makes row 0's account active, then fetches its profile in the background;
        // Waits.until polls until the fetched name is bound.
        row(accounts, 0).findViewById(R.id.btn_refresh).performClick();
        assertEquals("7", pref("ds_user_id"));
        Waits.until("the fetched name", () -> "ann".equals(text(row(accounts, 0), R.id.tv_username)));
        assertEquals("Ann Lee", text(row(accounts, 0), R.id.tv_fullname));
        assertTrue(server.requests().contains("/api/v1/users/7/info"));
        Cursor row = credentials();
        row.moveToFirst();
        // The fetched picture address is also written into the credentials row.
        assertEquals("https://www.instagram.com/media/ann.jpg", row.getString(row.getColumnIndex("profilepic")));

        // A second refresh fetches the profile again; a switch stores the account's name.
        server.addUser("7", "anna", "Ann Lee", "https://www.instagram.com/media/ann.jpg");
        row(accounts, 0).findViewById(R.id.btn_refresh).performClick();
        Waits.until("the name fetched again", () -> "anna".equals(text(row(accounts, 0), R.id.tv_username)));
        // After a refresh, the username is kept in preferences. Switching to account 8, which has
        // no fetched name, sets it back to null.
        assertEquals("anna", pref("username"));
        row(accounts, 1).performClick();
        assertEquals(null, pref("username"));
    }

    private static void delete(AddAccountActivity accounts, int position) {
        // Deleting asks first. The positive button confirms, and idling lets the list rebind
        // before the next lookup.
        row(accounts, position).findViewById(R.id.iv_delete).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteActivatesFirstRemainingThenEmpties() {
        addLogin("7", "s7");
        addLogin("8", "s8");
        // A stored username lets the last checks show that deleting the final account clears it
        // too.
        PreferenceHelper.setString(app, "username", "ann");
        AddAccountActivity accounts = Robolectric.buildActivity(AddAccountActivity.class).setup().get();

        // Removing row 0 leaves account 8, which becomes active and moves up to position 0.
        delete(accounts, 0);
        Cursor rows = credentials();
        assertEquals(1, rows.getCount());
        assertEquals("8", pref("ds_user_id"));
        assertEquals("s8", pref("sessionid"));
        assertEquals("8", text(row(accounts, 0), R.id.tv_username));

        delete(accounts, 0);
        assertEquals(0, credentials().getCount());
        // With no accounts left, the session keys and the username hold empty strings rather than
        // being removed, so pref returns "" and not null.
        assertEquals("", pref("ds_user_id"));
        assertEquals("", pref("sessionid"));
        assertEquals("", pref("username"));
    }

    @Test
    public void addAccountOpensLogin() {
        AddAccountActivity accounts = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        accounts.findViewById(R.id.btn_addaccount).performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginWithINSTA.class.getName(), next.getComponent().getClassName());
        // The accounts screen opens the login with actfinish set.
        assertTrue(next.getBooleanExtra("actfinish", false));
    }

    @Test
    public void upgradeMovesPreferenceLoginIntoTable() {
        // Creates a version-1 database file that holds only the fastsaver table, and leaves a
        // login in preferences.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("FastSaver.db"), null);
        old.execSQL("CREATE TABLE fastsaver(id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT UNIQUE, baseurl TEXT NOT NULL);");
        old.setVersion(1);
        old.close();
        PreferenceHelper.setString(app, "ds_user_id", "5");
        PreferenceHelper.setString(app, "sessionid", "s5");

        // Opening the file through DatabaseManager upgrades it past version 1, and the upgraded
        // table must hold the login taken from preferences.
        Cursor row = credentials();
        assertTrue(row.moveToFirst());
        assertEquals("5", row.getString(row.getColumnIndex("ds_user_id")));
        assertEquals("s5", row.getString(row.getColumnIndex("sessionid")));
    }
}
