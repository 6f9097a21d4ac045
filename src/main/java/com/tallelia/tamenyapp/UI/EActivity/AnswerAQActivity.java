/*
 * Hosts one AnswerAQfragment for a single question. onCreate sets the dark or light theme from the
 * "Darktheme" flag in the "Tameny" preferences and checks the "Answer_on" remote-config switch. It
 * then inflates the layout and passes the question id and special flag from the launching Intent
 * to the fragment. The action-bar home arrow closes the screen.
 */
package com.tallelia.tamenyapp.UI.EActivity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.Fragments.AnswerAQfragment;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.Myfun;

public class AnswerAQActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Const.Darktheme is a shared static, so this read also refreshes it for other code.
        // setTheme has to run before setContentView for the theme to reach the inflated views.
        Const.Darktheme = this.getSharedPreferences("Tameny", Context.MODE_PRIVATE)
                .getBoolean("Darktheme", false);
        if (Const.Darktheme) {

            setTheme(R.style.Holo);
        } else {
            setTheme(R.style.AppTheme);
        }

        if (!App.mFirebaseRemoteConfig.getBoolean("Answer_on")) {
            Myfun.ToastIt(getString(R.string.unavilable_service),this);
            // finish() only marks the activity to close and does not return, so the layout and
            // fragment below are still set up when the service is off.
            finish();
        }
        setContentView(R.layout.activity_answer_aq);


        // The extra key is spelled "qestion"; any other key leaves id null, and null is what
        // setQID then receives.
        String id = getIntent().getStringExtra("qestion");
        boolean isSpecial = getIntent().getBooleanExtra("isSpecial",false);
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        AnswerAQfragment frag2 = new AnswerAQfragment();
        frag2.setQID(id,isSpecial);
        mFragmentTransaction.replace(R.id.activity_answer_aq, frag2).commit();
        ActionBar actionBar = getSupportActionBar();
        // This relies on the chosen theme having an action bar, since getSupportActionBar returns
        // null otherwise.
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
