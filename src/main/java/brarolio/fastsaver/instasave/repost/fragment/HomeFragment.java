/*
 * Drives the home screen of a post-saving app: Enter in the link field starts a background task
 * that fetches the Instagram page with Jsoup, pulls direct image or video URLs from its embedded
 * sharedData JSON, records each file in the database and hands the batch to MediaDownloader behind
 * one progress notification. A switch starts or stops the background service and stores its state
 * under "isEnabled". onResume restores the switch and registers a receiver that reacts to the
 * service's stop broadcast and to finished downloads by reloading the gallery strip. The strip
 * lists the app folder on external storage newest first, once storage permission is granted, and
 * tapping a thumbnail opens ImageActivity, after an interstitial ad when one is ready. The static
 * mediaPaths list is shared by the strip and the viewer.
 */
package brarolio.fastsaver.instasave.repost.fragment;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import brarolio.fastsaver.instasave.repost.DatabaseManager;
import brarolio.fastsaver.instasave.repost.PreferenceHelper;
import brarolio.fastsaver.instasave.repost.R;
import brarolio.fastsaver.instasave.repost.media.MediaItem;
import brarolio.fastsaver.instasave.repost.backend.AppBackgroundService;
import brarolio.fastsaver.instasave.repost.backend.MediaDownloader;
import brarolio.fastsaver.instasave.repost.ui.AddAccountActivity;
import brarolio.fastsaver.instasave.repost.ui.HelpscreenActivity;
import brarolio.fastsaver.instasave.repost.ui.ImageActivity;
import brarolio.fastsaver.instasave.repost.ui.LoginWithINSTA;
import brarolio.fastsaver.instasave.repost.ui.MainActivity;

import org.jsoup.nodes.Element;
import org.jsoup.Jsoup;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class HomeFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Set for each link inside startDownloads; after the loop it holds the last link's extension.
     */
    String currentExtension;
    /**
     * Also overwritten for each link, so the downloader and the ProgressListener only ever see the
     * last link's name.
     */
    String currentFileName;
    InterstitialAd interstitialAd;
    /**
     * Loop counter for loadMediaFiles, kept as a field; the click handlers capture their own copy
     * instead.
     */
    int rowIndex;
    ImageView artImage;
    ImageView addAccountButton;
    BottomNavigationView bottomNav;
    ImageView favoriteButton;
    LinearLayout rowContainer;
    ImageView helpButton;
    Switch serviceSwitch;
    ImageView shareButton;
    Toolbar toolbar;
    /**
     * Instantiated only so its class can be passed to the Intent and to isServiceRunning.
     */
    private AppBackgroundService service;
    LayoutInflater inflater;
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        // Registered in onResume and unregistered in onPause, so it only reacts while the fragment
        // is in the foreground.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals("NotificationReceiver")) {
                    // A "stop" extra puts the screen back into the switched-off look without going
                    // through onCheckedChanged.
                    if (intent.getStringExtra("action").equals("stop")) {
                        // The listener is detached first; otherwise setChecked(false) would call
                        // onCheckedChanged, which broadcasts another stop and writes "isEnabled"
                        // to the preferences.
                        HomeFragment.this.serviceSwitch.setOnCheckedChangeListener(null);
                        HomeFragment.this.serviceSwitch.setChecked(false);
                        HomeFragment.this.artImage.setEnabled(false);
                        HomeFragment.this.artImage.setImageResource(R.drawable.artboardone);
                        HomeFragment.this.urlInput.setVisibility(View.VISIBLE);
                        // Reattached only after the change, so later user taps are handled again.
                        HomeFragment.this.serviceSwitch.setOnCheckedChangeListener(HomeFragment.this);
                    }
                } else if (action.equals("android.intent.action.DOWNLOAD_COMPLETE")) {
                    // A system download-complete broadcast rescans the folder so the new file
                    // shows up in the strip.
                    HomeFragment.this.refreshMedia();
                }
            }
        }
    };
    /**
     * Filtered and sorted listing of the app folder, kept in the same order as mediaPaths.
     */
    File[] mediaFiles;
    EditText urlInput;
    TextView howToUseLabel;
    /**
     * Static and shared: loadMediaFiles clears and refills it, and openImageViewer passes it whole
     * to the viewer with a position. Index i here matches the i-th row in the strip.
     */
    public static List<String> mediaPaths = new ArrayList();
    TextView recentLabel;
    /**
     * Mirrors the switch state; written in onCheckedChanged.
     */
    boolean serviceEnabled;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * 0 means photo, 1 means video, decided from the extension in startDownloads; the success
     * toast reads it after the loop, so it reflects the last link.
     */
    int mediaType;

    /**
     * Takes one post URL: doInBackground fetches and parses it off the UI thread, then
     * onPostExecute starts the downloads on the UI thread. The notification fields are shared with
     * ProgressListener, which keeps updating the same notification.
     */
    private class DownloadTask extends AsyncTask<String, String, List<String>> {
        private int notificationID;
        private String sourceUrl;
        private NotificationCompat.Builder notificationBuilder;
        private NotificationManager notificationManager;

        class ProgressListener implements MediaDownloader.DownloadListener {
            /**
             * Failure only shows a toast; the notification keeps its last state.
             */
            @Override
            public void onFailure() {
                Toast.makeText(HomeFragment.this.getActivity().getApplicationContext(), "Invalid url or no working internet", Toast.LENGTH_SHORT).show();
            }

            /**
             * Turns the running notification into a finished one under the ID the downloader
             * passes back; setProgress(0, 0, false) removes the bar and auto-cancel dismisses it
             * on tap.
             */
            @Override
            public void onSuccess(int notificationID) {
                Toast.makeText(HomeFragment.this.getActivity().getApplicationContext(), (HomeFragment.this.mediaType == 0 ? "Photo" : "Video") + " is saved", Toast.LENGTH_SHORT).show();
                DownloadTask.this.notificationBuilder.setContentTitle("Download Completed");
                DownloadTask.this.notificationBuilder.setSmallIcon(R.drawable.notif_tick);
                DownloadTask.this.notificationBuilder.setContentText("click to view saved gallery");
                DownloadTask.this.notificationBuilder.setProgress(0, 0, false);
                DownloadTask.this.notificationBuilder.setAutoCancel(true);
                Notification notification = DownloadTask.this.notificationBuilder.build();
                DownloadTask.this.notificationManager.notify(notificationID, notification);
            }

            /**
             * progress is drawn as a percentage against a maximum of 100; fileLength and
             * kbSinceUpdate are not used here.
             */
            @Override
            public void onProgress(int notificationID, int progress, int fileLength, int kbSinceUpdate) {
                DownloadTask.this.notificationBuilder.setProgress(100, progress, false);
                DownloadTask.this.notificationManager.notify(notificationID, DownloadTask.this.notificationBuilder.build());
            }
        }

        /**
         * Turns a post page into direct media URLs. It reads the page's embedded sharedData JSON,
         * retries with the stored session cookies when that gives nothing, and falls back to Open
         * Graph meta tags. Any exception makes it return null, which startDownloads reports.
         */
        protected List<String> parseMediaUrls(String... params) {
            List<String> mediaList = new ArrayList<>();
            // Only the logged-in retry loop advances this index.
            int edgeIndex = 0;
            try {
                this.sourceUrl = params[0];
                // Plain anonymous fetch first. The Jsoup call does blocking network I/O, which is
                // allowed because this runs from doInBackground.
                org.jsoup.nodes.Document html = Jsoup.connect(params[0]).get();
                // Read up front for the Open Graph fallback further down.
                String contentType = html.select("meta[property=og:type]").attr("content");
                org.jsoup.select.Elements scripts = html.select("script[type=\"text/javascript\"]");
                if (scripts != null) {
                    for (Element script : scripts) {
                        // The JSON is inlined in a script tag, so the tag text is cut away to
                        // leave a bare object literal, for example the tag around
                        // {"entry_data":{...}} leaves {"entry_data":{...}}. If the prefix text
                        // differs even slightly, the tag stays, JSONObject throws and the method
                        // returns null.
                        if (script.toString().contains("window._sharedData =")) {
                            String rawJson = script.toString()
                                    .replace("<script type=\"text/javascript\">window._sharedData = ", "")
                                    .replace(";</script>", "");
                            JSONObject entryData = new JSONObject(rawJson).optJSONObject("entry_data");
                            // Only post pages carry a PostPage array; its first element holds the
                            // post.
                            if (entryData.optJSONArray("PostPage") != null) {
                                // Carousel posts list each slide as a node under
                                // edge_sidecar_to_children.edges; a single post has no sidecar and
                                // is read from shortcode_media itself.
                                JSONObject sidecar = ((JSONObject) entryData.optJSONArray("PostPage").get(0))
                                        .optJSONObject("graphql").optJSONObject("shortcode_media")
                                        .optJSONObject("edge_sidecar_to_children");
                                if (sidecar != null) {
                                    JSONArray edges = sidecar.optJSONArray("edges");
                                    if (edges != null) {
                                        for (int j = 0; j < edges.length(); j++) {
                                            JSONObject node = ((JSONObject) edges.get(j)).optJSONObject("node");
                                            list(mediaList, node);
                                        }
                                    }
                                } else {
                                    JSONObject media = ((JSONObject) entryData.optJSONArray("PostPage").get(0))
                                            .optJSONObject("graphql").optJSONObject("shortcode_media");
                                    if (media != null) {
                                        list(mediaList, media);
                                    }
                                }
                                // Returns at the first script that produced at least one URL.
                                if (mediaList.size() != 0) {
                                    return mediaList;
                                }
                            }
                        }
                    }
                    // Reached when no script gave a URL; a stored ds_user_id is taken as proof of
                    // a saved login.
                    if (mediaList.size() == 0) {
                        if (!PreferenceHelper.getString(HomeFragment.this.getActivity(), "ds_user_id", "").equals("")) {
                            // Retry the request with the stored session cookies
                            String cookies = "rur=" + PreferenceHelper.getString(HomeFragment.this.getActivity(), "rur", "") + ";mid="
                                    + PreferenceHelper.getString(HomeFragment.this.getActivity(), "mid", "") + ";csrftoken="
                                    + PreferenceHelper.getString(HomeFragment.this.getActivity(), "csrftoken", "") + ";shbid="
                                    + PreferenceHelper.getString(HomeFragment.this.getActivity(), "shbid", "") + ";shbts="
                                    + PreferenceHelper.getString(HomeFragment.this.getActivity(), "shbts", "")
                                    + ";ds_user_id=" + PreferenceHelper.getString(HomeFragment.this.getActivity(), "ds_user_id", "") + ";sessionid="
                                    + PreferenceHelper.getString(HomeFragment.this.getActivity(), "sessionid", "") + ";";
                            // The same string goes out both as a Cookie header and as a cookie
                            // named "cookie", with a 10 second timeout and a mobile browser user
                            // agent.
                            org.jsoup.nodes.Document loggedInHtml = Jsoup.connect(this.sourceUrl).header("cookie", cookies).cookie("cookie", cookies).timeout(10000)
                                    .userAgent("Mozilla/5.0 (Android 4.4; Mobile; rv:41.0) Gecko/41.0 Firefox/41.0").get();
                            String loggedInType = loggedInHtml.select("meta[property=og:type]").attr("content");
                            org.jsoup.select.Elements loggedInScripts = loggedInHtml.select("script[type=\"text/javascript\"]");
                            if (loggedInScripts != null) {
                                for (Element script : loggedInScripts) {
                                    if (script.toString().contains("window._sharedData =")) {
                                        String rawJson = script.toString()
                                                .replace("<script type=\"text/javascript\">window._sharedData = ", "")
                                                .replace(";</script>", "");
                                        JSONObject entryData = new JSONObject(rawJson).optJSONObject("entry_data");
                                        // Once the logged-in page has a PostPage, its list is
                                        // returned even when empty.
                                        if (entryData.optJSONArray("PostPage") != null) {
                                            JSONObject sidecar = ((JSONObject) entryData.optJSONArray("PostPage").get(0))
                                                    .optJSONObject("graphql").optJSONObject("shortcode_media")
                                                    .optJSONObject("edge_sidecar_to_children");
                                            if (sidecar != null) {
                                                JSONArray edges = sidecar.optJSONArray("edges");
                                                if (edges != null) {
                                                    for (; edgeIndex < edges.length(); edgeIndex++) {
                                                        JSONObject node = ((JSONObject) edges.get(edgeIndex))
                                                                .optJSONObject("node");
                                                        list(mediaList, node);
                                                    }
                                                }
                                            } else {
                                                JSONObject media = ((JSONObject) entryData.optJSONArray("PostPage")
                                                        .get(0)).optJSONObject("graphql")
                                                        .optJSONObject("shortcode_media");
                                                if (media != null) {
                                                    list(mediaList, media);
                                                }
                                            }
                                            return mediaList;
                                        }
                                        // Fall back to the Open Graph meta tags
                                        String selector;
                                        // Scripts without a PostPage fall through to the og:image
                                        // or og:video tag, picked by the page's og:type.
                                        if (loggedInType.contains("profile") || loggedInType.contains("photo")) {
                                            selector = "meta[property=og:image]";
                                            loggedInScripts = loggedInHtml.select(selector);
                                        } else if (loggedInType.contains("video")) {
                                            selector = "meta[property=og:video]";
                                            loggedInScripts = loggedInHtml.select(selector);
                                        }
                                        if (loggedInScripts != null) {
                                            mediaList.add(loggedInScripts.attr("content"));
                                            return mediaList;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Without a saved login, the login screen is opened with the post URL
                            // in "postu"; the empty list returned below makes startDownloads show
                            // "Invalid url".
                            Intent intent = new Intent(HomeFragment.this.getActivity(), LoginWithINSTA.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("postu", this.sourceUrl);
                            intent.putExtra("actfinish", true);
                            HomeFragment.this.getActivity().startActivity(intent);
                        }
                    }
                    // Ends the scripts branch whether or not anything was found.
                    return mediaList;
                }
                // Fall back to the Open Graph meta tags
                String selector;
                // Same Open Graph fallback as the logged-in branch, using the anonymous page's
                // og:type.
                if (contentType.contains("profile") || contentType.contains("photo")) {
                    selector = "meta[property=og:image]";
                    scripts = html.select(selector);
                } else if (contentType.contains("video")) {
                    selector = "meta[property=og:video]";
                    scripts = html.select(selector);
                }
                if (scripts != null) {
                    mediaList.add(scripts.attr("content"));
                    return mediaList;
                }
            } catch (Exception e) {
            }
            // Null tells startDownloads the fetch or parse failed, which it reports as a bad URL
            // or no connection.
            return null;
        }

        // Adds the video or image URL of a media node
        private void list(List<String> mediaList, JSONObject media) {
            // A missing or false is_video picks display_url; a missing key makes optString add an
            // empty string.
            mediaList.add(media.optString(media.optBoolean("is_video") ? "video_url" : "display_url"));
        }

        /**
         * Runs after the page fetch. Null and an empty list only show a toast. The links share one
         * notification, updated for the whole batch by the downloader.
         */
        protected void startDownloads(List<String> mediaLinks) {
            if (mediaLinks != null) {
                if (mediaLinks.size() < 1) {
                    Toast.makeText(HomeFragment.this.getActivity().getApplicationContext(), "Invalid url", Toast.LENGTH_SHORT).show();
                    return;
                }
                // One MediaItem per link that made it through the loop; the downloader gets them
                // all at once.
                ArrayList<MediaItem> downloads = new ArrayList<>();
                // Uses the clock as the ID, truncated to int. Each link's notification replaces the
                // one before, so the downloader's updates reach the one left.
                this.notificationID = (int) System.currentTimeMillis();
                for (String link : mediaLinks) {
                    try {
                        HomeFragment.this.currentFileName = HomeFragment.this.getFileNameFromUrl(new File(link).getName());
                        HomeFragment.this.currentExtension = HomeFragment.this.getFileExtension(HomeFragment.this.currentFileName);
                        // Records the file name with the post URL in the database before any
                        // download starts.
                        HomeFragment.this.downloadFile(HomeFragment.this.currentFileName, this.sourceUrl);
                    } catch (Exception e) {
                        HomeFragment.this.currentExtension = "jpg";
                    }
                    try {
                        // Substring checks on the extension: ".jpg", ".png", ".gif" or ".jpeg"
                        // count as a photo, anything else, such as ".mp4", as a video.
                        if (HomeFragment.this.currentExtension.contains("jpg") || HomeFragment.this.currentExtension.contains("png") || HomeFragment.this.currentExtension.contains("gif") || HomeFragment.this.currentExtension.contains("jpeg")) {
                            HomeFragment.this.mediaType = 0;
                        } else {
                            HomeFragment.this.mediaType = 1;
                        }
                        // Manager, tap intent and builder are rebuilt for every link, but all use
                        // the same ID, so one notification is shown.
                        this.notificationManager = (NotificationManager) HomeFragment.this.getActivity().getSystemService("notification");
                        Intent intentHomeScreen = new Intent(HomeFragment.this.getActivity().getApplicationContext(), MainActivity.class);
                        intentHomeScreen.setAction("brarolio.fastsaver.instasave.repost.backgroundservice.action.main");
                        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead
                        // of stacking a new one.
                        intentHomeScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent pendingIntent = PendingIntent.getActivity(HomeFragment.this.getActivity().getApplicationContext(), 0, intentHomeScreen, 0);
                        this.notificationBuilder = new NotificationCompat.Builder(HomeFragment.this.getActivity().getApplicationContext());
                        this.notificationBuilder.setContentTitle("FastSaver").setContentIntent(pendingIntent).setContentText("Downloading " + (HomeFragment.this.mediaType == 0 ? "Photo" : "Video")).setSmallIcon(R.drawable.download_icon);
                        // Indeterminate until the first onProgress call sets a real value.
                        this.notificationBuilder.setProgress(100, 0, true);
                        this.notificationManager.notify(this.notificationID, this.notificationBuilder.build());
                        downloads.add(new MediaItem(link, "", HomeFragment.this.currentFileName, HomeFragment.this.mediaType));
                    } catch (Exception e1) {
                        Toast.makeText(HomeFragment.this.getActivity().getApplicationContext(), "invalid url", Toast.LENGTH_SHORT).show();
                    }
                }
                // Gets the file name left by the last link in the loop.
                MediaDownloader mediaDownloader = new MediaDownloader(HomeFragment.this.getActivity().getApplicationContext(), HomeFragment.this.currentFileName, new ProgressListener(), this.notificationID);
                // The ID and listener passed above tie the downloader's callbacks to this
                // notification.
                mediaDownloader.downloadAll(downloads);
            } else {
                Toast.makeText(HomeFragment.this.getActivity().getApplicationContext(), "Invalid url or no working internet", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Runs on a worker thread; parseMediaUrls may still start the login activity from here
         * through getActivity().
         */
        @Override
        protected List<String> doInBackground(String... params) {
            return parseMediaUrls(params);
        }

        /**
         * Runs on the UI thread, which is why startDownloads can show toasts and post
         * notifications.
         */
        @Override
        protected void onPostExecute(List<String> downloadMediaLinks) {
            startDownloads(downloadMediaLinks);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Compares class names with every service the ActivityManager reports; Integer.MAX_VALUE asks
     * for no cap on the list. onCheckedChanged uses it to avoid sending a second start.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) getActivity().getSystemService("activity")).getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Despite the name nothing is downloaded here: it opens the database, inserts the file name
     * with its post URL and closes it again on each call.
     */
    private void downloadFile(String FileName, String postUrl) {
        DatabaseManager databaseManager = new DatabaseManager(getActivity());
        databaseManager.open();
        databaseManager.insertFile(FileName, postUrl);
        databaseManager.close();
    }

    /**
     * Request code 11 is what onRequestPermissionsResult matches; the answer arrives
     * asynchronously there.
     */
    private void requestStoragePermission() {
        requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 11);
    }

    /**
     * Binds the views, loads the gallery, reads the preferences and wires every listener.
     * rowContainer and inflater must be set before refreshMedia runs, since loadMediaFiles fills
     * the strip through them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        this.serviceSwitch = (Switch) view.findViewById(R.id.simpleSwitch);
        this.artImage = (ImageView) view.findViewById(R.id.artboardImage);
        this.addAccountButton = (ImageView) view.findViewById(R.id.add_newaccount);
        this.favoriteButton = (ImageView) view.findViewById(R.id.favorite);
        this.shareButton = (ImageView) view.findViewById(R.id.share);
        this.urlInput = (EditText) view.findViewById(R.id.edtInstaURL);
        this.toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        this.recentLabel = (TextView) view.findViewById(R.id.recentTVIEW);
        this.helpButton = (ImageView) view.findViewById(R.id.iv_help);
        this.howToUseLabel = (TextView) view.findViewById(R.id.howtouse);
        this.inflater = LayoutInflater.from(getContext());
        this.rowContainer = (LinearLayout) view.findViewById(R.id.inhorizontalscrollview);
        // The bottom navigation belongs to the host activity's layout, so it is looked up there
        // and not in this fragment's view.
        this.bottomNav = (BottomNavigationView) getActivity().findViewById(R.id.bottomview);
        refreshMedia();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        this.prefsEditor = this.prefs.edit();
        this.prefs.getBoolean("isEnabled", false);
        this.addAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    HomeFragment.this.startActivity(new Intent(HomeFragment.this.getActivity(), AddAccountActivity.class));
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        this.favoriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The market: scheme opens the store app; if nothing handles it, the web store
                    // page is opened instead.
                    HomeFragment.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + HomeFragment.this.getActivity().getPackageName())));
                } catch (ActivityNotFoundException e) {
                    HomeFragment.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + HomeFragment.this.getActivity().getPackageName())));
                }
            }
        });
        this.howToUseLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both help links open the same screen and differ only in the "position" extra,
                // "2" here and "1" below.
                HomeFragment.this.getActivity().startActivity(new Intent(HomeFragment.this.getActivity(), HelpscreenActivity.class).putExtra("position", "2"));
            }
        });
        this.helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HomeFragment.this.getActivity().startActivity(new Intent(HomeFragment.this.getActivity(), HelpscreenActivity.class).putExtra("position", "1"));
            }
        });
        this.urlInput.setOnKeyListener(new View.OnKeyListener() {
            // Acts only on the key-down of Enter and returns true to consume it; every other key
            // passes through.
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || i != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                String text = HomeFragment.this.urlInput.getText().toString().trim();
                // Only links under these three prefixes are fetched; anything else gets a toast.
                if (text.startsWith("https://www.instagram.com/") || text.startsWith("https://instagram.com/") || text.startsWith("https://ig.me/")) {
                    // The thread pool executor lets several pasted links load in parallel instead
                    // of queueing on the default serial executor.
                    new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{text});
                } else {
                    Toast.makeText(HomeFragment.this.getActivity(), "Invalid Image URL!!!", Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
        this.artImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // getLaunchIntentForPackage returns null when no such package is installed;
                    // the NullPointerException catch sits there for that case, alongside
                    // ActivityNotFoundException.
                    HomeFragment.this.startActivity(HomeFragment.this.getActivity().getPackageManager().getLaunchIntentForPackage("com.instagram.android"));
                } catch (NullPointerException | ActivityNotFoundException e) {
                    Toast.makeText(HomeFragment.this.getActivity(), "Please install instagram application", Toast.LENGTH_SHORT).show();
                }
            }
        });
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                // The share text is the string resource followed by the store link built from this
                // package name.
                String message = HomeFragment.this.getResources().getString(R.string.msg_share_text) + "- https://play.google.com/store/apps/details?id=" + HomeFragment.this.getActivity().getPackageName();
                shareIntent.putExtra("android.intent.extra.SUBJECT", HomeFragment.this.getResources().getString(R.string.app_name));
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                HomeFragment.this.startActivity(Intent.createChooser(shareIntent, "Share via"));
            }
        });
        this.recentLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Selects the matching bottom tab and swaps the content frame to TabFragment.
                HomeFragment.this.bottomNav.setSelectedItemId(R.id.upload);
                HomeFragment.this.showFragment(new TabFragment(HomeFragment.this.getActivity()));
            }
        });
        // Attached after all the views are set up, so the restore in onResume() can trigger it.
        this.serviceSwitch.setOnCheckedChangeListener(this);
        // Loaded once per view; the thumbnail click checks isAdLoaded and isAdInvalidated before
        // showing it.
        this.interstitialAd = new InterstitialAd(getActivity(), getResources().getString(R.string.fb_full_screen_ads_id));
        this.interstitialAd.loadAd();
        return view;
    }

    /**
     * Loads the gallery only when two results came back and the first, write access, was granted;
     * other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (11 == requestCode) {
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadMediaFiles();
            } else {
                Toast.makeText(getActivity(), "Permission denied.", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Clears mediaPaths and refills it from the folder named after the app_name string under the
     * external storage root. If that folder is missing, the list ends empty and the strip keeps
     * its current rows.
     */
    public void loadMediaFiles() {
        mediaPaths.clear();
        File AppFolderInSdCard = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getActivity().getString(R.string.app_name));
        if (AppFolderInSdCard.isDirectory()) {
            this.mediaFiles = AppFolderInSdCard.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    // Accepts a file when its full path contains one of these extensions in lower
                    // or upper case; "clip.mp4" passes, "anim.gif" does not.
                    if (file.getAbsolutePath().contains(".jpg") || file.getAbsolutePath().contains(".JPG") || file.getAbsolutePath().contains(".png") || file.getAbsolutePath().contains(".PNG") || file.getAbsolutePath().contains(".JPEG") || file.getAbsolutePath().contains(".jpeg") || file.getAbsolutePath().contains(".mp4") || file.getAbsolutePath().contains(".MP4")) {
                        return true;
                    }
                    return false;
                }
            });
            // Newest files first
            Arrays.sort(this.mediaFiles, new Comparator<File>() {
                // file2 before file1 gives descending modification time, so the newest file comes
                // first.
                @Override
                public int compare(File file1, File file2) {
                    return Long.valueOf(file2.lastModified()).compareTo(Long.valueOf(file1.lastModified()));
                }
            });
            // Clearing first keeps rows from piling up on every refresh.
            this.rowContainer.removeAllViews();
            this.rowIndex = 0;
            int k2 = -1;
            // Each pass adds one path to mediaPaths and one inflated row, so row i and
            // mediaPaths.get(i) refer to the same file.
            while (this.rowIndex < this.mediaFiles.length) {
                mediaPaths.add(this.mediaFiles[this.rowIndex].getAbsolutePath());
                View horizontalImageRow = this.inflater.inflate(R.layout.imagerow, this.rowContainer, false);
                ImageView imageRow = (ImageView) horizontalImageRow.findViewById(R.id.cImage);
                ImageView playButtonImageRow = (ImageView) horizontalImageRow.findViewById(R.id.playbtn_item);
                // Final copy of the counter; the field keeps changing after the click handler is
                // created.
                final int posi = this.rowIndex;
                horizontalImageRow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // With no ready ad the viewer opens at once; otherwise the ad is shown and
                        // the viewer opens when it is dismissed or fails.
                        if (HomeFragment.this.interstitialAd == null || !HomeFragment.this.interstitialAd.isAdLoaded() || HomeFragment.this.interstitialAd.isAdInvalidated()) {
                            HomeFragment.this.openImageViewer(posi);
                            return;
                        }
                        HomeFragment.this.interstitialAd.show();
                        HomeFragment.this.interstitialAd.setAdListener(new InterstitialAdListener() {
                            public void onAdLoaded(Ad ad) {
                            }

                            public void onError(Ad ad, AdError adError) {
                                HomeFragment.this.openImageViewer(posi);
                            }

                            public void onAdClicked(Ad ad) {
                            }

                            public void onLoggingImpression(Ad ad) {
                            }

                            public void onInterstitialDismissed(Ad ad) {
                                HomeFragment.this.openImageViewer(posi);
                            }

                            public void onInterstitialDisplayed(Ad ad) {
                            }
                        });
                    }
                });
                // Thumbnails are decoded as bitmaps capped at 512 by 512 pixels.
                Glide.with(this).load(mediaPaths.get(this.rowIndex)).asBitmap().override(512, 512).into(imageRow);
                // A lower-case "mp4" in the path shows the play overlay on top of the thumbnail.
                if (mediaPaths.get(this.rowIndex).contains("mp4")) {
                    playButtonImageRow.setVisibility(View.VISIBLE);
                }
                k2++;
                this.rowContainer.addView(horizontalImageRow);
                // The view ID follows the row position, starting at 0 for the newest file.
                horizontalImageRow.setId(k2);
                if (this.rowIndex == mediaPaths.size()) {
                    break;
                }
                this.rowIndex++;
            }
        }
    }

    /**
     * Loads only when both read and write storage are granted; otherwise it asks, and loading
     * continues in onRequestPermissionsResult.
     */
    public void checkPermissionsAndLoad() {
        if (ActivityCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            loadMediaFiles();
        } else {
            requestStoragePermission();
        }
    }

    /**
     * Returns the text between the last '/' and the first '?', for example "abc.jpg" from
     * "path/abc.jpg?x=1". It throws when there is no '?' or the '?' comes before the last '/';
     * startDownloads catches that.
     */
    public String getFileNameFromUrl(String postUrl) {
        return postUrl.substring(postUrl.lastIndexOf("/") + 1, postUrl.indexOf("?"));
    }

    /**
     * Replaces whatever sits in the activity's loadframe container, without adding to the back
     * stack.
     */
    public void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.loadframe, fragment);
        transaction.commit();
    }

    /**
     * Returns from the last '.' on, dot included: "abc.jpg" gives ".jpg". A name with no dot
     * throws.
     */
    public String getFileExtension(String postUrl) {
        return postUrl.substring(postUrl.lastIndexOf("."));
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED. Below API 23 storage permission is
     * granted at install, so the folder is read directly; from 23 on it goes through the runtime
     * check.
     */
    public void refreshMedia() {
        if (Environment.getExternalStorageState().equals("mounted")) {
            if (Build.VERSION.SDK_INT < 23) {
                loadMediaFiles();
            } else {
                try {
                    checkPermissionsAndLoad();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    try {
                        throw new Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)" + e1.getMessage());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Toast.makeText(getActivity(), "Error! No SDCARD Found!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The cast works because mediaPaths is created as an ArrayList; the viewer gets every path and
     * starts at the tapped position.
     */
    public void openImageViewer(int position) {
        Intent intent = new Intent(getContext(), ImageActivity.class);
        intent.putStringArrayListExtra("srcimglist", (ArrayList) mediaPaths);
        intent.putExtra("pos1", position);
        intent.putExtra("title", "My Download");
        startActivity(intent);
    }

    /**
     * Called both by user taps and by setChecked in onResume. On: swaps the artwork, hides the
     * link field and starts the service with the startbackground action unless it already runs,
     * dropping an IllegalStateException from startService. Off: restores the field and broadcasts
     * stopbackground. The state is saved with commit, which writes synchronously.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.serviceEnabled = isChecked;
        this.artImage.setEnabled(isChecked);
        if (isChecked) {
            this.artImage.setImageResource(R.drawable.artboardtwo);
            this.urlInput.setVisibility(View.INVISIBLE);
            this.service = new AppBackgroundService();
            Intent intent = new Intent(getActivity(), this.service.getClass());
            if (!isServiceRunning(this.service.getClass())) {
                intent.setAction("brarolio.fastsaver.instasave.repost.backgroundservice.action.startbackground");
                try {
                    getActivity().startService(intent);
                } catch (IllegalStateException e) {
                }
            }
        } else {
            this.artImage.setImageResource(R.drawable.artboardone);
            this.urlInput.setVisibility(View.VISIBLE);
            getActivity().sendBroadcast(new Intent("brarolio.fastsaver.instasave.repost.backgroundservice.action.stopbackground"));
        }
        this.prefsEditor.putBoolean("isEnabled", isChecked);
        this.prefsEditor.commit();
    }

    /**
     * setChecked only calls the listener when the value changes, so a stored true on a switch that
     * is currently off starts the service again through onCheckedChanged. The null checks cover a
     * resume before onCreateView has set the switch and prefs.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!(this.serviceSwitch == null || this.prefs == null)) {
            this.serviceSwitch.setChecked(this.prefs.getBoolean("isEnabled", false));
            this.artImage.setEnabled(this.prefs.getBoolean("isEnabled", false));
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NotificationReceiver");
        intentFilter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
        // The receiver is registered each time this runs and unregistered in onPause.
        getActivity().registerReceiver(notificationReceiver, intentFilter);
    }

    /**
     * Undoes the registration from onResume; the two calls must stay paired, since unregistering a
     * receiver that is not registered throws.
     */
    @Override
    public void onPause() {
        getActivity().unregisterReceiver(notificationReceiver);
        super.onPause();
    }
}
