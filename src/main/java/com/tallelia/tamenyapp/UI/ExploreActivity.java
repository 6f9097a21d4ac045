/*
 * Two-tab explore screen: a ViewPager holds the posts list on its first page and the videos list
 * on its second, and a tab strip labelled from the same titles array switches between them. The
 * theme flag is applied before the layout is inflated, and the up arrow finishes the activity.
 */
package com.tallelia.tamenyapp.UI;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.Fragments.AllPostsFragment;
import com.tallelia.tamenyapp.UI.Fragments.AllVidsFragment;
import com.tallelia.tamenyapp.Utils.Const;
import com.astuetz.PagerSlidingTabStrip;

/**
 * Explore: all posts and all videos, one tab each; each list filters by topic and period from
 * its menu.
 */
public class ExploreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Const.Darktheme ? R.style.Holo : R.style.AppTheme);
        setContentView(R.layout.activity_explore);
        // The array length fixes the page count at two and gives each tab its label, so titles and
        // pages stay in step.
        final String[] titles = {getString(R.string.explore_posts), getString(R.string.explore_videos)};
        ViewPager pager = (ViewPager) findViewById(R.id.pager_explore);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gets the videos list; the pager only asks for
                // positions below getCount, so that is position 1.
                return position == 0 ? new AllPostsFragment() : new AllVidsFragment();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((PagerSlidingTabStrip) findViewById(R.id.tabs_explore)).setViewPager(pager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
