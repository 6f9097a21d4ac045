/*
 * Lets the user pick one of three account types, then opens FrstTimeProfileActivity with that
 * "type" and any "ref" this screen received. A listener on the user's this/doctor node closes the
 * screen as soon as that node exists, including on its first read when the node is already set.
 */
package com.tallelia.tamenyapp.UI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class UserTypeActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView VDr, VInst, VPsnt;
    String ref;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_type);

        // Passed on to the profile activity only when present.
        ref = getIntent().getStringExtra("ref");




        // Close this screen once the user's type has been set
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("doctor").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The listener fires on the initial read and on each change, so a user whose
                // doctor node already exists is sent straight away from this screen.
                if (dataSnapshot.exists()) {
                    try {
                        finish();
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Each of the three view ids maps to a fixed type string that is passed on as the
            // "type" extra.
            case R.id.psnt: {
                openFrstActivity("psnt");
            }
            break;
            case R.id.doc: {
                openFrstActivity("doc");
            }
            break;
            case R.id.inst: {
                openFrstActivity("inst");
            }
            break;
        }
    }

    private void openFrstActivity(String type) {
        // This screen is finished before the profile activity starts, so going back from that
        // activity does not return here.
        onBackPressed();
        finish();

        Intent firstTimeProfileActivity = new Intent(UserTypeActivity.this, FrstTimeProfileActivity.class);
        firstTimeProfileActivity.putExtra("type", type);
        if(ref != null) {
            firstTimeProfileActivity.putExtra("ref", ref);
        }
        startActivity(firstTimeProfileActivity);
    }
}
