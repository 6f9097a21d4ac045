/*
 * Runs one side of an OpenTok voice call and keeps its shared state under the call's Firebase
 * node, keyed by channel and calldate. setToken must come before onCreate, since onCreate connects
 * the session with the stored session id and token and onCreateView builds the state path from
 * channel and calldate. Once connected, the fragment publishes audio only. When the remote stream
 * arrives it subscribes without video and, on the calling side, starts Pay4Call, which charges
 * each minute on a 60-second timer until the balance runs short. Either device ending the call
 * writes "ended" to the state node, which closes the call on the other device as well.
 */
package com.tallelia.tamenyapp.UI.Fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.skyfishjy.library.RippleBackground;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class VoiceCallFragment extends Fragment implements Session.SessionListener, PublisherKit.PublisherListener, SubscriberKit.SubscriberListener, SubscriberKit.VideoListener {
    static String className = VoiceCallFragment.class.getName();
    /**
     * Tag for every Log call here: the class name plus a trailing space.
     */
    public static final String LOGTAG = className + " ";


    RippleBackground rippleBackground;
    /**
     * Both dialogs are kept in fields so that their own button listeners can dismiss them.
     */
    AlertDialog twoMinAlertDialog;
    AlertDialog callFinishDialog;

    private Session session;
    private Publisher publisher;

    private Subscriber subscriber;
    /**
     * All of these are set only by setToken. The session id and token are read in onCreate, and
     * channel, calldate and scnduser build the Firebase paths.
     */
    private String sessionid, tokenid, calldate, scnduser, channel,calltype;
    /**
     * Unboxed in onStreamReceived, so setToken must give a non-null value. True starts the
     * per-minute billing on this device.
     */
    private Boolean calling;
    /**
     * Kept so that closeSession can cancel the billing task.
     */
    private AsyncTask<String, Void, Void> pay4Call;
    // the call's state listener, added with the view and removed with it
    private DatabaseReference stateRef;
    private ValueEventListener stateListener;
    /**
     * Separate request codes let onRequestPermissionsResult tell the camera answer from the
     * microphone answer.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 0;
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1;

    /**
     * Asks for permissions and connects the session at once. Because of this, setToken has to be
     * called before the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getpermision();
        initSession();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_videochat, container, false);

        rippleBackground = (RippleBackground) view.findViewById(R.id.content);
        ImageButton callclose = (ImageButton) view.findViewById(R.id.callclose);
        callclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeSession();
                getActivity().finish();
            }
        });

        // The message button and the chat overlay belong to the host activity's layout, not to
        // this fragment's view.
        ImageView msgonvideo = (ImageView) getActivity().findViewById(R.id.msgonvideo);
        msgonvideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout chat = (LinearLayout) getActivity().findViewById(R.id.chatovervideo);
                // INVISIBLE hides the chat but keeps its layout space, so the call view does not
                // shift when the chat is toggled.
                if (chat.getVisibility() == View.VISIBLE) {
                    chat.setVisibility(View.INVISIBLE);
                } else {
                    chat.setVisibility(View.VISIBLE);
                }
            }
        });


        // Both devices watch the same state node. closeSession on either side writes "ended" here,
        // and this listener then ends the call on the other device too.
        stateRef = App.mFirebaseDatabaseReference().child("CHTS")
                .child("Chats").child(channel).child("videocall")
                .child(calldate).child("state");
        stateListener = stateRef.addValueEventListener(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // exists() has already ruled out a null value, so equals is called on a real
                    // object. Any value other than "ended" is ignored.
                    if (dataSnapshot.getValue().equals("ended")) {
                        closeSession();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        return view;
    }

    /**
     * Removes the listener added in onCreateView, so a later "ended" write cannot call
     * closeSession on a fragment that no longer has a view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stateRef.removeEventListener(stateListener);
    }

    /**
     * Requests camera and microphone in two separate requests, each only if it is not yet granted.
     * The answers arrive later in onRequestPermissionsResult under codes 0 and 1.
     */
    private void getpermision() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);

        }
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);

        }

    }

    /**
     * A grant calls releaseCam or releaseMic, both of which have empty bodies. A denial or an
     * empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    releaseCam();
                }

                break;
            }
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    releaseMic();
                }

                break;
            }
        }
    }

    /**
     * Stores the call identity and role. scnd is the other user's id, used for the price lookup
     * and the history key.
     */
    public void setToken(String sessionid, String tokenid, String calldate, String channel, String calltype, String scnd, Boolean calling) {
        this.sessionid = sessionid;
        this.tokenid = tokenid;
        this.calldate = calldate;
        this.channel = channel;
        this.calltype = calltype;
        scnduser = scnd;
        this.calling = calling;
    }

    /**
     * Connecting is asynchronous: onConnected or onError of the SessionListener reports the
     * result, and publishing waits for onConnected.
     */
    private void initSession() {


        session = new Session(getActivity(), "YOUR_OPENTOK_API_KEY", sessionid);
        session.setSessionListener(this);
        session.connect(tokenid);

    }

    private void releaseCam() {
    }

    private void releaseMic() {
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        Log.i(LOGTAG, "call to onStreamCreated of the PublisherListener");
    }

    /**
     * When the local published stream goes away, the whole call is ended.
     */
    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        Log.i(LOGTAG, "call to onStreamDestroyed of the PublisherListener");

        closeSession();
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        Log.i(LOGTAG, "PublisherListener error: " + opentokError.getMessage());
    }

    /**
     * Runs after session.connect succeeds. It publishes, starts the ripple animation and stamps
     * startTime before any remote stream exists.
     */
    @Override
    public void onConnected(Session session) {
        try {
            Log.i(LOGTAG, "call to onConnected of the SessionListener");
            // Builds the publisher with an audio track and no video track, which makes this a
            // voice-only call.
            publisher = new Publisher(getActivity(), "", true, false);


            // Called after publisher is assigned, because dontsendVideo dereferences the
            // publisher.
            dontsendVideo();
            publisher.setPublisherListener(this);

            publisher.getRenderer().setStyle(
                    BaseVideoRenderer.STYLE_VIDEO_SCALE,
                    BaseVideoRenderer.STYLE_VIDEO_FILL
            );

            publisher.startPreview();
            rippleBackground.startRippleAnimation();
            session.publish(publisher);
            App.mFirebaseDatabaseReference().child("CHTS")
                    .child("Chats").child(channel).child("videocall")
                    .child(calldate).child("startTime").setValue(Myfun.getDate());
        } catch (Exception e) {
            // Any failure is only logged. The session stays connected, possibly with no publisher.
            Timber.e(e);
        }

    }


    @Override
    public void onDisconnected(Session session) {

    }


    /**
     * Fired once for each remote stream. Each one builds a new subscriber and, on the calling
     * side, starts another Pay4Call.
     */
    @Override
    public void onStreamReceived(Session session, Stream stream) {
        subscriber = new Subscriber(getActivity(), stream);
        subscriber.setVideoListener(this);
        subscriber.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
        // Video is turned off before subscribing, so only audio is received and the ripple
        // animation stands in for the picture.
        dontReceiveVideo();
        // If the remote side sends no video, this side stops sending video as well.
        if (!stream.hasVideo()) {

            dontsendVideo();


        }
        session.subscribe(subscriber);

        if (calling) {
            pay4Call = new Pay4Call().execute();
        }
    }

    /**
     * Frees the subscriber but keeps the call open. The call ends only through the subscriber or
     * publisher disconnect callbacks, or the state node.
     */
    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.i(LOGTAG, "call to onStreamDropped of the SessionListener");
        if (subscriber != null) {
            subscriber.destroy();
            subscriber = null;
        }
    }


    @Override
    public void onError(Session session, OpentokError opentokError) {
        Log.i(LOGTAG, "SessionListener error: " + opentokError.getMessage());
    }

    @Override
    public void onConnected(SubscriberKit subscriberKit) {

    }

    /**
     * Losing the subscriber's connection ends the whole call.
     */
    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {
        closeSession();
    }

    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {

    }

    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {

    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String s) {

    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String s) {

    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {

    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {

    }

    /**
     * Billing for the caller. doInBackground reads the per-minute price, and CheckPoints then
     * charges a minute and re-arms itself every 60 seconds for as long as the balance covers a
     * minute and the call is in the foreground.
     */
    public class Pay4Call extends AsyncTask<String, Void, Void> {
        /**
         * Per-minute cost. It is set by the price read in doInBackground before CheckPoints first
         * runs.
         */
        int price;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        /**
         * Runs first from the price callback and later on the Timer thread, which is why the
         * dialogs go through runOnUiThread.
         */
        private void CheckPoints() {
            if (App.points >= price) {
                // When the call is not in the foreground, nothing is charged and no new timer is
                // set, so the loop stops. closeSession clears this flag for that reason.
                if (App.isCallForegroundMode()) {
                    Calcmin();
                    // Shows the warning when the balance holds two to three minutes. For example,
                    // with price 5 and 12 points, 10 <= 12 <= 15, so the dialog appears.
                    if (App.points >= 2 * price && App.points <= price * 3) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                twoMinAlertDialog = new AlertDialog.Builder(getActivity()).create();
                                twoMinAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                                twoMinAlertDialog.setTitle(R.string.call_2min_alert);

                                twoMinAlertDialog.setMessage(getActivity().getString(R.string.two_min_left));

                                twoMinAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        twoMinAlertDialog.dismiss();
                                    }
                                });


                                twoMinAlertDialog.show();
                            }
                        });



                    }

                }
            } else {

                // Once the balance is below one minute, the call's history entry for this date and
                // partner gives the total charged, used for the summary.
                App.mFirebaseDatabaseReference()
                        .child("USRS")
                        .child("DATAUSRS")
                        .child(App.mChannel())
                        .child(Const.FB_CHILD_History)
                        .child("Call_" + calldate + "__" + scnduser)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // the minute's re-check can come after the call screen has gone
                                if (getActivity() == null) return;
                                if (dataSnapshot.exists()) {
                                    // The stored total may be negative, so abs is taken. Duration
                                    // is the whole minutes paid: with a total of 15 and price 5,
                                    // that is 3.
                                    final int priceTotal = Math.abs(dataSnapshot.getValue(int.class));
                                    final int duration = priceTotal / price;

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callFinishDialog = new AlertDialog.Builder(getActivity()).create();
                                            callFinishDialog.setIcon(android.R.drawable.ic_dialog_alert);
                                            callFinishDialog.setTitle(R.string.call_finish_alert);

                                            callFinishDialog.setMessage("call duration: " + duration + " min this call cost " + priceTotal + ": " + App.points + " " + getActivity().getString(R.string.le) + " are left ");

                                            callFinishDialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    closeSession();
                                                    callFinishDialog.dismiss();
                                                }
                                            });


                                            callFinishDialog.show();
                                        }
                                    });




                                    // All media is muted at once, but the session stays open until
                                    // the user confirms the dialog, which calls closeSession.
                                    dontReceiveAudio();
                                    dontsendAudio();
                                    dontReceiveVideo();
                                    dontsendVideo();
                                } else {
                                    // With no history entry there is nothing to summarise, so the
                                    // call simply ends.
                                    closeSession();
                                }

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });


            }
        }


        /**
         * Charges one minute through Myfun.callCost, then schedules the next CheckPoints 60000 ms
         * later. Each minute uses a new one-shot Timer.
         */
        private void Calcmin() {
            Myfun.callCost(price, scnduser, calldate);
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   CheckPoints();
                               }
                           }, 60000
            );
        }


        /**
         * Only registers a single-value listener and returns at once. The price arrives later in
         * the callback, so the task's completion says nothing about billing.
         */
        @Override
        protected Void doInBackground(String... strings) {

            App.mFirebaseDatabaseReference()
                    .child("USRS")
                    .child("DATAUSRS")
                    .child(scnduser)
                    .child("this")
                    .child(Const.FB_BCHILD_VoiceCallTimes + "_price").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {

                        // The other user's price is stored as a string and parsed here. A
                        // non-numeric value would throw NumberFormatException.
                        price = Integer.parseInt(dataSnapshot.getValue(String.class));

                        // The price is recorded on the call node before the first minute is
                        // charged.
                        App.mFirebaseDatabaseReference().child("CHTS")
                                .child("Chats")
                                .child(channel).child("videocall")
                                .child(calldate).child("CallCostPerMin")
                                .setValue(price);
                        CheckPoints();

                    } else {
                        // Falls back to the Remote Config value VoiceCall_min when the other user
                        // has no price set.
                        price = (int) App.mFirebaseRemoteConfig.getLong("VoiceCall_min");
                        App.mFirebaseDatabaseReference().child("CHTS")
                                .child("Chats")
                                .child(channel)
                                .child("videocall")
                                .child(calldate).child("CallCostPerMin")
                                .setValue(price);
                        CheckPoints();
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            return null;
        }

    }

    /**
     * Any of the teardown calls can throw, and the catch lets the Firebase writes and finish still
     * happen. It can run more than once: from the close button, stream callbacks, the state
     * listener and the billing callbacks.
     */
    public void closeSession() {
        try {
            // Either end may be missing (no stream yet, or it dropped); the rest still runs.
            if (publisher != null) publisher.destroy();
            if (subscriber != null) subscriber.destroy();
            session.disconnect();
            if (pay4Call != null) pay4Call.cancel(true);
        } catch (Exception ignored) {

        }

        // Writing "ended" is what signals the other device through its state listener.
        App.mFirebaseDatabaseReference().child("CHTS")
                .child("Chats")
                .child(channel).child("videocall")
                .child(calldate).child("state")
                .setValue("ended");

        App.mFirebaseDatabaseReference().child("CHTS")
                .child("Chats")
                .child(channel).child("videocall")
                .child(calldate).child("endTime")
                .setValue(Myfun.getDate());

        // Clearing the flag stops the billing loop at its next minute check.
        App.setIsCallForegroundMode(false);
        // closeSession also runs from timer, database and stream callbacks after the fragment left.
        if (getActivity() != null) getActivity().finish();
    }


    /**
     * Requires a publisher, so it only works after onConnected has built one.
     */
    public void dontsendAudio() {
        publisher.setPublishAudio(false);
    }

    public void dontsendVideo() {
        publisher.setPublishVideo(false);
    }

    public void dontReceiveAudio() {
        // The remote stream may have dropped already.
        if (subscriber != null) subscriber.setSubscribeToAudio(false);
    }

    /**
     * Besides turning off remote video, it restarts the ripple animation that fills the call
     * screen.
     */
    public void dontReceiveVideo() {
        if (subscriber != null) subscriber.setSubscribeToVideo(false);
        rippleBackground.startRippleAnimation();

    }

    /**
     * Switches the publisher to the next camera. It needs a publisher from onConnected.
     */
    public void ChangeCam() {
        publisher.cycleCamera();
    }

    /**
     * Marks the call as in the foreground, which CheckPoints requires before charging a minute.
     */
    @Override
    public void onResume() {
        App.setIsCallForegroundMode(true);
        super.onResume();
    }

    /**
     * Does not clear the foreground flag, so billing keeps running while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

}
