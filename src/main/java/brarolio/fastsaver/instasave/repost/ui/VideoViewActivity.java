/*
 * Shows saved videos in a swipeable pager with up to three position dots, plus buttons to delete,
 * share, repost to Instagram and view post info. onCreate reads the path list and start position
 * from the launching intent, builds the pager and dots, wires the buttons and starts loading an
 * interstitial ad that onBackPressed shows before leaving. currentPosition and pageCount are
 * shared state, kept in step with the pager by the page listener, the delete handler and onResume.
 * The dots are redrawn with the same three-way rule at startup, on page change and after a delete.
 */
package brarolio.fastsaver.instasave.repost.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;
import java.util.ArrayList;

import brarolio.fastsaver.instasave.repost.DatabaseManager;
import brarolio.fastsaver.instasave.repost.MediaUtils;
import brarolio.fastsaver.instasave.repost.R;
import brarolio.fastsaver.instasave.repost.adapter.VideoPagerAdapter;

public class VideoViewActivity extends AppCompatActivity {

    /**
     * Paths of the videos shown, taken from the "srcimglist" extra; it is static, and the delete
     * handler removes entries from it in place.
     */
    public static ArrayList<String> mediaPaths;
    ImageView[] dotViews;
    int currentPosition;
    Toolbar toolbar;
    VideoPagerAdapter adapter;
    ImageView shareButton, deleteButton, infoButton, instaButton;
    InterstitialAd interstitialAd;
    LinearLayout dotsLayout;
    ViewPager viewPager;
    int pageCount;

    /**
     * Looks up the post URL saved for a file name by reading column 2 of the matching rows. When
     * several rows match, the loop keeps the last row's value; when none match, the empty string
     * is returned. Both the cursor and the manager are closed before returning.
     */
    private String queryPostUrl(String filename) {
        String baseurl = "";
        DatabaseManager databaseManager = new DatabaseManager(getApplicationContext());
        databaseManager.open();
        Cursor result = databaseManager.queryByFilename(filename);
        while (result.moveToNext()) {
            baseurl = result.getString(2);
        }
        result.close();
        databaseManager.close();
        return baseurl;
    }


    @Override
    public void onBackPressed() {
        if (interstitialAd != null && interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated()) {
            interstitialAd.show();
            // The listener is attached after show(). On an ad error or dismissal it re-runs this
            // method, and back navigation happens only once the check above no longer passes.
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    VideoViewActivity.this.onBackPressed();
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

                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    VideoViewActivity.this.onBackPressed();
                }
            });
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_view);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (ViewPager) findViewById(R.id.viewVideo);
        shareButton = (ImageView) findViewById(R.id.sent);
        deleteButton = (ImageView) findViewById(R.id.delete);
        infoButton = (ImageView) findViewById(R.id.info);
        dotsLayout = (LinearLayout) findViewById(R.id.dotsView);
        instaButton = (ImageView) findViewById(R.id.instaPost);


        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mediaPaths = (ArrayList<String>) getIntent().getSerializableExtra("srcimglist");
        // With no extras at all, getExtras() returns null and this throws; a missing "pos1" key
        // gives 0, the first page.
        currentPosition = getIntent().getExtras().getInt("pos1");


        adapter = new VideoPagerAdapter(VideoViewActivity.this, mediaPaths);
        viewPager.setAdapter(adapter);

        viewPager.setCurrentItem(currentPosition);

        pageCount = adapter.getCount();

        // At most three indicator dots: first page, middle pages, last page
        dotViews = new ImageView[3];

        for (int i = 0; i < pageCount; i++) {

            // Only indexes 0 to 2 get a view, so one video creates only dot 0 and two videos only
            // dots 0 and 1. The rule below picks dot 2 only when there are three or more pages.
            if (i <= 2) {
                dotViews[i] = new ImageView(VideoViewActivity.this);
                dotViews[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.nonactive_dot));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(8, 0, 8, 0);
                dotsLayout.addView(dotViews[i], params);
            }
        }


        // Page 0 lights dot 0, the last page of three or more lights dot 2, and any other page
        // lights dot 1. With five videos: page 0 gives dot 0, pages 1 to 3 give dot 1, page 4
        // gives dot 2. With two videos, page 1 lights dot 1 because the pageCount == 2 test
        // catches it first.
        if (currentPosition == 0) {

            dotViews[0].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));

        } else if (currentPosition > 0 && (pageCount == 2 || currentPosition < (pageCount - 1))) {

            dotViews[1].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));

        } else if (currentPosition == (pageCount - 1)) {

            dotViews[2].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));

        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                currentPosition = i;
                pageCount = adapter.getCount();
                // Existing dots are reset first; looping over the laid-out children with j <= 2
                // stays inside the three-slot array.
                for (int j = 0; j < dotsLayout.getChildCount(); j++) {
                    if (j <= 2) {
                        dotViews[j].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.nonactive_dot));
                    }
                }

                if (i == 0) {

                    dotViews[0].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));

                } else if (i > 0 && (pageCount == 2 || i < (pageCount - 1))) {

                    dotViews[1].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));

                } else if (i == (pageCount - 1)) {

                    dotViews[2].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));

                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(VideoViewActivity.this);
                alertDialog.setMessage("Are you sure delete this video?");
                alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The file is found by taking the name from the list entry and looking in
                        // the app-name folder under external storage, not by the stored path. If
                        // no file exists there, nothing changes.
                        File mDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name));

                        // Keeps the text after the last slash, so "/a/b/clip.mp4" gives
                        // "clip.mp4"; with no slash, lastIndexOf returns -1 and the whole entry is
                        // used.
                        String filename = mediaPaths.get(currentPosition).substring(mediaPaths.get(currentPosition).lastIndexOf("/") + 1);

                        File whichFile = new File(mDirectory + "/" + filename);
                        if (whichFile.exists()) {
                            mediaPaths.remove(currentPosition);
                            MediaUtils.deleteRecursive(whichFile);

                            // With no videos left, the screen closes through onBackPressed, so a
                            // loaded ad may be shown first.
                            if (mediaPaths.size() < 1) {
                                onBackPressed();
                            } else {

                                adapter.notifyDataSetChanged();
                                pageCount = adapter.getCount();

                                // After the refresh, the position is taken from the pager rather
                                // than the old index, and the dots are redrawn with the startup
                                // rule.
                                currentPosition = viewPager.getCurrentItem();

                                for (int j = 0; j < dotsLayout.getChildCount(); j++) {
                                    if (j <= 2) {
                                        dotViews[j].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.nonactive_dot));
                                    }
                                }

                                if (currentPosition == 0) {

                                    dotViews[0].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));

                                } else if (currentPosition > 0 && (pageCount == 2 || currentPosition < (pageCount - 1))) {

                                    dotViews[1].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));

                                } else if (currentPosition == (pageCount - 1)) {

                                    dotViews[2].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));

                                }
                            }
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

            }
        });

        instaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("video/*");
                    share.setPackage("com.instagram.android");
                    // Reposting uses currentPosition, kept by the page listener, and the fixed
                    // FileProvider authority. A missing Instagram app (ActivityNotFoundException)
                    // or a null pointer ends in the same install hint.
                    Uri uri = FileProvider.getUriForFile(VideoViewActivity.this, "brarolio.fastsaver.instasave.repost.fileprovider", new File(mediaPaths.get(currentPosition)));
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(share);
                } catch (NullPointerException | ActivityNotFoundException nullPointerException) {
                    Toast.makeText(getApplicationContext(), "Please install instagram application", Toast.LENGTH_SHORT).show();
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent share = new Intent(Intent.ACTION_SEND);
                Uri uri = FileProvider.getUriForFile(VideoViewActivity.this, "brarolio.fastsaver.instasave.repost.fileprovider", new File(mediaPaths.get(viewPager.getCurrentItem())));
                share.setType("video/*");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, "Share image using"));
            }

        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                File file = new File(mediaPaths.get(viewPager.getCurrentItem()));
                String fileName = file.getName();
                // baseurl is the empty string when no row matches the file name, and it is passed
                // on as it is.
                String baseurl = queryPostUrl(fileName);
                startActivity(new Intent(getApplicationContext(), PostInfoActivity.class).putExtra("baseurl", baseurl));

            }
        });

        // onBackPressed checks for null and for a loaded ad, so a back press before loading
        // finishes leaves the screen at once.
        interstitialAd = new InterstitialAd(this, getResources().getString(R.string.fb_full_screen_ads_id));
        interstitialAd.loadAd();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed, so it gets the same ad handling as the back
        // key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Refreshes the pager and pageCount each time the activity returns to the foreground, for
        // example after PostInfoActivity closes; the dots are not redrawn here.
        adapter.notifyDataSetChanged();
        pageCount = adapter.getCount();
        super.onResume();
    }
}
