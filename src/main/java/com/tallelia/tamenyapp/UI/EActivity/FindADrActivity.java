/*
 * Shows the doctor search screen. onCreate sets the dark or light theme from the "Darktheme"
 * preference, inflates activity_alldoc and commits a FindADoctorFragment into it, taking no data
 * from the Intent. The home arrow finishes the activity.
 */
package com.tallelia.tamenyapp.UI.EActivity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.Fragments.FindADoctorFragment;
import com.tallelia.tamenyapp.Utils.Const;

public class FindADrActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preference is read before setContentView because setTheme only affects views
        // inflated after it. The read also refreshes the shared Const.Darktheme.
        Const.Darktheme = this.getSharedPreferences("Tameny", Context.MODE_PRIVATE)
                .getBoolean("Darktheme", false);
        if (Const.Darktheme) {

            setTheme(R.style.Holo);
        } else {
            setTheme(R.style.AppTheme);
        }

        setContentView(R.layout.activity_alldoc);

        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        FindADoctorFragment frag1 = new FindADoctorFragment();
        // replace removes whatever fragment the container already holds, so a recreated activity
        // ends up with a fresh FindADoctorFragment.
        mFragmentTransaction.replace(R.id.activity_alldoc, frag1).commit();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
