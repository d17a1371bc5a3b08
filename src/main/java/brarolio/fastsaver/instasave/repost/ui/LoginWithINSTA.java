/*
 * Runs an in-app WebView login to Instagram. onCreate reads the post URL and the "actfinish" flag
 * and builds the progress client. onResume then either shows a full-screen dialog offering to log
 * in or, when finishAfterLogin is false, opens MainActivity and finishes. Choosing to log in
 * clears cookies, sets up the WebView and loads Instagram's home page with InstaLoginClient as the
 * page client, while ProgressChromeClient switches between the progress bar and the WebView. Every
 * dialog action, back press and destroy sets finishAfterLogin to false, which decides what the
 * next onResume does.
 */
package brarolio.fastsaver.instasave.repost.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import brarolio.fastsaver.instasave.repost.Application;
import brarolio.fastsaver.instasave.repost.CookieHelper;
import brarolio.fastsaver.instasave.repost.R;

public class LoginWithINSTA extends Activity {
    private WebView webView;
    private ProgressBar progressBar;
    String tag = LoginWithINSTA.class.getSimpleName();
    private CookieHelper sessionHelper;
    public String postUrl;
    private ProgressChromeClient chromeClient;
    /**
     * Set only by ProgressChromeClient's constructor, which onCreate calls, so it is filled in
     * before loadLoginPage passes it to InstaLoginClient.
     */
    LoginWithINSTA activity;
    /**
     * Boxed flag read from the "actfinish" extra, defaulting to true. It is assigned in onCreate
     * before onResume unboxes it.
     */
    Boolean finishAfterLogin;

    private void initProgressBar() {
        progressBar = findViewById(R.id.progressBar);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadLoginPage() {
        sessionHelper = new CookieHelper(getApplicationContext());
        // Cookies are cleared through CookieHelper before any page loads.
        sessionHelper.clearCookies(LoginWithINSTA.this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Third-party cookie acceptance and mixed-content mode exist only from API 21, so they are
        // guarded by the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // setSavePassword is called only below API 18.
        if (Build.VERSION.SDK_INT < 18) {
            webView.getSettings().setSavePassword(false);
        }

        webView.setWebViewClient(new InstaLoginClient(activity));
        webView.setWebChromeClient(chromeClient);
        webView.loadUrl("https://www.instagram.com/");
    }

    public void showLoginDialog() {
        final Dialog dialog = new Dialog(this, R.style.full_screen_dialog);
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_login, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        // The progress bar stays hidden while the dialog covers the screen.
        progressBar.setVisibility(View.GONE);
        // Cancelling the dialog (it is cancelable but ignores outside touches) clears the flag and
        // finishes the activity without opening MainActivity.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog.dismiss();
                finishAfterLogin = false;
                finish();

            }
        });
        view.findViewById(R.id.insta_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initProgressBar();
                loadLoginPage();
                // The flag is cleared once login starts, so a later onResume sends the user to
                // MainActivity instead of showing the dialog again.
                finishAfterLogin = false;
                dialog.dismiss();

            }
        });
        view.findViewById(R.id.insta_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAfterLogin = false;
                dialog.dismiss();
                // Cancel opens MainActivity explicitly before finishing.
                startActivity(new Intent(LoginWithINSTA.this, MainActivity.class));
                finish();

            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // The flag is cleared and finish() is called after super, even though the default back
        // action already ends the activity.
        super.onBackPressed();
        finishAfterLogin = false;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginwithinsta);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        Application.getInstance().initServices();
        postUrl = getIntent().getStringExtra("postu");
        finishAfterLogin = getIntent().getBooleanExtra("actfinish", true);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        chromeClient = new ProgressChromeClient(LoginWithINSTA.this);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        finishAfterLogin = false;
        webView.destroy();
    }

    private class ProgressChromeClient extends WebChromeClient {

        /**
         * Besides building the client, this constructor stores the activity in the outer
         * `activity` field, which loadLoginPage and onProgressChanged rely on.
         */
        private ProgressChromeClient(LoginWithINSTA activityNew) {
            activity = activityNew;
        }

        @SuppressLint("WrongConstant")
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // Below 100% the WebView is hidden behind the progress bar; at 100% the two swap.
            if (newProgress < 100) {
                activity.progressBar.setVisibility(View.VISIBLE);
                activity.webView.setVisibility(View.GONE);
            } else {
                activity.progressBar.setVisibility(View.GONE);
                activity.webView.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    protected void onResume() {
        // true shows the login dialog; false goes to MainActivity and finishes. Because the
        // dialog's buttons clear the flag, returning to this screen afterwards takes the second
        // branch.
        if (finishAfterLogin)
            showLoginDialog();
        if (!finishAfterLogin) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        super.onResume();
    }
}
