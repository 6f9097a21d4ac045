/*
 * Extends the videos screen to start one video at once. It shows the video box, then hands
 * videoFragment a YouTube id taken from the launching link, from the ytid extra, or from a
 * database record.
 */
package com.tallelia.tamenyapp.UI;

import android.os.Bundle;
import android.view.View;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.Utils.models.VideoModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * The videos screen playing the video of a shared link's last path segment or extra "ytid"
 * (YouTube id), or else of the record CHTS/VIDS/<extra "id">.
 */
public class VideoActivity extends VideosActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.video_box).setVisibility(View.VISIBLE);
        // A link wins over the extra: for a link ending in /abc123 the id is "abc123", and any
        // ytid extra is ignored.
        String ytid = getIntent().getData() != null ? getIntent().getData().getLastPathSegment() : getIntent().getStringExtra("ytid");
        String id = getIntent().getStringExtra("id");
        if (ytid != null) {
            videoFragment.setVideoId(ytid);
        } else if (id != null) {
            // The record is read once; if it does not exist, the model is null and no video is
            // set.
            App.mFirebaseDatabaseReference().child("CHTS").child("VIDS").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    VideoModel model = dataSnapshot.getValue(VideoModel.class);
                    if (model != null) {
                        videoFragment.setVideoId(model.getYTID());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }
}
