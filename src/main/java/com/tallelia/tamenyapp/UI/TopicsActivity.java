/*
 * Shows every specialty as a tile in a three-column grid and toggles the user's subscription when
 * a tile is clicked. Tiles pair the specialties string array with Const.iconsList by index, so the
 * icon list needs at least as many entries as the array. A click reads
 * USRS/DATAUSRS/<channel>/Topics/<id> once, deleting the node if present and writing true if
 * absent.
 */
package com.tallelia.tamenyapp.UI;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.Utils.Adapters.topicsSubscribeAdapter;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.models.mTopic;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class TopicsActivity extends AppCompatActivity {
    String[] specialtiesList;
    private topicsSubscribeAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLinearLayoutManager;

    private ArrayList<mTopic> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_allqaa);
        initView();

        specialtiesList=getResources().getStringArray(R.array.specialties);
        // The list is filled after the adapter is built but before it is attached to the view.
        adapter = new topicsSubscribeAdapter(this, list, false) {
            @Override
            public void OnItemClick(String id) {
                // Toggle the user's subscription to this topic
                App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("Topics").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Toggle: an existing entry is removed and a missing one is set to true,
                        // so a first click subscribes and a second unsubscribes.
                        if (dataSnapshot.exists()) {
                            dataSnapshot.getRef().removeValue();
                        } else {
                            dataSnapshot.getRef().setValue(true);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        };

        for (int i = 0;i<specialtiesList.length;i++){
            // Each topic's id is its index in the specialties array, the same index that
            // PostActivity uses to turn a post's topicId into a name.
            list.add(new mTopic(i,specialtiesList[i],Const.iconsList[i]));
        }

        setupadapter();

    }

    private void initView() {
        recyclerView = (RecyclerView) findViewById(R.id.contactsRecyclerView);
    }

    private void setupadapter() {
        // A three-column grid, held in a LinearLayoutManager field, which GridLayoutManager
        // extends.
        mLinearLayoutManager = new GridLayoutManager(this, 3);

        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setHasFixedSize(true);
        // The cache is sized to the whole list so every tile view is kept instead of being rebound
        // while scrolling.
        recyclerView.setItemViewCacheSize(specialtiesList.length);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // Taking the adapter away recycles every tile, cached ones too, so each stops listening.
        recyclerView.setAdapter(null);
        super.onDestroy();
    }
}
