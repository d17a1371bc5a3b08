/*
 * Controls navigation in the Instagram login WebView. Both shouldOverrideUrlLoading overloads pass
 * the URL to handleUrl, which does one of three things. The Play Store Instagram page opens in the
 * market app, and the Facebook OAuth dialog is replaced by the Instagram login page. Any other URL
 * is loaded here and its cookies checked; once CookieHelper finds a user id, the session is saved,
 * an init broadcast carrying the activity's postUrl is sent and the activity finishes.
 */
package brarolio.fastsaver.instasave.repost.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import brarolio.fastsaver.instasave.repost.CookieHelper;

public class InstaLoginClient extends WebViewClient {

    /**
     * Holds the last cookie string read in handleUrl; it is public and static, so it outlives this
     * client and its activity.
     */
    public static String cookieHeader;
    LoginWithINSTA loginActivity;

    public InstaLoginClient(LoginWithINSTA instaActivity) {
        this.loginActivity = instaActivity;
    }

    @SuppressLint("WrongConstant")
    private boolean handleUrl(WebView view, String url) {

        if (url.contains("play.google.com/store/apps/details?id=com.instagram.android")) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=com.instagram.android"));
            loginActivity.startActivity(intent);

        } else if (url.contains("https://m.facebook.com/v2.2/dialog/oauth?channel")) {
            // Redirect the Facebook OAuth dialog to the Instagram login page
            view.loadUrl("https://www.instagram.com/accounts/login/");
            return false;
        } else {
            // The client loads the URL itself and returns true, so the WebView does not load it a
            // second time; the cookies read next are whatever CookieManager holds for this URL
            // when the load is requested.
            view.loadUrl(url);
            cookieHeader = CookieManager.getInstance().getCookie(url);
            CookieHelper ch = new CookieHelper(loginActivity);

            if (ch.hasUserId(cookieHeader)) {
                InstaAction.saveSession(cookieHeader, loginActivity);
                view.stopLoading();
                loginActivity.sendBroadcast(new Intent("brarolio.fastsaver.instasave.repost.backgroundservice.action.init").putExtra("postUrl", loginActivity.postUrl));
                Toast.makeText(loginActivity, "Login Successfull", Toast.LENGTH_SHORT).show();
                loginActivity.finish();
            }
        }

        return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

        Log.e(loginActivity.tag, "onReceivedError");
    }

    @SuppressLint("NewApi")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        return handleUrl(view, url);
    }

    @Deprecated
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(view, url);
    }

}
