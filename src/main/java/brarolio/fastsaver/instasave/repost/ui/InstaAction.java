/*
 * Splits a cookie string from a logged-in web session on ';' and keeps seven named cookies. Each
 * value goes into a static field and a preference through PreferenceHelper, then all of them
 * together are stored in one credential row keyed by user id. The class holds no instance state;
 * saveSession is its only method, and the static fields carry values over between calls.
 */
package brarolio.fastsaver.instasave.repost.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import brarolio.fastsaver.instasave.repost.DatabaseManager;
import brarolio.fastsaver.instasave.repost.PreferenceHelper;

public class InstaAction extends Activity {
    /**
     * These statics keep their values between calls. A cookie missing from a later string
     * therefore keeps its earlier value, and that older value is still written to the credential
     * row.
     */
    static String rur;
    static String mid;
    static String csrftoken;
    static String shbid;
    static String shbts;
    static String dsUserId;
    static String sessionId;

    /**
     * Each piece is trimmed and matched by name prefix, so any cookie whose name begins with one
     * of the seven names is taken.
     */
    public static void saveSession(String sessionNew, LoginWithINSTA activityNew) {

        StringBuilder stringBuilder = new StringBuilder();

        String[] cookieSplit = sessionNew.split(";");
        for (String cookie : cookieSplit) {
            cookie = cookie.trim();
            if (cookie.startsWith("rur") || cookie.startsWith("mid") ||
                    cookie.startsWith("csrftoken") || cookie.startsWith("shbid") ||
                    cookie.startsWith("shbts") || cookie.startsWith("ds_user_id") ||
                    cookie.startsWith("sessionid")) {

                stringBuilder.append(cookie);
                stringBuilder.append("; ");

                if (cookie.startsWith("rur")) {
                    // A value is used only when splitting on '=' gives exactly two parts;
                    // otherwise a fixed default is stored. For example, "rur=ABC" yields "ABC",
                    // while "rur=" splits to just ["rur"] because Java drops trailing empty
                    // strings, so the default applies. A value that itself contains '=' also falls
                    // back to the default.
                    String rur_[] = cookie.split("=");
                    if (rur_.length == 2)
                        rur = rur_[1];
                    else
                        rur = "VLL";
                    PreferenceHelper.setString(activityNew, "rur", rur);
                }
                if (cookie.startsWith("mid")) {
                    String mid_[] = cookie.split("=");
                    if (mid_.length == 2)
                        mid = mid_[1];
                    else
                        mid = "YOUR_DEFAULT_MID";
                    PreferenceHelper.setString(activityNew, "mid", mid);
                }
                if (cookie.startsWith("csrftoken")) {
                    String li[] = cookie.split("=");
                    if (li.length == 2)
                        csrftoken = li[1];
                    else
                        csrftoken = "1.0";
                    PreferenceHelper.setString(activityNew, "csrftoken", csrftoken);
                }
                if (cookie.startsWith("shbid")) {

                    String shbid_[] = cookie.split("=");
                    if (shbid_.length == 2)
                        shbid = shbid_[1];
                    else
                        shbid = "1.0";
                    PreferenceHelper.setString(activityNew, "shbid", shbid);
                }

                if (cookie.startsWith("shbts")) {

                    String shbts_[] = cookie.split("=");
                    if (shbts_.length == 2)
                        shbts = shbts_[1];
                    else
                        shbts = "1.0";
                    PreferenceHelper.setString(activityNew, "shbts", shbts);
                }
                if (cookie.startsWith("ds_user_id")) {

                    String ds_user_id_[] = cookie.split("=");
                    if (ds_user_id_.length == 2)
                        dsUserId = ds_user_id_[1];
                    else
                        dsUserId = "1.0";
                    PreferenceHelper.setString(activityNew, "ds_user_id", dsUserId);
                }
                if (cookie.startsWith("sessionid")) {

                    String sessionid[] = cookie.split("=");
                    if (sessionid.length == 2)
                        sessionId = sessionid[1];
                    else
                        sessionId = "1.0";
                    PreferenceHelper.setString(activityNew, "sessionid", sessionId);
                }

            }
        }

        // Update-or-insert keyed on dsUserId: an existing row for that user is updated, otherwise
        // a new one is inserted. dsUserId is still null if no ds_user_id cookie has been seen in
        // any call.
        DatabaseManager db = new DatabaseManager(activityNew);
        db.open();
        if (db.countCredentials(dsUserId) > 0) {
            db.updateCredential(rur, mid, csrftoken, shbid, shbts, dsUserId, sessionId);
        } else {
            db.insertCredential(rur, mid, csrftoken, shbid, shbts, dsUserId, sessionId);
        }
        db.close();

        // Clears the "lastPath" preference after each save; commit writes it synchronously before
        // returning.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityNew);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("lastPath", "");
        prefsEditor.commit();
    }

}
