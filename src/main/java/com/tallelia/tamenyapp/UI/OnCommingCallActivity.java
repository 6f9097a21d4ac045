/*
 * Shows an incoming-call screen and reports the callee's answer through the call record at
 * CHTS/Chats/<channel>/videocall/<calldate>, which the intent extras identify. When
 * App.isCallForegroundMode() is set, it writes "busy" to recivercres and closes at once. Otherwise
 * it wakes the screen over the lock and rings. It shows the caller's name and photo and closes if
 * callerres turns to "unancerd" or "cancelled", or after 70 seconds. Accepting writes "accepted"
 * and opens CallHolderActivity, rejecting or pressing back writes "rejected", and onDestroy stops
 * the ringtone and detaches the three live listeners.
 */
package com.tallelia.tamenyapp.UI;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.EActivity.CallHolderActivity;
import com.tallelia.tamenyapp.Utils.Const;
import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Timer;
import java.util.TimerTask;

public class OnCommingCallActivity extends Activity implements View.OnClickListener {
    /**
     * Taken from the launching intent: channel and calldate locate the call record, caller is the
     * caller's user id under USRS/DATAUSRS, and sessionid and tokenid are only passed on to
     * CallHolderActivity.
     */
    private String caller, channel, calldate, callerpic, sessionid, tokenid;
    /**
     * Set by the one-time read of the record's calltype in onCreate and forwarded unchanged in
     * openVideoChat.
     */
    private String calltype;

    /**
     * Stays null in the busy branch and when the lookup fails before assignment, which is why
     * every stop is guarded.
     */
    private Ringtone ringtone;
    // The three live listeners on the caller and the call, removed at destroy.
    private DatabaseReference nameRef, photoRef, callerresRef;
    private ValueEventListener nameListener, photoListener, callerresListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        caller = getIntent().getStringExtra("caller");
        channel = getIntent().getStringExtra("channel");
        calldate = getIntent().getStringExtra("calldate");
        sessionid = getIntent().getStringExtra("sessionid");
        tokenid = getIntent().getStringExtra("tokenid");
        // When the flag is set, no layout or listener is created and the call is answered busy;
        // the ringing path runs only otherwise.
        if (!App.isCallForegroundMode()) {
            setContentView(R.layout.activity_on_comming_call);
            // Applied after setContentView so the call can appear over the lock screen.
            makeOverLock();

            final TextView callertxt = (TextView) findViewById(R.id.callername);
            // Both lookups stay registered until the screen is destroyed, so the name and picture
            // follow later changes to the caller's profile.
            nameRef = App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS")
                    .child(caller).child("this").child("displayname");
            nameListener = nameRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // String.valueOf turns a missing name into the text "null".
                            callertxt.setText(String.valueOf(dataSnapshot.getValue()));
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

            final ImageView callerimg = (ImageView) findViewById(R.id.callerimg);
            photoRef = App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS")
                    .child(caller).child("this").child("photourl");
            photoListener = photoRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // With no photo URL the layout's own image stays; thumbnail(.1f) shows
                            // a tenth-size preview while the full image loads.
                            if (dataSnapshot.getValue() != null) {
                                Glide.with(OnCommingCallActivity.this)
                                        .load(dataSnapshot.getValue()).thumbnail(.1f)
                                        .into(callerimg);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
            // Watches the caller's side of the same record, so the screen closes as soon as the
            // caller gives up.
            callerresRef = App.mFirebaseDatabaseReference().child("CHTS").child("Chats")
                    .child(channel).child("videocall")
                    .child(calldate).child("callerres");
            callerresListener = callerresRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Only these two strings close the screen; any other value, or none, keeps it
                    // ringing.
                    if (dataSnapshot.exists()) {
                        if (dataSnapshot.getValue().equals("unancerd")){
                            finish();
                        }else if (dataSnapshot.getValue().equals("cancelled")){
                            finish();
                        }
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            // The call's type, as the caller stored it, picks the in-call screen
            App.mFirebaseDatabaseReference().child("CHTS").child("Chats")
                    .child(channel).child("videocall")
                    .child(calldate).child("calltype").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    calltype = dataSnapshot.getValue(String.class);
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            // Close the incoming call screen if it isn't answered in time
            Timer timer = new Timer();
            // After 70000 ms (70 s) the task only calls finish and writes nothing to the call
            // record.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    finish();
                }
            }, 70000);
            try {
                // Uses the device's default ringtone; a failure in lookup or play is printed and
                // the screen stays up without sound.
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);


                ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                ringtone.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The caller learns through recivercres that this device is busy, and the screen
            // closes without showing anything.
            App.mFirebaseDatabaseReference().child("CHTS").child("Chats")
                    .child(channel).child("videocall")
                    .child(calldate).child("recivercres").setValue("busy");
            finish();
        }

    }

    private void makeOverLock() {
        // Turns the screen on, keeps it on while ringing, shows this window above the lock screen
        // and asks to dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.callaccepted:
                // openVideoChat starts CallHolderActivity and finishes this screen before
                // "accepted" is written; the write and the ringtone stop still run within this
                // click.
                openVideoChat();
                App.mFirebaseDatabaseReference().child("CHTS").child("Chats")
                        .child(channel).child("videocall")
                        .child(calldate).child("recivercres").setValue("accepted");
                // onDestroy also stops the ringtone, but stopping it here silences the ring at
                // once.
                if (ringtone != null) ringtone.stop();

                break;
            case R.id.callrejected:
                App.mFirebaseDatabaseReference().child("CHTS").child("Chats")
                        .child(channel)
                        .child("videocall").child(calldate).child("recivercres").setValue("rejected");
                if (ringtone != null) ringtone.stop();
                finish();

                break;
            default:
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // super closes the screen as the default back action, and the rejection is then written so
        // the caller is not left waiting.
        super.onBackPressed();

        App.mFirebaseDatabaseReference().child("CHTS").child("Chats")
                .child(channel).child("videocall").child(calldate).child("recivercres").setValue("rejected");
        if (ringtone != null) ringtone.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // However the screen closes (timeout, the caller's cancel), it rings no more.
        if (ringtone != null) ringtone.stop();
        // nameRef is set only on the ringing path, where all three references and listeners are
        // assigned together, so this one check covers all three.
        if (nameRef != null) {
            nameRef.removeEventListener(nameListener);
            photoRef.removeEventListener(photoListener);
            callerresRef.removeEventListener(callerresListener);
        }
    }

    /**
     * Hands the call details to CallHolderActivity, with the caller's id under the key "scnd", and
     * closes this screen so back does not return to the ringing view.
     */
    private void openVideoChat() {
        Intent openvideochat = new Intent(OnCommingCallActivity.this, CallHolderActivity.class);
        openvideochat.putExtra("sessionid", sessionid);
        openvideochat.putExtra("tokenid", tokenid);
        openvideochat.putExtra("channel", channel);
        openvideochat.putExtra("scnd", caller);
        openvideochat.putExtra("calldate", calldate);
        openvideochat.putExtra("calltype", calltype);
        startActivity(openvideochat);
        finish();

    }
}
