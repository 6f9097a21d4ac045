/*
 * Full-screen host for the posts list: it picks the dark or light theme from the shared flag,
 * inflates a container, places a fresh AllPostsFragment in it, and closes itself when the action
 * bar's up arrow is pressed.
 */
package com.tallelia.tamenyapp.UI.EActivity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.Fragments.AllPostsFragment;
import com.tallelia.tamenyapp.Utils.Const;

/**
 * Hosts AllPostsFragment inside the activity_allq container.
 */
public class PostsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the layout is inflated with it.
        setTheme(Const.Darktheme ? R.style.Holo : R.style.AppTheme);
        setContentView(R.layout.activity_allq);
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_allq, new AllPostsFragment()).commit();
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
