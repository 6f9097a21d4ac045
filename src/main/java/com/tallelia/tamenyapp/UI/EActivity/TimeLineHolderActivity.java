/*
 * Shows one timeline section, chosen by the "dis" extra. Only "bookmarks" is handled: it places a
 * BookmarksFragment in activity_allq and turns on the up arrow. Any other value leaves the screen
 * empty. No theme is set here, and home finishes the activity.
 */
package com.tallelia.tamenyapp.UI.EActivity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.Fragments.BookmarksFragment;

public class TimeLineHolderActivity extends AppCompatActivity {
    private String distnation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_allq);
        // The extra is required, because equals is called on it directly and a missing one throws.
        distnation =getIntent().getStringExtra("dis");


       // The match is exact and case-sensitive, so only "bookmarks" shows content.
       if(distnation.equals("bookmarks")) {
            FragmentManager mFragmentManager = getSupportFragmentManager();
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            BookmarksFragment frag1 = new BookmarksFragment();
            mFragmentTransaction.replace(R.id.activity_allq, frag1).commit();
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item only shows, and so only arrives here, when the bookmarks branch turned on
        // the up arrow.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
