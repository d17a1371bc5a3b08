/*
 * Hosts a bottom navigation bar that swaps HomeFragment or TabFragment into loadframe. A third
 * item launches the Instagram app and then reselects the previous tab. lastSelectedId records the
 * tab after each selection, and onResume uses it to reselect the upload tab or fall back to home,
 * which reloads that fragment. Startup also writes "isEnabled" = true to default preferences,
 * enlarges each nav icon to 32dp and loads a bottom banner ad.
 */
package brarolio.fastsaver.instasave.repost.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import brarolio.fastsaver.instasave.repost.R;
import brarolio.fastsaver.instasave.repost.fragment.HomeFragment;
import brarolio.fastsaver.instasave.repost.fragment.TabFragment;

public class MainActivity extends AppCompatActivity {
    BottomNavigationView bottomNav;
    public static int defaultTab = 1;
    int lastSelectedId;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Menu menu;
    AdView bannerAd;

    /**
     * Checks the item itself because the listener returns false. Home and upload each build a new
     * fragment and replace the current one.
     */
    protected void handleNavigation(MenuItem item) {
        item.setChecked(true);
        Fragment fragment = null;
        switch (item.getItemId()) {
            case R.id.home:
                fragment = new HomeFragment();
                showFragment(fragment);
                break;
            case R.id.upload:
                fragment = new TabFragment(this);
                showFragment(fragment);
                break;
            case R.id.insta:
                // setSelectedItemId fires the listener again, so this nested call reloads the home
                // or upload fragment before Instagram is launched.
                if(lastSelectedId==R.id.upload)
                    bottomNav.setSelectedItemId(R.id.upload);
                else
                    bottomNav.setSelectedItemId(R.id.home);
                try {
                    // getLaunchIntentForPackage returns null when the app is not installed.
                    // Passing that null to startActivity throws, and the catch turns it into a
                    // toast.
                    startActivity(getPackageManager().getLaunchIntentForPackage("com.instagram.android"));
                } catch (NullPointerException | ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "Please install instagram application", Toast.LENGTH_SHORT).show();
                }
                break;
        }

        // Read after the switch, so for the Instagram item it already holds the tab reselected by
        // the nested call rather than the Instagram item.
        lastSelectedId=bottomNav.getSelectedItemId();
    }

    public void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace without addToBackStack keeps a single fragment in loadframe, so back leaves the
        // activity instead of stepping through tabs.
        transaction.replace(R.id.loadframe, fragment);
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        setContentView(R.layout.activity_main);
        bottomNav = findViewById(R.id.bottomview);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        prefsEditor.putBoolean("isEnabled", true);
        prefsEditor.commit();
        menu = bottomNav.getMenu();
        @SuppressLint("RestrictedApi") BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNav.getChildAt(0);
        // Each nav icon is resized to 32dp square in pixels for this screen. For example, at
        // density 2.0 it becomes 64 by 64 px.
        for (int i = 0; i < menuView.getChildCount(); i++) {
            final View iconView = menuView.getChildAt(i).findViewById(R.id.icon);
            final android.view.ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, displayMetrics);
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, displayMetrics);
            layoutParams.height = height;
            layoutParams.width = width;
            iconView.setLayoutParams(layoutParams);
        }
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                MainActivity.this.handleNavigation(item);
                // Returning false tells the view not to mark the item selected itself;
                // handleNavigation has already checked it.
                return false;
            }
        });

        adContainer = findViewById(R.id.ad_view);
        bannerAd = new AdView(this, getResources().getString(R.string.fb_banner_id_bottom), AdSize.BANNER_HEIGHT_50);
        adContainer.addView(bannerAd);
        bannerAd.loadAd();
    }




    RelativeLayout adContainer;
    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reselects a tab, which fires the listener and reloads that fragment. On the
        // first resume lastSelectedId is still 0, so home is chosen.
        if(lastSelectedId==R.id.upload)
            bottomNav.setSelectedItemId(R.id.upload);
        else
            bottomNav.setSelectedItemId(R.id.home);
    }

}
