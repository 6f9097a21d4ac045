/*
 * Shows a DrAnswersFragment for one user. onCreate sets the stored theme, reads the "scnduser"
 * extra into a field and passes it to the fragment before committing the fragment into
 * activity_dr_answers. The home arrow finishes the activity.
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
import com.tallelia.tamenyapp.UI.Fragments.DrAnswersFragment;
import com.tallelia.tamenyapp.Utils.Const;

public class DrAnswersActivity extends AppCompatActivity {
    private String scnduser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so inflated views pick it up. This read also
        // refreshes the shared Const.Darktheme.
        Const.Darktheme = this.getSharedPreferences("Tameny", Context.MODE_PRIVATE)
                .getBoolean("Darktheme", false);
        if(Const.Darktheme) {
            setTheme(R.style.Holo);
        }else{
            setTheme(R.style.AppTheme);
        }
        setContentView(R.layout.activity_dr_answers);

        // Without the extra, scnduser is null and the fragment receives null.
        scnduser =getIntent().getStringExtra("scnduser");
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        DrAnswersFragment frag1 = new DrAnswersFragment();
        frag1.setscnduser(scnduser);
        mFragmentTransaction.replace(R.id.activity_dr_answers, frag1).commit();
        ActionBar actionBar = getSupportActionBar();
        // Turns on the up arrow, whose android.R.id.home click onOptionsItemSelected turns into
        // finish().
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
