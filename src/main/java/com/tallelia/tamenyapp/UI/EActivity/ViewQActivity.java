/*
 * Shows question fragments in a swipeable pager, either for a list of question ids passed with the
 * intent or for one id. The single id comes from the last path segment of an opened link or from
 * the "qid" extra. onCreate reads the intent and fills questionArray before it attaches the inner
 * pager adapter. The adapter reads that array through the outer instance, so the array must be set
 * first. The action bar's Up button closes the activity.
 */
package com.tallelia.tamenyapp.UI.EActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.TamenyPrefs;
import com.tallelia.tamenyapp.UI.Fragments.ViewQFragment;
import com.tallelia.tamenyapp.Utils.Const;

import timber.log.Timber;

/**
 * Shows one question, or pages through a list of questions.
 */
public class ViewQActivity extends AppCompatActivity {
    int maincolor = 0;

    SharedPreferences myPrefs;
    TamenyPrefs tamenyPrefs;
    String id;
    /**
     * Ids shown by the pager, one page per entry; for a single question it holds only id.
     */
    String questionArray[];
    boolean isarray;
    int qposition;
     mPageradapter mpageradapter;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_q);



        Intent appLinkIntent = getIntent();

        String appLinkAction = appLinkIntent.getAction();
        Uri appLinkData = appLinkIntent.getData();
        // A link takes priority: when the intent carries a data URI, its last path segment is the
        // question id and any "qid" extra is ignored.
        if (appLinkData!= null){
            id = appLinkData.getLastPathSegment();
      }else{
            id = appLinkIntent.getStringExtra("qid");
        }
        Timber.d(" I am timber");
        Timber.d("Question id: %s", id);
        questionArray = appLinkIntent.getStringArrayExtra("qarray");
        isarray = appLinkIntent.getBooleanExtra("isarray", false);
        String searchText = appLinkIntent.getStringExtra("search");
        // Page the pager opens on in list mode; 0 when the extra is missing, and not read for a
        // single question.
        qposition = appLinkIntent.getIntExtra("qposition", 0);


        myPrefs = getSharedPreferences("Tameny", Context.MODE_PRIVATE);
        // Const.isAdoc is a static value that is re-read from the "Tameny" preferences each time
        // this activity is created; without a stored value it keeps the one set at start-up.
        Const.isAdoc =  myPrefs.getBoolean("isAdoc", Const.isAdoc);




        if (isarray)
        {
            // When isarray is set but no array came with the intent, no adapter is attached, so
            // the pager stays empty and the search label keeps its layout text.
            if (questionArray != null) {
                TextView searchtxt = (TextView)findViewById(R.id.search);
                searchtxt.setText(searchText);
                ViewPager pager = (ViewPager)findViewById(R.id.qpager);
                mpageradapter = new  mPageradapter(getSupportFragmentManager());
                pager.setAdapter(mpageradapter);
                pager.setCurrentItem(qposition);

                }

        }else
        {
            // A single id is wrapped in a one-entry array so the same pager adapter serves both
            // cases; there is no search text, so the label is hidden.
            questionArray = new String[1];
            questionArray[0] =id;
            TextView searchtxt = (TextView)findViewById(R.id.search);
            searchtxt.setVisibility(View.GONE);
            ViewPager pager = (ViewPager)findViewById(R.id.qpager);
            mpageradapter = new  mPageradapter(getSupportFragmentManager());
            pager.setAdapter(mpageradapter);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Enable the Up button
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }







    /**
     * Puts one ViewQFragment for id into the R.id.viewaq container, replacing whatever fragment
     * was there, instead of going through the pager.
     */
    private void openq()
    {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction =  fragmentManager.beginTransaction();
        ViewQFragment viewQFragment = new ViewQFragment();
        viewQFragment.setid(id);
        fragmentTransaction.replace(R.id.viewaq, viewQFragment).commit();

    }



    /**
     * Builds pages from the outer questionArray; FragmentPagerAdapter calls getItem only for
     * positions that have no fragment in the fragment manager yet, so a page is not rebuilt on
     * each swipe.
     */
    public class mPageradapter extends FragmentPagerAdapter {


        public mPageradapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            ViewQFragment f= new ViewQFragment();
            f.setid(questionArray[position]);

            return f;
        }



        @Override
        public int getCount() {

            // The array is read on every call, so an array of three ids gives pages 0 to 2.
            return questionArray.length;
        }

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up in the action bar just finishes this activity and returns to whatever screen
            // started it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }




    @Override
    public void onBackPressed() {
       super.onBackPressed();


    }




}
