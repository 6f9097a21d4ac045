/*
 * Runs the caller's side of an outgoing call. onCreate reads the callee, chat channel and call
 * type from the intent, and stamps the call with a yyyyMMddHHmmss time that keys a node under
 * CHTS/Chats/<channel>/videocall. It seeds that node's state fields, then reads the callee's
 * token, photo and name. Once the token arrives, makeCall starts getTokenFromServer, which fetches
 * a session id and token over HTTP and writes them into the call node, then follows the receiver's
 * answer to open CallHolderActivity or close with a note. A 70-second timer records a missed call
 * when both answer fields are still untouched; ending, going back and destroying each update or
 * release that shared state.
 */
package com.tallelia.tamenyapp.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.UI.EActivity.CallHolderActivity;
import com.tallelia.tamenyapp.UI.Fragments.ChatFragment;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.models.MsgModel;
import com.tallelia.tamenyapp.Utils.models.User;
import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.skyfishjy.library.RippleBackground;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CallingActivity extends Activity implements View.OnClickListener {

    /**
     * Filled by getTokenFromServer on its background thread; openVideoChat forwards it, together
     * with tokenid, to CallHolderActivity.
     */
    private String sessionid;
    private String tokenid;
    /**
     * The callee's token read from USRS/DATAUSRS/<callee>/this/token. makeCall only runs once it
     * is set, because it becomes a segment of the server URL.
     */
    private String scndusertoken;
    private String channel;
    private String usrtocall;
    private String mname;
    /**
     * Set once by setDateForVideo. Every call-state path, the server URL and the extras for
     * CallHolderActivity are built from it, so it must be set before any of them.
     */
    private String calldate;
    private String calltype;
    // The receiver's answer, followed until this screen is destroyed.
    private DatabaseReference recivercresRef;
    /**
     * Kept beside recivercresRef so onDestroy can detach exactly this listener.
     */
    private ValueEventListener recivercresListener;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling);
        Intent intent =getIntent();
        usrtocall = intent.getStringExtra("scnduser");
        channel = intent.getStringExtra("channel");
        calltype = intent.getStringExtra("calltype");
        Timber.e("usrtocall "+usrtocall);

        // Must come before init_FB_CallChild and before any callback that builds a path from
        // calldate.
        setDateForVideo();
        final RippleBackground rippleBackground =
                (RippleBackground) findViewById(R.id.content);

        //GET TOKEN OF scnd
        if (usrtocall != null){
            // One-time read. The call is only placed from this callback, so no server request is
            // made before the callee's token is known.
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(usrtocall).child("this").child("token")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A missing token means the callee can't be reached: a note is shown,
                            // the ripple stops and the screen closes 3 s later, and makeCall is
                            // never reached.
                            if (dataSnapshot.getValue() != null) {
                                scndusertoken = String.valueOf(dataSnapshot.getValue().toString());
                                makeCall();
                            }else {
                                Myfun.SnackbarIt(getString(R.string.notavilavle),CallingActivity.this);
                                rippleBackground.stopRippleAnimation();
                                Finishafter(3000);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        }else {
            // finish() only schedules the close, so the statements below still run in this case.
            finish();
        }

        mname = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
        // Seeds the call node before any server request, so the nostate values are already in
        // place when the receiver listener and the 70 s check read them.
        init_FB_CallChild();

        //SHOW animation
        rippleBackground.startRippleAnimation();
        final ImageView imageView = (ImageView) findViewById(R.id.calledimg);
        final TextView textView = (TextView) findViewById(R.id.calldrname);
        if (usrtocall != null){
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(usrtocall).child("this").child("photourl")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                // Loads whatever value the node holds into the image; a preview at
                                // a tenth of full size is shown first.
                                Glide.with(CallingActivity.this)
                                        .load(dataSnapshot.getValue())
                                        .thumbnail(0.1f)
                                        .into(imageView);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });


            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(usrtocall).child("this").child("displayname")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()){
                                textView.setText(" "+dataSnapshot.getValue());

                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        }

    }

    /**
     * Closes the screen after delay milliseconds; with 3000, the snackbar stays visible for three
     * seconds. Each call creates its own Timer, and run() executes on that timer's thread.
     */
    private void Finishafter(int delay) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        },delay);
    }



    private void init_FB_CallChild() {
        //INIT CALLER CALLING CALL STATE PATH Child of CHTS
        App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel)
                .child("videocall").child(calldate).child("callerres").setValue("nostate");
        //INIT SCND STATE PATH Child of CHTS
        App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel)
                .child("videocall").child(calldate).child("recivercres").setValue("nostate");

        //INIT INFO PATH Child of CHTS
        App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel)
                .child("videocall").child(calldate).child("caller").setValue(App.mChannel());
        App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel)
                .child("videocall").child(calldate).child("calltype").setValue(calltype);

    }

    /**
     * The key has one-second resolution: the local time formatted as four-digit year, then month,
     * day, hour, minute and second, each two digits, with no separators.
     */
    private void setDateForVideo() {

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        calldate = sdf.format(new Date());
    }

    /**
     * Marks the caller side as receiving, then passes every call parameter to CallHolderActivity
     * along with calling=true. finish() removes this screen, so going back from the call does not
     * return here.
     */
    private void openVideoChat() {

        App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel)
                .child("videocall").child(calldate).child("callerres").setValue("receiving");


        Intent videoChat = new Intent(this, CallHolderActivity.class);
        videoChat.putExtra("sessionid", sessionid);
        videoChat.putExtra( "tokenid", tokenid);
        videoChat.putExtra( "channel",channel );
        videoChat.putExtra( "scnd", usrtocall);
        videoChat.putExtra("calldate",calldate);
        videoChat.putExtra("calltype",calltype);
        videoChat.putExtra("calling",true);

        startActivity(videoChat);
        finish();
    }


    /**
     * Starts the server request and, separately, a 70 000 ms timer. The timer does not wait for
     * the request or for any answer.
     */
    private void makeCall(){


        //CALL HTTP SEND TOKEN
        CallingActivity.getTokenFromServer GETsession = new CallingActivity.getTokenFromServer();
        GETsession.execute();
        // give up the call after 70 seconds without an answer
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // At 70 s, recivercres is read first and callerres only after it. Both must still
                // hold nostate for the call to count as missed.
                App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel)
                        .child("videocall").child(calldate)
                        .child("recivercres").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue().toString().equals("nostate")){
                            App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel)
                                    .child("videocall").child(calldate)
                                    .child("callerres").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // Neither side has moved, so the call counts as missed. A "you
                                    // missed a call" text goes into the channel's chat. Each
                                    // user's contact entry for the other gets a chatdate prefixed
                                    // with "-". Finally, callerres becomes unancerd.
                                    if (dataSnapshot.getValue().toString().equals("nostate")){
                                        //add msg into chat for call
                                        MsgModel msgModel = new MsgModel(getString(R.string.you_missed_a_call)+" "+App.mUsername(),
                                                Myfun.getDate(),
                                                App.mChannel(),
                                                Const.MSG_TYPE_TXT);
                                        App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel)
                                                .child("chat").push().setValue(msgModel);

                                        //set date for user
                                        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(usrtocall)
                                                .child("contacts").addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                // Creates the caller's entry in the callee's
                                                // contacts when it is absent; otherwise only its
                                                // chatdate is overwritten. The leading "-" is stored
                                                // as part of the value.
                                                if (!dataSnapshot.hasChild(App.mChannel())){
                                                    User user = new User(App.mChannel());
                                                    user.setChatdate("-"+ Myfun.getDate());

                                                    App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(usrtocall)
                                                            .child("contacts").child(App.mChannel()).setValue(user);
                                                }else {
                                                    App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(usrtocall)
                                                            .child("contacts").child(App.mChannel()).child("chatdate").setValue("-"+ Myfun.getDate());
                                                }

                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });

                                        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel())
                                                .child("contacts").addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                // Same rule for the caller's own contacts; a new
                                                // entry is keyed by the callee's id and also stores
                                                // that id as its email.
                                                if (!dataSnapshot.hasChild(usrtocall)){
                                                    User user = new User(usrtocall);
                                                    user.setEmail(usrtocall);
                                                    user.setChatdate("-"+ Myfun.getDate());
                                                    App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel())
                                                            .child("contacts").child(usrtocall).setValue(user);
                                                }else {
                                                    App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel())
                                                            .child("contacts").child(usrtocall).child("chatdate").setValue("-"+ Myfun.getDate());
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });

                                        App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel)
                                                .child("videocall").child(calldate)
                                                .child("callerres").setValue("unancerd");

                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // Runs as soon as the reads are started, not when they finish, so the screen
                // closes at 70 s whatever the reads later find.
                finish();
            }
        },70000);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.callend:
                // Ending from the button stores cancelled in callerres, which any listener on the
                // same call node sees.
                App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel)
                        .child("videocall").child(calldate).child("callerres").setValue("cancelled");
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * doInBackground runs off the UI thread and fills sessionid and tokenid. onPostExecute runs
     * afterwards on the UI thread, even when the request failed, and only then starts following
     * the receiver's answer.
     */
    public class getTokenFromServer extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A screen closed meanwhile listens no more.
            if (isDestroyed()) return;

            //RECEIVER STATE
            recivercresRef = App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel)
                    .child("videocall").child(calldate).child("recivercres");
            // Persistent listener, checked on every change of recivercres. accepted opens the
            // video screen, and rejected or busy show a note and close after 3 s. Any other value,
            // such as the initial nostate, is ignored.
            recivercresListener = recivercresRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                        //IF RECIVER ANNSWERD RETURN
                        if (dataSnapshot.exists()) {
                            if (dataSnapshot.getValue().toString().equals("accepted")) {
                                openVideoChat();
                                finish();
                            } else if (dataSnapshot.getValue().toString().equals("rejected")) {
                                //Rejected Call SND
                                Myfun.SnackbarIt(getString(R.string.call_rejected), CallingActivity.this);
                                Finishafter(3000);
                            } else if (dataSnapshot.getValue().toString().equals("busy")) {
                                //BUSY CALL SND
                                Myfun.SnackbarIt(getString(R.string.call_busy), CallingActivity.this);
                                Finishafter(3000);
                            }
                        }
                    }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        }


        @Override
        protected Void doInBackground(String... strings) {
            try {
                // The path is the remote-config SERVER_URL + Const.SERVER_Call +
                // caller/channel/callee token/calldate. Example: caller a, channel a_@@_b, token t
                // and date d give a URL ending in a/a_@@_b/t/d.
                URL url = new URL(App.mFirebaseRemoteConfig.getString("SERVER_URL") +
                        Const.SERVER_Call +
                        App.mChannel()+"/"+
                        channel+"/"+
                        scndusertoken + "/" +
                        calldate );


                Timber.e("url " + url);
                HttpURLConnection myConnection =
                        (HttpURLConnection) url.openConnection();
                myConnection.setRequestMethod("GET");
                myConnection.setDoOutput(true);
                myConnection.connect();



                // The response body is read through url.openStream() line by line, and a newline
                // is added back after each line before parsing.
                BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));

                String strTemp ;
                StringBuilder sb = new StringBuilder();
                while(null != (strTemp = br.readLine())){
                    sb.append(strTemp + "\n");
                }
                br.close();

                String tmp = sb.toString();

                // Expects a JSON object with string fields sessionId and token. If either is
                // missing, JSONException is thrown and caught below, and nothing is written to the
                // call node.
                JSONObject mjson = new JSONObject(tmp);
                sessionid = mjson.getString("sessionId");
                tokenid = mjson.getString("token");

                Timber.e("session " + sessionid);
                // set value in firbase then the other will get the TOKEN

                //INIT INFO PATH Child of CHTS
                App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel)
                        .child("videocall").child(calldate).child("sessionid").setValue(sessionid);
                App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel)
                        .child("videocall").child(calldate).child("tokenid").setValue(tokenid);


            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving with back stores unancerd, the same value the 70 s timer writes for a missed
        // call.
        App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel)
                .child("videocall").child(calldate).child("callerres").setValue("unancerd");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // recivercresRef is only set in onPostExecute, so it stays null when the request never
        // finished. Removing the listener stops answer callbacks into a destroyed screen.
        if (recivercresRef != null) recivercresRef.removeEventListener(recivercresListener);
    }
}
