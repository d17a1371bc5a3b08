/*
 * Activity that inflates activity_post_info and puts the baseurl string extra into tv_posturl.
 * Without that extra, getStringExtra returns null and the text view is left empty.
 */
package brarolio.fastsaver.instasave.repost.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import brarolio.fastsaver.instasave.repost.R;

/**
 * Shows the address of the post a saved file came from (the "baseurl" extra) as a link.
 */
public class PostInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_info);
        TextView postUrl = findViewById(R.id.tv_posturl);
        postUrl.setText(getIntent().getStringExtra("baseurl"));
    }
}
