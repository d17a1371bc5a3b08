/*
 * Shows a swipeable viewer over a list of saved media file paths passed in by intent, with a
 * three-dot page indicator and buttons to delete, share, show post info, or send the current item
 * to the Instagram app. onCreate reads the list and start index, gives the list to an
 * ImagePagerAdapter, and keeps the `position` field in step with the pager through a scroll
 * listener. Delete and info read that field, while share and the Instagram button read the pager's
 * current item. Back presses show a loaded interstitial ad first and come back through
 * onBackPressed once it closes or fails.
 */
package brarolio.fastsaver.instasave.repost.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;
import java.util.ArrayList;

import brarolio.fastsaver.instasave.repost.DatabaseManager;
import brarolio.fastsaver.instasave.repost.MediaUtils;
import brarolio.fastsaver.instasave.repost.R;
import brarolio.fastsaver.instasave.repost.adapter.ImagePagerAdapter;

public class ImageActivity extends AppCompatActivity {

    Toolbar toolbar;
    TextView titleView;
    /**
     * Static, so the adapter built from it and the delete handler work on the same list; each
     * onCreate replaces it with the intent's "srcimglist" extra, and removing an entry here
     * changes what the pager shows after the adapter is notified.
     */
    public static ArrayList<String> imageList;
    ViewPager viewPager;
    ImagePagerAdapter adapter;
    /**
     * Index of the page the user is on: seeded from the "pos1" extra, then overwritten while
     * scrolling and after each delete. The delete and info buttons act on this index.
     */
    int position;
    ImageView deleteButton;
    ImageView shareButton;
    ImageView infoButton;
    ImageView instaPostButton;
    LinearLayout dotsView;
    /**
     * Page count as last read from the adapter; together with position it decides which of the
     * three dots lights up.
     */
    int count;
    /**
     * Only the first min(count, 3) slots are filled, so with one or two pages the later slots stay
     * null.
     */
    ImageView[] dots;
    RelativeLayout adContainer;
    AdView bannerAd;
    InterstitialAd interstitialAd;

    /**
     * Opens its own DatabaseManager connection on each call, reads column 2 of the rows matching
     * the file name, and closes the cursor and the database before returning. It returns an empty
     * string when no row matches.
     */
    private String queryPostUrl(String fil) {
        String posturl = "";
        DatabaseManager db = new DatabaseManager(getApplicationContext());
        db.open();
        Cursor c = db.queryByFilename(fil);
        // When several rows match, each one overwrites posturl, so the last row the cursor visits
        // wins.
        while (c.moveToNext()) {
            posturl = c.getString(2);
        }
        c.close();
        db.close();
        return posturl;
    }

    @Override
    public void onBackPressed() {
        // The ad is shown only when it has loaded and is still valid; otherwise back navigation
        // goes straight to super.
        if (interstitialAd != null && interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated()) {
            interstitialAd.show();
            // The listener is attached after show(). Both dismissal and an ad error call
            // onBackPressed again, which checks the ad state once more before deciding.
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    ImageActivity.this.onBackPressed();
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    ImageActivity.this.onBackPressed();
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
            // Returning here skips super.onBackPressed, so the activity stays open behind the ad
            // until the listener calls back.
            return;
        }
        super.onBackPressed();
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.tv_title);
        viewPager = findViewById(R.id.viewImage);
        shareButton = findViewById(R.id.share);
        deleteButton = findViewById(R.id.delete);
        infoButton = findViewById(R.id.info);
        instaPostButton = findViewById(R.id.instaPost);
        dotsView = findViewById(R.id.dotsView);
        setSupportActionBar(toolbar);
        // The toolbar's own title is hidden because the title from the "title" extra is shown in
        // tv_title instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("title");
        titleView.setText(title);
        // getSerializableExtra returns null when the extra is absent, so imageList is then null
        // when it reaches the adapter.
        imageList = (ArrayList<String>) getIntent().getSerializableExtra("srcimglist");
        position = getIntent().getIntExtra("pos1", 0);
        adapter = new ImagePagerAdapter(this, imageList);
        viewPager.setAdapter(adapter);
        // The start page defaults to 0 when "pos1" is missing.
        viewPager.setCurrentItem(position);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled reports the leftmost visible page, so during a swipe this can
                // still hold the page being left until the scroll settles. onPageSelected is left
                // empty.
                ImageActivity.this.position = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
        count = adapter.getCount();
        // At most three dots: first page, any middle page, last page
        dots = new ImageView[3];
        // The loop runs count times, but only the first three iterations create and attach a dot.
        for (int i = 0; i < count; i++) {
            if (i <= 2) {
                dots[i] = new ImageView(ImageActivity.this);
                dots[i].setImageDrawable(ContextCompat.getDrawable(ImageActivity.this.getApplicationContext(), R.drawable.nonactive_dot));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(8, 0, 8, 0);
                dotsView.addView(dots[i], params);
            }
        }
        // Dot rule: first page lights dot 0, the last page lights dot 2, and every page in between
        // lights dot 1. Example with count 5: position 0 lights dot 0, positions 1 to 3 light dot
        // 1, and position 4 lights dot 2. With count 2, position 1 is caught by the count == 2
        // test and lights dot 1, because dot 2 was never created.
        if (position == 0) {
            dots[0].setImageDrawable(ContextCompat.getDrawable(ImageActivity.this.getApplicationContext(), R.drawable.active_dot));
        } else if (position > 0 && (count == 2 || position < count - 1)) {
            dots[1].setImageDrawable(ContextCompat.getDrawable(ImageActivity.this.getApplicationContext(), R.drawable.active_dot));
        } else if (position == count - 1)
            dots[2].setImageDrawable(ContextCompat.getDrawable(ImageActivity.this.getApplicationContext(), R.drawable.active_dot));
        // A second listener redraws the dots on each page selection. It resets every created dot
        // to inactive, then applies the same rule, and re-reads count because deletes can shrink
        // the adapter.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                count = adapter.getCount();
                // Bounding by the child count of dotsView touches only the dots that were created,
                // so the null slots left for short lists are never used.
                for (int i = 0; i < dotsView.getChildCount(); i++) {
                    if (i <= 2) {
                        dots[i].setImageDrawable(ContextCompat.getDrawable(ImageActivity.this.getApplicationContext(), R.drawable.nonactive_dot));
                    }
                }
                if (position == 0) {
                    dots[0].setImageDrawable(ContextCompat.getDrawable(ImageActivity.this.getApplicationContext(), R.drawable.active_dot));
                } else if (position > 0 && (count == 2 || position < count - 1)) {
                    dots[1].setImageDrawable(ContextCompat.getDrawable(ImageActivity.this.getApplicationContext(), R.drawable.active_dot));
                } else if (position == count - 1)
                    dots[2].setImageDrawable(ContextCompat.getDrawable(ImageActivity.this.getApplicationContext(), R.drawable.active_dot));
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertdialog = new AlertDialog.Builder(ImageActivity.this);
                alertdialog.setMessage("Are you sure delete this file?");
                alertdialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The file to delete is rebuilt from the entry's file name inside the
                        // app-named folder under external storage, not from the entry's full path.
                        // If no such file exists, nothing is removed and the dialog simply closes.
                        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name));
                        String tFileName = imageList.get(position).substring(imageList.get(position).lastIndexOf("/") + 1);
                        if (new File(folder + "/" + tFileName).exists()) {
                            // The entry removed is the one at the `position` field, and it is
                            // dropped from the list before the file is deleted from disk.
                            imageList.remove(position);
                            MediaUtils.deleteRecursive(new File(folder + "/" + tFileName));
                            // Once the list is empty the viewer leaves through onBackPressed, so a
                            // loaded interstitial may appear first.
                            if (imageList.size() < 1)
                                ImageActivity.this.onBackPressed();
                            else {
                                // After the adapter is notified, count and position are re-read
                                // from the adapter and pager, and the dots are redrawn with the
                                // same rule. For example, with 3 pages left and current item 2,
                                // position == count - 1 lights dot 2.
                                adapter.notifyDataSetChanged();
                                count = adapter.getCount();
                                position = viewPager.getCurrentItem();
                                for (int i1 = 0; i1 < dotsView.getChildCount(); i1++) {
                                    if (i1 <= 2) {
                                        dots[i1].setImageDrawable(ContextCompat.getDrawable(ImageActivity.this.getApplicationContext(), R.drawable.nonactive_dot));
                                    }
                                }
                                if (position == 0) {
                                    dots[0].setImageDrawable(ContextCompat.getDrawable(ImageActivity.this.getApplicationContext(), R.drawable.active_dot));
                                } else if (position > 0 && (count == 2 || position < count - 1)) {
                                    dots[1].setImageDrawable(ContextCompat.getDrawable(ImageActivity.this.getApplicationContext(), R.drawable.active_dot));
                                } else if (position == count - 1)
                                    dots[2].setImageDrawable(ContextCompat.getDrawable(ImageActivity.this.getApplicationContext(), R.drawable.active_dot));

                            }
                        }
                    }
                });

                alertdialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                alertdialog.show();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The file is shared as a FileProvider content URI under the app's authority, not
                // as a raw file path, so the receiving app can read it.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ImageActivity.this, "brarolio.fastsaver.instasave.repost.fileprovider",
                        new File(imageList.get(viewPager.getCurrentItem()))));
                intent.setType(imageList.get(viewPager.getCurrentItem()).contains("mp4") ? "video/*" : "image/*");
                startActivity(intent);
            }
        });
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the post URL stored for the current file's name as "baseurl". It is an
                // empty string when the database has no row for that name.
                startActivity(new Intent(getApplicationContext(), PostInfoActivity.class).putExtra("baseurl", queryPostUrl(new File(imageList.get(position)).getName())));

            }
        });
        instaPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing Instagram app, or any NullPointerException on the way, ends in a toast
                // instead of a crash.
                try {
                    boolean isImage = true;
                    if (imageList.get(viewPager.getCurrentItem()).contains("mp4")) {
                        isImage = false;
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    if (isImage) {
                        intent.setType("image/*");
                    } else {
                        intent.setType("video/*");
                    }
                    // Limiting the intent to the Instagram package skips the chooser and sends the
                    // media straight to that app.
                    intent.setPackage("com.instagram.android");
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ImageActivity.this, "brarolio.fastsaver.instasave.repost.fileprovider",
                            new File(imageList.get(viewPager.getCurrentItem()))));
                    startActivity(intent);
                } catch (NullPointerException | ActivityNotFoundException e1) {
                    Toast.makeText(getApplicationContext(), "Please install instagram application", Toast.LENGTH_SHORT).show();
                }

            }
        });

        adContainer = findViewById(R.id.ad_view);
        // The banner is loaded into ad_view. The interstitial is requested at the same time, so it
        // may already be ready when onBackPressed checks it.
        bannerAd = new AdView(this, getResources().getString(R.string.fb_banner_id_bottom), AdSize.BANNER_HEIGHT_50);
        adContainer.addView(bannerAd);
        bannerAd.loadAd();
        interstitialAd = new InterstitialAd(this, this.getResources().getString(R.string.fb_full_screen_ads_id));
        interstitialAd.loadAd();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so the interstitial logic applies to
        // it as well.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Refreshes the adapter and count whenever the screen returns, so changes made elsewhere
        // to the shared list show up. The dots are not redrawn here.
        adapter.notifyDataSetChanged();
        count = adapter.getCount();
        super.onResume();
    }
}
