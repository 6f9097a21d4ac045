package com.tallelia.tamenyapp.UI;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.tallelia.tamenyapp.R;

/**
 * Shows the image at the URL of extra "theurl" on the whole screen.
 */
public class ViewImgActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_img);
        Glide.with(this).load(getIntent().getStringExtra("theurl")).into((ImageView) findViewById(R.id.img_view));
    }
}
