/*
 * Hosts the image/video toggle bar and swaps an ImageFragment or VideoFragment into its frame. It
 * reads and writes the static MainActivity.defaultTab, so the last choice is shown again the next
 * time the view is built. It also takes over the Back key: on release it puts a HomeFragment into
 * the loadframe container and selects the home item of the activity's bottom navigation bar. Both
 * swaps go through the fragment manager this fragment belongs to, not a child manager.
 */
package brarolio.fastsaver.instasave.repost.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import brarolio.fastsaver.instasave.repost.R;
import brarolio.fastsaver.instasave.repost.ui.MainActivity;

@SuppressLint("ValidFragment")
public class TabFragment extends Fragment {

    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it null.
     */
    Activity activity;
    ToggleButton imageToggle, videoToggle;
    Toolbar toolbar;
    BottomNavigationView bottomNavigation;

    @SuppressLint("ValidFragment")
    public TabFragment(Activity a){
        activity = a;
    }

    // The system makes the fragment anew through this one when it restores the activity.
    public TabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_upload, container, false);

        // The bottom bar lives in the activity's layout, not this fragment's, so it is looked up
        // through the Activity.
        bottomNavigation = (BottomNavigationView) getActivity().findViewById(R.id.bottomview);

        imageToggle = (ToggleButton) v.findViewById(R.id.image);
        videoToggle = (ToggleButton) v.findViewById(R.id.video);

        toolbar = (Toolbar) v.findViewById(R.id.toolbar);

        // defaultTab 1 shows images and 2 shows videos; any other value leaves the frame
        // untouched. The toggle matching the shown tab is set unchecked in the toolbar colour, and
        // the other is set checked in white.
        if (MainActivity.defaultTab == 1) {
            imageToggle.setChecked(false);
            imageToggle.setTextColor(getResources().getColor(R.color.toolbar));
            videoToggle.setChecked(true);
            videoToggle.setTextColor(getResources().getColor(R.color.white));
            Fragment fragment = new ImageFragment();
            showFragment(fragment);
        } else if (MainActivity.defaultTab == 2) {
            videoToggle.setChecked(false);
            videoToggle.setTextColor(getResources().getColor(R.color.toolbar));
            imageToggle.setChecked(true);
            imageToggle.setTextColor(getResources().getColor(R.color.white));
            Fragment fragment = new VideoFragment();
            showFragment(fragment);
        }   

        // A view's key listener only gets key events while the view has focus, so the root is made
        // focusable and given focus before the listener is set.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back goes home on key release. The press of Back itself is consumed by returning
                // true; other keys are left to the system.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    goHome();
                    return false;
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        imageToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before the swap, so a rebuilt view reopens on the image tab.
                MainActivity.defaultTab = 1;
                imageToggle.setChecked(false);
                imageToggle.setTextColor(getResources().getColor(R.color.toolbar));
                videoToggle.setChecked(true);
                videoToggle.setTextColor(getResources().getColor(R.color.white));
                // Each click builds a new ImageFragment, even when images are already showing.
                showFragment(new ImageFragment());
            }
        });
        
        videoToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the image toggle for the video tab, storing 2 so a rebuilt view reopens
                // on videos.
                MainActivity.defaultTab = 2;
                videoToggle.setChecked(false);
                videoToggle.setTextColor(getResources().getColor(R.color.toolbar));
                imageToggle.setChecked(true);
                imageToggle.setTextColor(getResources().getColor(R.color.white));
                showFragment(new VideoFragment());
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showFragment(Fragment fragment){
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replaces whatever sits in R.id.frame; commit schedules the change rather than running it
        // at once.
        transaction.replace(R.id.frame, fragment);
        transaction.commit();
    }

    /**
     * Always returns true; the key listener does not use the result.
     */
    public boolean goHome(){
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.loadframe, new HomeFragment())
                .commit();
        // Uses the bar looked up in onCreateView, so this must not run before the view has been
        // created.
        bottomNavigation.setSelectedItemId(R.id.home);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
