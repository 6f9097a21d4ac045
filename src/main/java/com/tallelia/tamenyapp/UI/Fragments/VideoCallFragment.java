/*
 * Runs one side of a one-to-one OpenTok video call inside a fragment and keeps the call's Firebase
 * record under CHTS/Chats/<channel>/videocall/<calldate> in step. setToken must supply the
 * session, token, channel and call date before onCreate, which asks for camera and microphone
 * permission and connects the session. Once connected, the local camera is published and startTime
 * is written; when the remote stream arrives it is subscribed and, on the calling side, Pay4Call
 * starts per-minute billing. The shared "state" node links the ends: closeSession writes "ended"
 * there, and a listener added in onCreateView calls closeSession when it reads that value. Billing
 * re-checks the balance each minute while the call is in foreground, warns when few minutes
 * remain, and cuts the media and shows a summary once points no longer cover a minute.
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

/**
 * Registers itself as session, publisher, subscriber and subscriber-video listener, so every
 * OpenTok callback for this call lands on this one instance and works on the same fields.
 */
public class VideoCallFragment extends Fragment
        implements Session.SessionListener, PublisherKit.PublisherListener, SubscriberKit.SubscriberListener,
        SubscriberKit.VideoListener {
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult; each
     * request carries a single permission.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 0;
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    private static final String OPENTOK_API_KEY = "YOUR_OPENTOK_API_KEY";
    static String className = VideoCallFragment.class.getName();
    public static final String LOGTAG = className + " ";

    /**
     * Filled by setToken; channel and calldate are path keys of this call's record, and scnduser
     * is the key whose price is read and which forms part of the history entry's name.
     */
    private String sessionid, tokenid, calldate, channel, calltype,scnduser;
    /**
     * True on the side that starts Pay4Call once the remote stream arrives.
     */
    private boolean calling;

    private Session session;
    /**
     * Created in onConnected, so it is null until the session has connected.
     */
    private Publisher publisher;
    /**
     * Created in onStreamReceived and set back to null in onStreamDropped, so methods that use it
     * check for null first.
     */
    private Subscriber subscriber;
    private LinearLayout publisherView, subscriberView;
    RippleBackground rippleBackground;
    AlertDialog twoMinAlert;
    AlertDialog finishAlert;

    /**
     * Held so closeSession can cancel it; stays null where calling is false.
     */
    private AsyncTask<String, Void, Void> pay4Call;
    // the call's state listener, added with the view and removed with it
    private DatabaseReference stateRef;
    private ValueEventListener stateListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permission requests answer asynchronously, so the session connects right away without
        // waiting for the result.
        getpermision();
        // Reads sessionid and tokenid, so setToken must have run before the fragment is created.
        initSession();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_videochat,
                container, false);
        rippleBackground = view.findViewById(R.id.content);
        publisherView = view.findViewById(R.id.mycam);
        subscriberView = view.findViewById(R.id.othercam);
        subscriberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        publisherView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the local preview cycles the camera of the publisher created in
                // onConnected.
                ChangeCam();
            }
        });

        ImageButton callclose=view.findViewById(R.id.callclose);
        callclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the "ended" state and endTime before the activity closes, so the state
                // listener sees the call end.
                closeSession();
                getActivity().finish();
            }
        });

        // Looked up in the hosting activity's layout, not this fragment's view, so the activity
        // must contain both msgonvideo and chatovervideo.
        final ImageView msgonvideo = getActivity().findViewById(R.id.msgonvideo);
        msgonvideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout chat = getActivity().findViewById(R.id.chatovervideo);
                // Toggles between VISIBLE and INVISIBLE; INVISIBLE keeps the overlay's layout
                // space, unlike GONE.
                if (chat.getVisibility() == View.VISIBLE) {
                    chat.setVisibility(View.INVISIBLE);

                } else {
                    chat.setVisibility(View.VISIBLE);
                }
            }
        });


        // The same node closeSession writes; kept in a field so onDestroyView can detach the
        // listener.
        stateRef = App.mFirebaseDatabaseReference().child("CHTS").child("Chats")
                .child(channel).child("videocall")
                .child(calldate).child("state");
        stateListener = stateRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists())
                {
                    // getValue() is compared as an Object, so only the string "ended" triggers
                    // teardown and any other value is ignored.
                    if(dataSnapshot.getValue().equals("ended"))
                    {
                        closeSession();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this the listener would keep calling closeSession after the view is gone.
        stateRef.removeEventListener(stateListener);
    }


    /**
     * Asks for camera and microphone separately, each with its own request code, and only for the
     * ones not yet granted.
     */
    private void getpermision() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        }
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each request holds one permission, so only grantResults[0] is checked; an empty array,
        // as on an interrupted request, counts as not granted.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    releaseCam();
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    releaseMic();
                }
            }
        }
    }

    /**
     * Must run before the fragment's onCreate; the Boolean calling is unboxed on assignment, so
     * passing null throws.
     */
    public void setToken(String session, final String token, String Udate, String channel, String calltype, String scnd, Boolean calling) {
        this.sessionid = session;
        this.tokenid = token;
        this.calldate = Udate;
        this.channel = channel;
        this.calltype = calltype;
        this.scnduser=scnd;
        this.calling = calling;
    }

    private void initSession() {
        session = new Session(getActivity(), OPENTOK_API_KEY, sessionid);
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

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {

        Log.i(LOGTAG, "call to onStreamDestroyed of the PublisherListener");
        // Losing the local published stream ends the whole call.
        closeSession();
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        Log.i(LOGTAG, "PublisherListener error: " + opentokError.getMessage());

    }

    @Override
    public void onConnected(Session session) {
        try {
            //Camera video set
            publisher = new Publisher(getActivity());
            publisher.setPublisherListener(this);
            // The publisher's view takes the container's own layout params so it fills the mycam
            // area; STYLE_VIDEO_FILL crops the video instead of letterboxing it.
            publisherView.addView(publisher.getView(), publisherView.getLayoutParams());
            publisher.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                    BaseVideoRenderer.STYLE_VIDEO_FILL);
            publisher.startPreview();
            // Publishing waits for onConnected because a session has to be connected before it can
            // publish.
            session.publish(publisher);
            // Stamps startTime when this side connects; closeSession later writes the matching
            // endTime.
            App.mFirebaseDatabaseReference()
                    .child("CHTS")
                    .child("Chats")
                    .child(channel).child("videocall")
                    .child(calldate)
                    .child("startTime")
                    .setValue(Myfun.getDate());
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public void onDisconnected(Session session) {
    }

    @Override
    public void onStreamReceived(Session session, final Stream stream) {
        try {
            subscriber = new Subscriber(getActivity(), stream);
            subscriber.setVideoListener(this);
            subscriber.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                    BaseVideoRenderer.STYLE_VIDEO_FILL);
            subscriberView.addView(subscriber.getView(), subscriberView.getLayoutParams());
            // An audio-only remote stream turns off this side's video as well and starts the
            // ripple animation in its place.
            if (!stream.hasVideo()) {
                dontsendVideo();
            }
            session.subscribe(subscriber);
            // Billing begins only once the remote stream has arrived, and only on the calling
            // side.
            if (calling) {
                pay4Call = new Pay4Call().execute();

            }

        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.i(LOGTAG, "call to onStreamDropped of the SessionListener");
        // Nulling the field lets closeSession, dontReceiveAudio and dontReceiveVideo skip the
        // subscriber afterwards.
        if (subscriber != null) {
            subscriber.destroy();
            subscriber = null;
            subscriberView.removeAllViews();
        }

    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        Log.i(LOGTAG, "SessionListener error: " + opentokError.getMessage());
    }


    @Override
    public void onConnected(SubscriberKit subscriberKit) {

    }

    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {
        // A disconnected remote subscriber ends the call on this side too.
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
     * Can run more than once, from the close button, the state listener, stream callbacks or the
     * billing dialog; the catch swallows teardown errors so the Firebase writes below still run.
     */
    public void closeSession() {
        try {
            // Either end may be missing (no stream yet, or it dropped); the rest still runs.
            if (publisher != null) publisher.destroy();
            if (subscriber != null) subscriber.destroy();
            session.disconnect();
            if (pay4Call != null) pay4Call.cancel(true);
        }
        catch (Exception ignored)
        {

        }

        // Writing "ended" is what the state listener in onCreateView reacts to.
        App.mFirebaseDatabaseReference()
                .child("CHTS")
                .child("Chats")
                .child(channel)
                .child("videocall")
                .child(calldate)
                .child("state")
                .setValue("ended");

        App.mFirebaseDatabaseReference()
                .child("CHTS")
                .child("Chats")
                .child(channel)
                .child("videocall")
                .child(calldate)
                .child("endTime")
                .setValue(Myfun.getDate());

        // Clearing this flag makes CheckPoints stop charging and stop scheduling further minutes.
        App.setIsCallForegroundMode(false);

        // closeSession also runs from timer, database and stream callbacks after the fragment left.
        if (getActivity() != null) getActivity().finish();
    }


    public void dontsendAudio() {
        publisher.setPublishAudio(false);
    }

    /**
     * Besides muting the local video, starts the ripple background; used for audio-only remote
     * streams and when billing runs out.
     */
    public void dontsendVideo() {
        publisher.setPublishVideo(false);
        rippleBackground.startRippleAnimation();
    }

    public void dontReceiveAudio() {
        // The remote stream may have dropped already.
        if (subscriber != null) subscriber.setSubscribeToAudio(false);
    }

    public void dontReceiveVideo() {
        if (subscriber != null) subscriber.setSubscribeToVideo(false);
        rippleBackground.startRippleAnimation();
    }


    public void ChangeCam() {
        publisher.cycleCamera();

    }

    @Override
    public void onResume() {
        // Marks the call as on screen, which CheckPoints requires before it charges a minute and
        // schedules the next check.
        App.setIsCallForegroundMode(true);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * doInBackground only registers a Firebase read and returns; the work happens in the Firebase
     * callback on the main thread and later on the Timer's thread, which is why CheckPoints shows
     * its dialogs through runOnUiThread.
     */
    public class Pay4Call extends AsyncTask<String, Void, Void> {

        /**
         * Points per minute, set once from the price read and reused by every later CheckPoints
         * and by the duration division.
         */
        int price;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(String... strings) {
            // Reads scnduser's per-minute video call price; when no such value exists, the remote
            // config value VideoCall_min is used instead.
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(scnduser).child("this").child(Const.FB_BCHILD_VideoCallTimes + "_price").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // The stored price is a string and is parsed to an int; whichever price is
                        // chosen is also written as CallCostPerMin on the call record.
                        price = Integer.parseInt(dataSnapshot.getValue(String.class)) ;
                        App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel)
                                .child("videocall")
                                .child(calldate)
                                .child("CallCostPerMin")
                                .setValue(price);

                        CheckPoints();

                    } else {
                        // The remote config long is narrowed to int.
                        price = (int) App.mFirebaseRemoteConfig.getLong("VideoCall_min");
                        App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel)
                                .child("videocall")
                                .child(calldate)
                                .child("CallCostPerMin")
                                .setValue(price);

                        CheckPoints();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        /**
         * Runs once after the price is known, then once a minute from Calcmin's timer. With points
         * for a minute and the call in foreground it charges and schedules the next check; with
         * points but not in foreground nothing happens and the loop stops; with too few points it
         * ends the call.
         */
        private void CheckPoints() {
            if (App.points >= price) {
                if (App.isCallForegroundMode()) {
                    Calcmin();
                    // Checked after Calcmin; with price 10 the alert shows for 20 to 30 points
                    // inclusive, so 25 shows it while 19 or 31 do not.
                    if (App.points >= price * 2 && App.points <= price * 3) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                twoMinAlert=new AlertDialog.Builder(getActivity()).create();
                                twoMinAlert.setIcon(android.R.drawable.ic_dialog_alert);
                                twoMinAlert.setTitle(R.string.call_2min_alert);
                                twoMinAlert.setMessage(getActivity().getString(R.string.two_min_left));
                                twoMinAlert.setButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        twoMinAlert.dismiss();
                                    }
                                });
                                twoMinAlert.show();
                            }
                        });
                    }
                }
            } else {
                // Points no longer cover a minute: looks up this user's history entry
                // Call_<calldate>__<scnduser>, whose total is shown as the call's cost.
                App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child(Const.FB_CHILD_History).child("Call_" + calldate + "__" + scnduser).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // the minute's re-check can come after the call screen has gone
                        if (getActivity() == null) return;
                        if (dataSnapshot.exists()) {

                            // The stored total is made positive with abs, then divided by price in
                            // whole minutes: -30 with price 10 gives 3 min, and -35 gives 3 as
                            // well.
                            int priceTotal = Math.abs(dataSnapshot.getValue(int.class));
                            int duration = priceTotal / price;

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finishAlert=new AlertDialog.Builder(getActivity()).create();
                                    finishAlert.setIcon(android.R.drawable.ic_dialog_alert);
                                    finishAlert.setTitle(R.string.call_finish_alert);
                                    finishAlert.setMessage("call duration: "+duration +" min this call cost "+priceTotal
                                            +": "+App.points+" "+ getActivity().getString(R.string.le)+" are left ");
                                    finishAlert.setButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            closeSession();
                                            finishAlert.dismiss();
                                        }
                                    });
                                    finishAlert.show();
                                }
                            });

                            // Media is cut at once while the dialog waits; the session itself ends
                            // only when the user taps yes.
                            dontReceiveAudio();
                            dontsendAudio();
                            dontReceiveVideo();
                            dontsendVideo();
                        } else {

                            // No history entry: ends the call without a summary.
                            closeSession();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
        }

        private void Calcmin() {
            // Myfun.callCost gets the price, scnduser and call date; the TimerTask below fires
            // once, after 60000 ms, on the Timer's own thread, and its CheckPoints decides whether
            // to schedule another.
            Myfun.callCost(price, scnduser, calldate);

            // re-check the balance after one minute
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    CheckPoints();
                }
            }, 60000L);
        }
    }


}
