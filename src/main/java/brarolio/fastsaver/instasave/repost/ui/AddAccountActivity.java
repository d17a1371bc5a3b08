/*
 * Lists the saved login credentials from the local database and lets the user delete one or make
 * one the active session. The active session's values are copied into preferences under eight
 * keys. onResume rebuilds the list through setupAccountList, which reloads the shared accounts
 * field and installs an adapter whose callback acts on an action code. Switching with code 2 also
 * starts UserInfoTask, which sends the stored cookies to the user info endpoint, writes the
 * returned profile back to the database and rebuilds the list when it finishes. The add button
 * opens the login screen, after an interstitial ad when one is loaded and still valid, and a
 * bottom banner ad is loaded on create.
 */
package brarolio.fastsaver.instasave.repost.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import brarolio.fastsaver.instasave.repost.DatabaseManager;
import brarolio.fastsaver.instasave.repost.PreferenceHelper;
import brarolio.fastsaver.instasave.repost.R;
import brarolio.fastsaver.instasave.repost.adapter.UserInfoAdapter;
import brarolio.fastsaver.instasave.repost.callback.ActionCallback;
import brarolio.fastsaver.instasave.repost.media.UserCredential;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAccountActivity extends AppCompatActivity {
    /**
     * Shared by loadAccounts, the adapter and the dialog callbacks. It is cleared and refilled in
     * place on each reload, so a position handed back by the adapter indexes into the latest query
     * result.
     */
    List<UserCredential> accounts = new ArrayList<>();
    Button addAccountButton;
    UserInfoAdapter accountAdapter;
    AdView bannerAd;
    InterstitialAd interstitialAd;
    Toolbar toolbar;
    RecyclerView userList;
    RelativeLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addaccount);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        userList = (RecyclerView) findViewById(R.id.rv_userlist);
        addAccountButton = (Button) findViewById(R.id.btn_addaccount);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        addAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The interstitial is shown only when it is loaded and not invalidated. In each
                // other branch the login screen opens at once, so the button never waits on an ad.
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    if (!interstitialAd.isAdInvalidated()) {
                        interstitialAd.show();
                        // Setting this listener after show() replaces the one set in onCreate, so
                        // for this ad a dismissal or an error opens the login screen instead of
                        // loading the next interstitial.
                        interstitialAd.setAdListener(new InterstitialAdListener() {
                            @Override
                            public void onInterstitialDisplayed(Ad ad) {

                            }

                            @Override
                            public void onInterstitialDismissed(Ad ad) {

                                openLoginScreen();
                            }

                            @Override
                            public void onError(Ad ad, AdError adError) {
                                openLoginScreen();
                            }

                            @Override
                            public void onAdLoaded(Ad ad) {

                            }

                            @Override
                            public void onAdClicked(Ad ad) {

                            }

                            @Override
                            public void onLoggingImpression(Ad ad) {

                            }
                        });
                    } else {
                        openLoginScreen();

                    }
                } else {
                    openLoginScreen();

                }
            }
        });
        adContainer = (RelativeLayout) findViewById(R.id.ad_view);
        // The banner unit id comes from string resources, and AdSize.BANNER_HEIGHT_50 requests a
        // banner with a fixed 50dp height.
        bannerAd = new AdView(this, getResources().getString(R.string.fb_banner_id_bottom), AdSize.BANNER_HEIGHT_50);

        // Add the ad view to your activity layout
        adContainer.addView(bannerAd);

        // Request an ad
        bannerAd.loadAd();
        // This must run before setAdListener because it assigns the field that the listener is
        // attached to. Each call builds a new ad object, so a listener set on an earlier instance
        // does not carry over.
        initInterstitialAd();
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Load the next one automatically
                initInterstitialAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Shows the interstitial as soon as it finishes loading, so an ad can appear
                // without the add button being pressed.
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });


    }

    public void initInterstitialAd() {
        // Replaces the field with a fresh ad instance and starts loading it. Any caller that needs
        // callbacks must set a listener afterwards on this new object.
        interstitialAd = new InterstitialAd(this, getResources().getString(R.string.fb_full_screen_ads_id));
        interstitialAd.loadAd();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow enabled in onCreate reports android.R.id.home and is handled like
        // the back key.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume makes credentials added on the login screen appear when this
        // screen returns to the front.
        setupAccountList();
    }

    /**
     * Reloads accounts, then creates a new adapter and layout manager on every call rather than
     * notifying the old adapter. The callback reads accounts by position, so it must be installed
     * only after loadAccounts has refilled the list.
     */
    public void setupAccountList() {
        loadAccounts();
        accountAdapter = new UserInfoAdapter(this, accounts);
        userList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        userList.setAdapter(accountAdapter);
        accountAdapter.setListener(new ActionCallback() {
            @Override
            public void onAction(int action, final int position) {

                // Action 1 deletes the row after a Yes/No confirmation. Action 2 makes the row the
                // active session and refreshes its profile online. Any other value only makes the
                // row active.
                if (action == 1) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(AddAccountActivity.this);
                    alertDialog.setMessage("Are you sure delete this credential?");
                    alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DatabaseManager db = new DatabaseManager(AddAccountActivity.this);
                            db.open();
                            // The credential is deleted by its ds_user_id, looked up from the list
                            // position before the list is reloaded.
                            db.deleteCredential(accounts.get(position).getDsUserId());
                            db.close();
                            // The list is reloaded before the next active account is chosen, so
                            // accounts.get(0) below is the first remaining credential. For
                            // example, deleting one of two accounts leaves one, and that one
                            // becomes active.
                            setupAccountList();
                            if (accounts.size() > 0) {
                                PreferenceHelper.setString(getApplicationContext(), "rur", accounts.get(0).getRur());
                                PreferenceHelper.setString(getApplicationContext(), "mid", accounts.get(0).getMid());
                                PreferenceHelper.setString(getApplicationContext(), "csrftoken", accounts.get(0).getCsrfToken());
                                PreferenceHelper.setString(getApplicationContext(), "shbid", accounts.get(0).getShbid());
                                PreferenceHelper.setString(getApplicationContext(), "shbts", accounts.get(0).getShbts());
                                PreferenceHelper.setString(getApplicationContext(), "ds_user_id", accounts.get(0).getDsUserId());
                                PreferenceHelper.setString(getApplicationContext(), "sessionid", accounts.get(0).getSessionId());
                                PreferenceHelper.setString(getApplicationContext(), "username", accounts.get(0).getUsername());
                            } else {
                                PreferenceHelper.setString(getApplicationContext(), "rur", "");
                                PreferenceHelper.setString(getApplicationContext(), "mid", "");
                                PreferenceHelper.setString(getApplicationContext(), "csrftoken", "");
                                PreferenceHelper.setString(getApplicationContext(), "shbid", "");
                                PreferenceHelper.setString(getApplicationContext(), "shbts", "");
                                PreferenceHelper.setString(getApplicationContext(), "ds_user_id", "");
                                PreferenceHelper.setString(getApplicationContext(), "sessionid", "");
                                PreferenceHelper.setString(getApplicationContext(), "username", "");

                            }
                        }
                    });
                    alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else if (action == 2) {

                    // The eight values are written to preferences first because UserInfoTask reads
                    // its cookie and user id from preferences, not from the list entry.
                    PreferenceHelper.setString(getApplicationContext(), "rur", accounts.get(position).getRur());
                    PreferenceHelper.setString(getApplicationContext(), "mid", accounts.get(position).getMid());
                    PreferenceHelper.setString(getApplicationContext(), "csrftoken", accounts.get(position).getCsrfToken());
                    PreferenceHelper.setString(getApplicationContext(), "shbid", accounts.get(position).getShbid());
                    PreferenceHelper.setString(getApplicationContext(), "shbts", accounts.get(position).getShbts());
                    PreferenceHelper.setString(getApplicationContext(), "ds_user_id", accounts.get(position).getDsUserId());
                    PreferenceHelper.setString(getApplicationContext(), "sessionid", accounts.get(position).getSessionId());
                    PreferenceHelper.setString(getApplicationContext(), "username", accounts.get(position).getUsername());
                    // Runs on the thread pool executor, so the task can run alongside other
                    // AsyncTasks instead of queuing on the default serial executor.
                    new UserInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, accounts.get(position).getUsername());
                } else {
                    // Writes the same eight keys as action 2 but does not start the network
                    // refresh.
                    PreferenceHelper.setString(getApplicationContext(), "rur", accounts.get(position).getRur());
                    PreferenceHelper.setString(getApplicationContext(), "mid", accounts.get(position).getMid());
                    PreferenceHelper.setString(getApplicationContext(), "csrftoken", accounts.get(position).getCsrfToken());
                    PreferenceHelper.setString(getApplicationContext(), "shbid", accounts.get(position).getShbid());
                    PreferenceHelper.setString(getApplicationContext(), "shbts", accounts.get(position).getShbts());
                    PreferenceHelper.setString(getApplicationContext(), "ds_user_id", accounts.get(position).getDsUserId());
                    PreferenceHelper.setString(getApplicationContext(), "sessionid", accounts.get(position).getSessionId());
                    PreferenceHelper.setString(getApplicationContext(), "username", accounts.get(position).getUsername());

                }
            }
        });
    }

    public void openLoginScreen() {
        // The activity is started through the application context, which is why
        // FLAG_ACTIVITY_NEW_TASK is required. REORDER_TO_FRONT brings an existing login activity
        // forward instead of stacking a new one.
        Intent loginIntent = new Intent(getApplicationContext(), LoginWithINSTA.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        loginIntent.putExtra("postu", "");
        loginIntent.putExtra("actfinish", true);
        getApplicationContext().startActivity(loginIntent);

    }

    private List<UserCredential> loadAccounts() {
        // Clears the shared list in place instead of assigning a new one, so the adapter and
        // callbacks keep referring to the same object. If the table is empty, the list stays
        // empty.
        accounts.clear();
        DatabaseManager db = new DatabaseManager(this);
        db.open();
        Cursor cursor = db.queryAllCredentials();
        // Each cursor row becomes one UserCredential, read by column name. getColumnIndex returns
        // -1 for an absent column, so every column named here must exist in the query result.
        while (cursor.moveToNext()) {
            UserCredential m = new UserCredential();
            m.setId(cursor.getInt(cursor.getColumnIndex("id")));
            m.setRur(cursor.getString(cursor.getColumnIndex("rur")));
            m.setMid(cursor.getString(cursor.getColumnIndex("mid")));
            m.setCsrfToken(cursor.getString(cursor.getColumnIndex("csrftoken")));
            m.setShbid(cursor.getString(cursor.getColumnIndex("shbid")));
            m.setShbts(cursor.getString(cursor.getColumnIndex("shbts")));
            m.setSessionId(cursor.getString(cursor.getColumnIndex("sessionid")));
            m.setProfilePic(cursor.getString(cursor.getColumnIndex("profilepic")));
            m.setBiography(cursor.getString(cursor.getColumnIndex("biography")));
            m.setUsername(cursor.getString(cursor.getColumnIndex("username")));
            m.setFullName(cursor.getString(cursor.getColumnIndex("fullname")));
            m.setDsUserId(cursor.getString(cursor.getColumnIndex("ds_user_id")));
            accounts.add(m);
        }
        cursor.close();
        db.close();
        // Returns the same field it filled. setupAccountList ignores the return value and reads
        // the field directly.
        return accounts;
    }


    /**
     * Refreshes the active account's profile from the network on a background thread, then
     * rebuilds the list on the UI thread so new names and pictures appear.
     */
    private class UserInfoTask extends AsyncTask<String, Void, List<String>> {

        protected List<String> doInBackground(String... username) {

            try {

                // Reads the session values that action 2 has just stored. ds_user_id goes into the
                // cookie and also forms the request path.
                String rur = PreferenceHelper.getString(getApplicationContext(), "rur", "");
                String mid = PreferenceHelper.getString(getApplicationContext(), "mid", "");
                String csrf = PreferenceHelper.getString(getApplicationContext(), "csrftoken", "");
                String shbid = PreferenceHelper.getString(getApplicationContext(), "shbid", "");
                String shbts = PreferenceHelper.getString(getApplicationContext(), "shbts", "");
                String ds_user_id = PreferenceHelper.getString(getApplicationContext(), "ds_user_id", "");
                // Builds one Cookie header from seven semicolon-separated name=value pairs, for
                // example rur=A;mid=B;...;sessionid=G; with a trailing semicolon. The username is
                // not sent.
                String cookie = "rur=" + rur + ";mid=" + mid + ";csrftoken="
                        + csrf + ";shbid=" + shbid + ";shbts=" + shbts + ";ds_user_id=" + ds_user_id
                        + ";sessionid="
                        + PreferenceHelper.getString
                        (getApplicationContext(), "sessionid", "") + ";";
                String url = "https://i.instagram.com/api/v1/users/" + ds_user_id + "/info";
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Cookie", cookie)
                        .addHeader("X-IG-Capabilities", "3Q==")
                        .addHeader("User-Agent", "Instagram 9.6.0 Android (23/6.0.1; 640dpi; 1440x2560; samsung; SM-G935F; hero2lte; samsungexynos8890; en_NZ)")
                        .get()
                        .build();
                // execute() blocks, which is acceptable here because doInBackground runs off the
                // UI thread. Network failures surface as IOException and are only logged below.
                Response response = client.newCall(request).execute();

                if (response.body() != null) {
                    String res = response.body().string();
                    JSONObject jso = new JSONObject(res);
                    // Only a status of ok, compared case-insensitively, leads to a database write.
                    // Any other reply is dropped without notice.
                    if (jso.has("status") && jso.optString("status").equalsIgnoreCase("ok")) {
                        JSONObject userObject = jso.getJSONObject("user");
                        DatabaseManager db = new DatabaseManager(getApplicationContext());
                        db.open();

                        //CheckUserExists
                        if (db.countCredentials(ds_user_id) > 0) {
                            // Only an account already stored is updated, so this refresh never
                            // adds a credential. The username preference changes only when
                            // updateProfile reports success. A missing biography, username or
                            // full_name throws JSONException, which is caught and logged below.
                            if (db.updateProfile(ds_user_id,
                                    userObject.optJSONObject("hd_profile_pic_url_info").optString("url"),
                                    userObject.getString("biography"),
                                    userObject.getString("username"),
                                    userObject.getString("full_name"))) {
                                PreferenceHelper.setString(getApplicationContext(), "username", userObject.getString("username"));
                            }
                        }
                        db.close();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Always returns null. onPostExecute needs only the completion signal, not a result.
            return null;
        }

        protected void onPostExecute(List<String> users) {
            super.onPostExecute(users);
            // Reloads even when the request failed, so after a switch the list always reflects the
            // current database contents.
            setupAccountList();
        }


    }


}
