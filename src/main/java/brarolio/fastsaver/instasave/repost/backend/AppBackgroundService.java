/*
 * Started service that saves post media. onStartCommand posts a foreground notification with a
 * Stop action and begins listening to the clipboard. Copied text and the post link of an init
 * broadcast both go to save. save checks the link prefix, then on a worker thread calls
 * parseMediaUrls to read the page. For each media URL it records a database row and queues a
 * DownloadManager request into a folder named after the app. Stopping, by broadcast or start
 * intent, clears the isEnabled preference, tells the home screen and ends the service.
 */
package brarolio.fastsaver.instasave.repost.backend;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import brarolio.fastsaver.instasave.repost.DatabaseManager;
import brarolio.fastsaver.instasave.repost.PreferenceHelper;
import brarolio.fastsaver.instasave.repost.R;

/**
 * Auto save: a foreground service that watches the clipboard and saves the media of every copied
 * post link (and of the post link passed on after a login) through the system DownloadManager.
 * The "Stop" notification action and the home screen's switch both stop it with the stopbackground
 * broadcast.
 */
public class AppBackgroundService extends Service {
    public static final String ACTION_START = "brarolio.fastsaver.instasave.repost.backgroundservice.action.startbackground";
    public static final String ACTION_STOP = "brarolio.fastsaver.instasave.repost.backgroundservice.action.stopbackground";
    public static final String ACTION_INIT = "brarolio.fastsaver.instasave.repost.backgroundservice.action.init";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Text placed in a page script before its JSON. Parsing starts right after it.
     */
    private static final String SHARED_DATA = "window._sharedData =";

    private ClipboardManager clipboard;
    /**
     * True once the clipboard listener is added, so repeated start commands do not add it twice.
     */
    private boolean watching;

    /** Receives the stop action (switch or notification) and the post link sent after a login. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_STOP.equals(intent.getAction())) {
                stop();
            } else if (ACTION_INIT.equals(intent.getAction())) {
                // A missing extra gives null, and save rejects that.
                save(intent.getStringExtra("postUrl"));
            }
        }
    };

    /** Saves a copied text when it is a post link; anything else is ignored. */
    private final ClipboardManager.OnPrimaryClipChangedListener clipListener =
            new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    ClipData clip = clipboard.getPrimaryClip();
                    // Guards against an empty clip and against items with no text, such as a clip
                    // that holds only a URI.
                    if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
                        // Copied links often carry surrounding spaces or a newline, which would
                        // fail the prefix test.
                        save(clip.getItemAt(0).getText().toString().trim());
                    }
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once, because the listener and onDestroy must use the same manager.
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_STOP);
        filter.addAction(ACTION_INIT);
        // Registered in onCreate, so stop and init broadcasts reach the service for its whole
        // life, even before the first start command.
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action can also arrive through startService, and then nothing is posted or
        // registered.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stop();
            return START_NOT_STICKY;
        }
        // A null intent is a sticky restart, so it resumes watching as well.
        if (intent == null || ACTION_START.equals(intent.getAction())) {
            // The Stop button sends the same ACTION_STOP broadcast that the receiver above
            // handles.
            PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_STOP), 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Auto save is on: copy a post link")
                    .setSmallIcon(R.drawable.download_icon)
                    .addAction(0, "Stop", stopIntent);
            // Runs on every start, and reposting under the same id replaces the existing
            // notification.
            startForeground(NOTIFICATION_ID, builder.build());
            if (!watching) {
                clipboard.addPrimaryClipChangedListener(clipListener);
                watching = true;
            }
        }
        // Asks the system to recreate the service after it is killed, which arrives as the null
        // intent handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations, so no clipboard change or broadcast reaches a destroyed
        // service.
        clipboard.removePrimaryClipChangedListener(clipListener);
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /** Turns auto save off, tells the home screen to uncheck its switch, and ends the service. */
    private void stop() {
        // commit writes at once, so the flag is stored before the broadcast below tells the home
        // screen to uncheck its switch.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isEnabled", false).commit();
        sendBroadcast(new Intent("NotificationReceiver").putExtra("action", "stop"));
        // Removes the notification before stopSelf, which then leads to onDestroy.
        stopForeground(true);
        stopSelf();
    }

    /** Resolves the post's media off the main thread and queues each file for download. */
    private void save(final String postUrl) {
        if (postUrl == null || !(postUrl.startsWith("https://www.instagram.com/")
                || postUrl.startsWith("https://instagram.com/") || postUrl.startsWith("https://ig.me/"))) {
            return;
        }
        // The application context outlives the service if the worker thread is still running after
        // stopSelf.
        final Context context = getApplicationContext();
        // The network read cannot run on the main thread, where both the clipboard listener and
        // the receiver are called, so each link gets its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> urls = parseMediaUrls(context, postUrl);
                    File dir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
                    if (!dir.exists()) {
                        // mkdirs' result is not checked, so an unwritable folder shows up only as
                        // a failed download.
                        dir.mkdirs();
                    }
                    DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    DatabaseManager db = new DatabaseManager(context);
                    db.open();
                    for (String url : urls) {
                        // Media URLs are expected to carry a query string. An empty URL from
                        // addMedia has no '?', so it is skipped here.
                        int query = url.indexOf("?");
                        if (query < 0) {
                            continue;
                        }
                        String path = url.substring(0, query);
                        // For ".../t51/a.jpg?x=1", path ends at "a.jpg" and that becomes the file
                        // name; a path ending in '/' gives an empty name and is skipped.
                        String fileName = path.substring(path.lastIndexOf("/") + 1);
                        if (fileName.isEmpty()) {
                            continue;
                        }
                        // The row links the file name to the post link before the download is even
                        // queued, which lets the saved file be traced back to its post.
                        db.insertFile(fileName, postUrl);
                        // The request only queues the download; DownloadManager fetches the file
                        // in the background and writes it to the app folder.
                        downloads.enqueue(new DownloadManager.Request(Uri.parse(url))
                                .setDestinationUri(Uri.fromFile(new File(dir, fileName))));
                    }
                    db.close();
                } catch (Exception e) {
                    // Network, JSON or download failures just drop this link.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reads the page's sharedData JSON (one URL per carousel child, else one for the post), falling
     * back to the og:video or og:image meta tag when there is no post page in it.
     */
    private static List<String> parseMediaUrls(Context context, String postUrl) throws Exception {
        Connection connection = Jsoup.connect(postUrl).timeout(10000);
        // The cookie header is sent only when a ds_user_id is stored, with each value read from
        // preferences under its own cookie name.
        if (!PreferenceHelper.getString(context, "ds_user_id", "").equals("")) {
            String cookies = "rur=" + PreferenceHelper.getString(context, "rur", "")
                    + ";mid=" + PreferenceHelper.getString(context, "mid", "")
                    + ";csrftoken=" + PreferenceHelper.getString(context, "csrftoken", "")
                    + ";shbid=" + PreferenceHelper.getString(context, "shbid", "")
                    + ";shbts=" + PreferenceHelper.getString(context, "shbts", "")
                    + ";ds_user_id=" + PreferenceHelper.getString(context, "ds_user_id", "")
                    + ";sessionid=" + PreferenceHelper.getString(context, "sessionid", "") + ";";
            connection.header("cookie", cookies);
        }
        Document page = connection.get();
        List<String> urls = new ArrayList<>();
        // Only the first script that contains the marker is used. It returns, or breaks to the
        // meta fallback.
        for (Element script : page.select("script[type=text/javascript]")) {
            String data = script.data();
            int start = data.indexOf(SHARED_DATA);
            if (start < 0) {
                continue;
            }
            // For "window._sharedData = {…};" this leaves "{…};", and the step below drops the
            // final ';' so JSONObject can parse it.
            String json = data.substring(start + SHARED_DATA.length()).trim();
            if (json.endsWith(";")) {
                json = json.substring(0, json.length() - 1);
            }
            JSONObject entryData = new JSONObject(json).optJSONObject("entry_data");
            JSONArray postPage = entryData == null ? null : entryData.optJSONArray("PostPage");
            if (postPage == null) {
                // A page whose sharedData has no PostPage entry goes straight to the og meta tags.
                break;
            }
            // A missing graphql or shortcode_media throws here rather than falling back.
            JSONObject media = postPage.getJSONObject(0).getJSONObject("graphql").getJSONObject("shortcode_media");
            JSONObject sidecar = media.optJSONObject("edge_sidecar_to_children");
            JSONArray edges = sidecar == null ? null : sidecar.optJSONArray("edges");
            // A carousel with a photo and a video child yields two URLs in child order, as in the
            // two-file test.
            if (edges != null) {
                for (int i = 0; i < edges.length(); i++) {
                    addMedia(urls, edges.getJSONObject(i).optJSONObject("node"));
                }
            } else {
                addMedia(urls, media);
            }
            return urls;
        }
        // An og:type containing "video" picks og:video, and any other type picks og:image; either
        // way the list has at most one URL.
        Element type = page.selectFirst("meta[property=og:type]");
        boolean video = type != null && type.attr("content").contains("video");
        Element meta = page.selectFirst(video ? "meta[property=og:video]" : "meta[property=og:image]");
        if (meta != null) {
            urls.add(meta.attr("content"));
        }
        return urls;
    }

    /**
     * optString gives "" when the chosen key is absent, and save later skips that empty URL.
     */
    private static void addMedia(List<String> urls, JSONObject node) {
        if (node != null) {
            urls.add(node.optString(node.optBoolean("is_video") ? "video_url" : "display_url"));
        }
    }
}
