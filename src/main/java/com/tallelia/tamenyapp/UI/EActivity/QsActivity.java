/*
 * Shows one question list, chosen by the "dis" extra. "all" gives AllQAFragment, "mine"
 * MyQFragment, "pend" PsntQFragment, "unans" AllQFragment and "Special" AllSpecialQFragment, each
 * committed into activity_allq. The theme is taken from the stored "Darktheme" flag before the
 * layout is inflated. The home arrow on the action bar finishes the activity.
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
import com.tallelia.tamenyapp.UI.Fragments.AllQAFragment;
import com.tallelia.tamenyapp.UI.Fragments.AllQFragment;
import com.tallelia.tamenyapp.UI.Fragments.AllSpecialQFragment;
import com.tallelia.tamenyapp.UI.Fragments.MyQFragment;
import com.tallelia.tamenyapp.UI.Fragments.PsntQFragment;
import com.tallelia.tamenyapp.Utils.Const;

public class QsActivity extends AppCompatActivity {

    /**
     * Holds the raw "dis" extra; only onCreate reads it.
     */
    private String distnation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setTheme must come before setContentView below to apply to this screen's views. The read
        // also refreshes the shared Const.Darktheme.
        Const.Darktheme = this.getSharedPreferences("Tameny", Context.MODE_PRIVATE)
                .getBoolean("Darktheme", false);
        if (Const.Darktheme) {

            setTheme(R.style.Holo);
        } else {
            setTheme(R.style.AppTheme);
        }

        setContentView(R.layout.activity_allq);
        // Callers must supply "dis": equals is called on this value directly, so without it the
        // first comparison throws a NullPointerException.
        distnation =getIntent().getStringExtra("dis");


        // Matching is exact and case-sensitive, so "Special" must be capitalised and "special"
        // selects nothing.
        if(distnation.equals("all")) {
            FragmentManager mFragmentManager = getSupportFragmentManager();
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            AllQAFragment frag1 = new AllQAFragment();
            mFragmentTransaction.replace(R.id.activity_allq, frag1).commit();
            // Every branch repeats the same steps with a different fragment class, and the up
            // arrow is enabled only inside a branch that matched.
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        else if(distnation.equals("mine")) {
            FragmentManager mFragmentManager = getSupportFragmentManager();
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            MyQFragment frag1 = new MyQFragment();
            mFragmentTransaction.replace(R.id.activity_allq, frag1).commit();
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else if(distnation.equals("pend")) {
            FragmentManager mFragmentManager = getSupportFragmentManager();
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            PsntQFragment frag1 = new PsntQFragment();
            mFragmentTransaction.replace(R.id.activity_allq, frag1).commit();
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else if(distnation.equals("unans")) {
            FragmentManager mFragmentManager = getSupportFragmentManager();
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            AllQFragment frag1 = new AllQFragment();
            mFragmentTransaction.replace(R.id.activity_allq, frag1).commit();
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        else if(distnation.equals("Special")) {
            FragmentManager mFragmentManager = getSupportFragmentManager();
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            AllSpecialQFragment frag1 = new AllSpecialQFragment();
            mFragmentTransaction.replace(R.id.activity_allq, frag1).commit();
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home only arrives here when a matched branch turned on the up arrow.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
