/*
 * Opens a single test. onCreate inflates activity_allq, takes the test id from the data URI of an
 * app link or else from the "id" extra, and commits a TestFragment that holds that id. It sets no
 * theme and no action bar of its own.
 */
package com.tallelia.tamenyapp.UI.EActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.Fragments.TestFragment;

import timber.log.Timber;

public class TestActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_allq);

        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        TestFragment frag1 = new TestFragment();

        // The test id comes from the app link's last path segment, or else from the "id" extra.
        Intent appLinkIntent = getIntent();
        appLinkIntent.getAction();
        Uri appLinkData = appLinkIntent.getData();
        String id;
        // A link that opens the activity carries a data URI, which takes priority over any "id"
        // extra.
        if (appLinkData != null) {
            // A URI whose path ends in /abc gives "abc"; a URI with an empty path gives null.
            id = appLinkData.getLastPathSegment();
            Timber.d("id is ", id);
        } else {
            id = appLinkIntent.getStringExtra("id");
            Timber.d("here is your id: ", id);
        }

        // The id is set on the instance before commit, so it is already in place when the
        // fragment's lifecycle runs.
        frag1.setTestID(id);
        mFragmentTransaction.replace(R.id.activity_allq, frag1).commit();
    }
    /**
     * Only passes Back to the default handling, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


}
