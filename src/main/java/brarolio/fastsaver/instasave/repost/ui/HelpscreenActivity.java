/*
 * Shows a swipeable help pager built from three drawables, with a row of dots marking the current
 * page and Next and Skip buttons. The activity registers itself as the page-change listener, so
 * onPageSelected keeps the dots and button labels in step with the page. The Next button advances
 * one page, or finishes the activity on the last page.
 */
package brarolio.fastsaver.instasave.repost.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import brarolio.fastsaver.instasave.repost.R;
import brarolio.fastsaver.instasave.repost.adapter.HelpPagerAdapter;

public class HelpscreenActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    HelpPagerAdapter pagerAdapter;

    private ViewPager pager;
    private TextView nextButton, skipButton;
    /**
     * Holds one dot per adapter page. setupDots sets dotCount and fills this array, and both are
     * read by the Next handler and by onPageSelected.
     */
    private ImageView dots[];
    private int dotCount;
    private LinearLayout dotContainer;
    private int pageImages[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        pager = (ViewPager) findViewById(R.id.pager);
        nextButton = (TextView) findViewById(R.id.btn_next);
        skipButton = (TextView) findViewById(R.id.btn_skip);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page, index dotCount - 1, Next closes the screen. For example, with
                // three pages, index 2 + 1 == 3 finishes.
                if (pager.getCurrentItem() + 1 == dotCount) {
                    finish();
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }

            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dotContainer = (LinearLayout) findViewById(R.id.count);
        // The caller must supply a "position" extra. The value "1" uses help_2 as the second image
        // and any other value uses help_22; the first and third images are the same either way.
        String intentValue = getIntent().getStringExtra("position");

        if (intentValue.equals("1")) {
            pageImages = new int[]{R.drawable.help_1, R.drawable.help_2,
                    R.drawable.help_3};
        } else {
            pageImages = new int[]{R.drawable.help_1, R.drawable.help_22,
                    R.drawable.help_3};
        }
        pagerAdapter = new HelpPagerAdapter(this, pageImages);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);
        pager.setOnPageChangeListener(this);
        // Must run after the adapter is set, because the dot array is sized from the adapter's
        // getCount().
        setupDots();

    }

    private void setupDots() {
        dotCount = pagerAdapter.getCount();
        dots = new ImageView[dotCount];

        for (int i = 0; i < dotCount; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(getResources().getDrawable(
                    R.drawable.help_nonactive_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(4, 0, 4, 0);

            dotContainer.addView(dots[i], params);

        }

        // Marks the first dot active to match setCurrentItem(0), because the listener was attached
        // after that call. This assumes at least one page.
        dots[0].setImageDrawable(getResources().getDrawable(
                R.drawable.help_active_dot));
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    // Called when a page becomes selected: highlights its dot and updates the buttons
    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < dotCount; i++) {
            dots[i].setImageDrawable(getResources().getDrawable(
                    R.drawable.help_nonactive_dot));
        }

        dots[position].setImageDrawable(getResources().getDrawable(
                R.drawable.help_active_dot));
        // Resets Skip and the Next label first, so leaving the last page restores them. Only the
        // last page then hides Skip and shows the done label.
        skipButton.setVisibility(View.VISIBLE);
        nextButton.setText(getResources().getString(R.string.next));
        if (position + 1 == dotCount) {
            skipButton.setVisibility(View.GONE);
            nextButton.setText(getResources().getString(R.string.done));

        }


    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity, just as Skip does.
        finish();
    }
   

}
