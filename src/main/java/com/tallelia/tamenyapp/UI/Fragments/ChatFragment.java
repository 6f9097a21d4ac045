/*
 * Runs a one-to-one chat screen backed by the Firebase Realtime Database and Firebase Storage.
 * setinfo must store the peer id and channel key in static fields before the fragment is created.
 * onCreate then loads the peer's user record, onCreateView wires the send, attach and
 * hold-to-record controls, and onViewCreated binds a FirebaseRecyclerAdapter to
 * CHTS/Chats/<channel>/chat and shows either the input row or a subscription bar from the
 * channel's active flag. Text is pushed straight to the chat node, while images, documents and
 * recordings are uploaded to Storage first and then pushed as a message holding the download URL.
 * Each send also updates both users' contact entries and asks the app's API to notify the peer
 * with the token in scndusertoken.
 */
package com.tallelia.tamenyapp.UI.Fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.TamenyPrefs;
import com.tallelia.tamenyapp.UI.ChatActivity;
import com.tallelia.tamenyapp.UI.EActivity.CallHolderActivity;
import com.tallelia.tamenyapp.UI.EActivity.ProfileActivity;
import com.tallelia.tamenyapp.UI.EActivity.ViewQActivity;
import com.tallelia.tamenyapp.UI.SplashActivity;
import com.tallelia.tamenyapp.UI.ViewImgActivity;
import com.tallelia.tamenyapp.Utils.ChatPlanDialog;
import com.tallelia.tamenyapp.Utils.CompressorKt;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.MyViews.MyProgressDialog;
import com.tallelia.tamenyapp.Utils.MyViews.MyTextView;
import com.tallelia.tamenyapp.Utils.MyViews.MyTextViewsmall;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.audioview.FrameLayoutFixed;
import com.tallelia.tamenyapp.Utils.audioview.ViewProxy;
import com.tallelia.tamenyapp.Utils.models.ChatChannelModel;
import com.tallelia.tamenyapp.Utils.models.MsgModel;
import com.tallelia.tamenyapp.Utils.models.SessionModel;
import com.tallelia.tamenyapp.Utils.models.User;
import com.tallelia.tamenyapp.Utils.models.chatMsg;
import com.tallelia.tamenyapp.Utils.models.notificationResponse;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnItemClickListener;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class ChatFragment extends Fragment implements
        GoogleApiClient.OnConnectionFailedListener {

    public static final String ANONYMOUS = "anonymous";
    public static final int DEFAULT_MSG_LENGTH_LIMIT = 140;
    /**
     * Key of the conversation, used both as the node under CHTS/Chats and as the Storage folder
     * for uploads. It is static, so the value set by setinfo is shared by every instance and
     * persists until the next setinfo call.
     */
    public static String CHATchannel_child;
    private static final String MESSAGE_SENT_EVENT = "message_sent";
    private static final String TAG = "MainActivity";

    View view;
    /**
     * View-type codes produced by getItemViewType and consumed by onCreateViewHolder. LNK_MSG has
     * no layout branch of its own, so links fall through to item_message like plain text.
     */
    private static final int TXT_MSG = 0;
    private static final int IMG_MSG = 1;
    private static final int LNK_MSG = 2;
    private static final int FIL_MSG = 3;
    private static final int AUD_MSG = 4;


    private MyTextView conactName;
    /**
     * Id of the other participant. It is compared with App.mChannel() (the signed-in user's id)
     * and with Const.Appch to block features, and used as the key under USRS/DATAUSRS for the
     * peer's record and contacts.
     */
    public static String CHATscnduser;
    /**
     * Peer's push token handed to notify. It is filled asynchronously by the reads in onCreate and
     * setadapter, so it stays null until one of them returns.
     */
    private String scndusertoken;
    private ImageView addattach;
    private ImageView sendButton,sendaudio;
    private MyTextView progressBar;
    private MyTextView txtChatSubscribe;
    private LinearLayoutManager mLinearLayoutManager;
    private SmoothProgressBar uploadphotopb;
    private LinearLayout lytSubscrib;

    private FirebaseRecyclerAdapter<MsgModel, MessageViewHolder> mFirebaseAdapter;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseUser mFirebaseUser;
    private CircleImageView conactPhoto;
    private Toolbar toolbar;
    private RecyclerView messageRecyclerView;
    private EditText messageEditText;
    private RelativeLayout footer;
    private LinearLayout linearLayout;
    private Toolbar mytoolbar;
    /**
     * Request codes for the gallery and document pickers, matched in onActivityResult.
     */
    private final int result_IMAGE_GALLERY=2;
    private final int result_DOC_GALLERY=3;
    private GoogleApiClient mGoogleApiClient;



    /**
     * Permission request codes. getPermissions sends its camera check under
     * MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE, so only the dialog's own camera request uses
     * MY_PERMISSIONS_REQUEST_CAMERA.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 7;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 44;
    /**
     * Request code for the system camera intent fired by getphoto and handled in onActivityResult.
     */
    private static final int CAMERA_REQUEST = 1888;
    private static final int REQUEST_INVITE = 1;
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 12;
    private static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 133;
    /**
     * Declared but not read by any of the methods in this file.
     */
    private Uri outputFileUri;
    /**
     * Storage client used for every upload and for downloading audio; all paths hang off
     * Const.FBstorage_URL/<channel>.
     */
    private FirebaseStorage storage = FirebaseStorage.getInstance();

    private LinearLayout voicerecordingview;
    private FrameLayoutFixed recordPanel;
    private LinearLayout slideText;
    private MyTextViewsmall slideToCancelTextView;
    private MyTextViewsmall recordingTimeText;
    /**
     * -1 means the slide-to-cancel drag has not begun; set to the finger's X once the finger
     * reaches the slide hint.
     */
    private float startedDraggingX = -1;
    /**
     * startTime is the uptime at record start. timeSwapBuff stays 0 in this class, so updatedTime
     * equals the elapsed milliseconds computed by MyTimerTask.
     */
    private long startTime = 0L;
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    /**
     * Maximum leftward drag before a recording is cancelled. dp(80) is 80 here; it is recomputed
     * from the panel width on the first drag.
     */
    private float distCanMove = dp(80);
    /**
     * Non-null only between a successful startrecord and the next stoprecord; stoprecord treats
     * null as nothing to stop.
     */
    private MediaRecorder mRecorder = null;
    private Timer timer;

    /**
     * External-storage folder that recordings are written to; rebuilt by each startrecord call.
     */
    private static String mFileName = null;
    /**
     * Path of the recording in progress, or of the last one until it is uploaded or deleted.
     */
    String tempaudiofile;
    /**
     * Peer's user record loaded in onCreate; showSubscribDialogPlans does nothing while it is
     * still null.
     */
    User user;

    /**
     * Must be called before the fragment reaches onCreate, because onCreate, onViewCreated and
     * setadapter all read these static fields to build database paths.
     */
    public void setinfo(String scnduser, String channel) {
        CHATscnduser = scnduser;
        CHATchannel_child = channel;

    }

    /**
     * Asks for permissions, loads the peer's record once, and closes the host activity when the
     * remote-config flag chat_on is false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPermissions();

        // Guarded because setinfo may not have run; onViewCreated handles the null case by sending
        // the user to SplashActivity.
        if (CHATscnduser != null) {
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(CHATscnduser).child("this").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()){
                        // The full record is kept in the field user so the subscription dialog can
                        // read the peer's chat prices later.
                        user=dataSnapshot.getValue(User.class);
                        Timber.e(user.toString());
                        // String.valueOf turns a null token into the text "null" instead of
                        // leaving the field null.
                        scndusertoken=String.valueOf(user.getToken());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
        // Needed so onCreateOptionsMenu is called and the video and voice call items appear.
        setHasOptionsMenu(true);
        // The listener above is registered before this check, so the read still runs when the
        // service is switched off.
        if (!App.mFirebaseRemoteConfig.getBoolean("chat_on")) {
            Myfun.ToastIt(getString(R.string.unavilable_service), getActivity());
            getActivity().finish();
        }
    }



    /**
     * On API 23 and above, requests all three permissions (microphone, storage, camera) whenever
     * any one of them is missing, so up to three request dialogs can be queued in one call.
     * Returns true only if all three are granted at the moment of the check. The requests answer
     * asynchronously, so a first call that triggers a dialog still returns false.
     */
    private boolean getPermissions() {
            if (Build.VERSION.SDK_INT > 22) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                }
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
                }
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
                }
            }
        // The negated OR means a single missing permission makes the result false.
        return !(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED);
    }



    /**
     * Inflates the chat layout, binds the views through initView, and attaches the send, attach
     * and press-and-hold recording handlers.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_chat, container, false);

        initView(view);

        sendButton = (ImageView) view.findViewById(R.id.sendButton);
        // The patterned background is only applied when hosted by ChatActivity; other hosts such
        // as CallHolderActivity keep the layout default.
        if (getActivity() instanceof ChatActivity) {
            messageRecyclerView.setBackground(getActivity().getResources().getDrawable(R.drawable.chatbackpng));
        }




        // The button is hidden before sending; clearing the text in sendTXTmsg then fires the
        // watcher, which keeps this state. Chats with Const.Appch only show a "not available"
        // message.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendButton.setVisibility(View.GONE);
                addattach.setVisibility(View.VISIBLE);
                if (!CHATscnduser.equals(Const.Appch)) {
                    sendTXTmsg();
                } else {
                    Myfun.SnackbarIt(getResources().getString(R.string.feature_not_availabe), getActivity());
                }
            }
        });
        // Opens the bottom attachment grid built by dialogitup, except for the Const.Appch
        // channel.
        addattach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CHATscnduser.equals(Const.Appch)) {
                    dialogitup();
                } else {
                    Myfun.SnackbarIt(getResources().getString(R.string.feature_not_availabe), getActivity());
                }
            }
        });
        // These locals shadow the fields of the same name and are the ones the touch listener
        // below captures.
        final View slideText = view.findViewById(R.id.slideText);
        final View recordPanel = view.findViewById(R.id.record_panel);
        final LinearLayout voicerecordingview = (LinearLayout) view.findViewById(R.id.voicerecordingview);


        // Press-and-hold recording. DOWN starts recording, UP or CANCEL stops and uploads it, and
        // MOVE left beyond distCanMove stops and deletes it. While the finger moves, the
        // slide-to-cancel hint follows it and fades.
        sendaudio.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == motionEvent.ACTION_DOWN) {
                        voicerecordingview.setVisibility(View.VISIBLE);
                        messageEditText.setVisibility(View.GONE);
                        // Resets the hint to its resting left margin of 30 at full opacity for a
                        // new gesture.
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                        params.leftMargin = dp(30);
                        slideText.setLayoutParams(params);
                        ViewProxy.setAlpha(slideText, 1);
                        startedDraggingX = -1;
                        // Recording starts only if all permissions are already granted. Otherwise
                        // the panel still shows, and the later stoprecord finds mRecorder null and
                        // only resets the timer text.
                        if(getPermissions()){
                            startrecord();
                        }
                        // Stops parent views from intercepting the gesture, so MOVE and UP keep
                        // arriving here while the finger slides.
                        sendaudio.getParent().requestDisallowInterceptTouchEvent(true);
                        recordPanel.setVisibility(View.VISIBLE);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        voicerecordingview.setVisibility(View.GONE);
                        messageEditText.setVisibility(View.VISIBLE);
                        startedDraggingX = -1;
                        // true means the finished recording is uploaded and posted as an audio
                        // message.
                        stoprecord(true);
                    } else if (motionEvent.getAction() == motionEvent.ACTION_MOVE) {
                        // getX is relative to the record button, so it turns negative once the
                        // finger moves left of it.
                        float x = motionEvent.getX();
                        // Cancels past the threshold: with distCanMove 80, x = -81 stops and
                        // deletes the file. mRecorder is then null, so the final UP only resets
                        // the timer.
                        if (x < -distCanMove) {
                            voicerecordingview.setVisibility(View.GONE);
                            messageEditText.setVisibility(View.VISIBLE);
                            stoprecord(false);
                        }
                        // Converts to the parent's coordinates by adding the button's own X, so it
                        // can be compared with the hint's position.
                        x = x + ViewProxy.getX(sendaudio);
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                        if (startedDraggingX != -1) {
                            // Drag distance from where dragging began, negative to the left. For
                            // example, start 300 and x 260 give dist -40 and a margin of 30 - 40 =
                            // -10.
                            float dist = (x - startedDraggingX);
                            params.leftMargin = dp(30) + (int) dist;
                            slideText.setLayoutParams(params);
                            // Opacity falls linearly with the drag: dist -40 over distCanMove 80
                            // gives 1 - 0.5 = 0.5, clamped to the range 0 to 1.
                            float alpha = 1.0f + dist / distCanMove;
                            if (alpha > 1) {
                                alpha = 1;
                            } else if (alpha < 0) {
                                alpha = 0;
                            }
                            ViewProxy.setAlpha(slideText, alpha);
                        }
                        // Dragging only starts once the finger is within 30 of the hint's right
                        // edge, so small movements near the button do not shift the hint.
                        if (x <= ViewProxy.getX(slideText) + slideText.getWidth() + dp(30)) {
                            if (startedDraggingX == -1) {
                                startedDraggingX = x;
                                // The cancel distance is half the free space beside the hint, kept
                                // in (0, 80]. For example, a panel of 400 and a hint of 200 give
                                // (400 - 200 - 48) / 2 = 76.
                                distCanMove = (recordPanel.getMeasuredWidth() - slideText.getMeasuredWidth() - dp(48)) / 2.0f;
                                if (distCanMove <= 0) {
                                    distCanMove = dp(80);
                                } else if (distCanMove > dp(80)) {
                                    distCanMove = dp(80);
                                }
                            }
                        }
                        // Dragging back to the right past the resting margin snaps the hint back
                        // to full opacity and restarts drag detection.
                        if (params.leftMargin > dp(30)) {
                            params.leftMargin = dp(30);
                            slideText.setLayoutParams(params);
                            ViewProxy.setAlpha(slideText, 1);
                            startedDraggingX = -1;
                        }
                    }
                    // Passes the event on for the view's own pressed-state handling; returning
                    // true keeps the rest of the gesture coming here.
                    view.onTouchEvent(motionEvent);
                    return true;
            }
        });
        return view;
    }



    /**
     * Opens the plan dialog with two prices. The peer's own _7 and _30 prices are used when set,
     * and each missing one falls back to the remote-config minimum; for example, a set _7 price
     * and a null _30 price give the peer's _7 price with private_chat_30_min. Peers with private
     * chat turned off get a loading dialog and a "can't chat" message instead.
     */
    private void showSubscribDialogPlans() {
        if (user == null) return;
        if (user.getPrivate_Chat()) {
            if (user.getPrivate_Chat_7_price() != null) {
                if (user.getPrivate_Chat_30_price() != null) {
                    ChatPlanDialog.show(getActivity(), CHATscnduser, user.getPrivate_Chat_7_price(), user.getPrivate_Chat_30_price(), App.chatchannel);

                } else {
                    ChatPlanDialog.show(getActivity(), CHATscnduser, user.getPrivate_Chat_7_price(), String.valueOf(App.mFirebaseRemoteConfig.getLong("private_chat_30_min")), App.chatchannel);
                }
            } else {
                ChatPlanDialog.show(getActivity(), CHATscnduser, String.valueOf(App.mFirebaseRemoteConfig.getLong("private_chat_7_min")), String.valueOf(App.mFirebaseRemoteConfig.getLong("private_chat_30_min")), App.chatchannel);
            }
        } else {
            MyProgressDialog.INSTANCE.startLoading(getActivity(), false);
            Myfun.SnackbarIt(getString(R.string.cant_chat_with_dr), getActivity());
        }
    }

    // Shows the chat or the subscription bar, and updates the channel's "active" flag from the last session's end date
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // With the peer set, the message list is built; without it the user is sent to
        // SplashActivity.
        super.onViewCreated(view, savedInstanceState);
        if (CHATscnduser != null) {
            // Opening a chat with oneself sends the user to SplashActivity and finishes the host.
            if (CHATscnduser.equals(App.mChannel())){
                startActivity(new Intent(getActivity(), SplashActivity.class));
                getActivity().finish();
            }
            setadapter(view);
            // The toolbar with the peer's photo and name is only set up inside ChatActivity.
            if (getActivity() instanceof ChatActivity) {
                setToolBar(view);
            }
        } else {
            startActivity(new Intent(getActivity(), SplashActivity.class));
            getActivity().finish();
        }

        // Applied in every case, including chats that end up behind the subscription bar.
        applyRetrievedLengthLimit();
        // Subscription gating applies only to a different, real peer; other chats hide the
        // subscription bar in the final else.
        if (CHATscnduser != null && !CHATscnduser.equals(App.mChannel()) && !CHATscnduser.equals(Const.Appch)) {
            // This fixed channel id on either side skips gating, so the input row is always shown.
            if (App.mChannel().equals("admin@_@example") || CHATscnduser.equals("admin@_@example")) {
                lytSubscrib.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);
                return;
            }
            // A persistent listener on Chat_Channels/<chatChannel(me, peer)>. It fires on every
            // change to that node, including the active flag written further down, so the visible
            // row follows the flag.
            App.mFirebaseDatabaseReference().child("Chat_Channels").child(Myfun.chatChannel(App.mChannel(), CHATscnduser)).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        final ChatChannelModel model = dataSnapshot.getValue(ChatChannelModel.class);
                        Timber.e(model.toString());
                        // For an active channel the input row is shown at once, then the last
                        // session's end date is checked against server time to see whether the
                        // flag is still correct.
                        if (model.isActive()) {
                            linearLayout.setVisibility(View.VISIBLE);
                            lytSubscrib.setVisibility(View.GONE);
                            // limitToLast(1) returns only the newest session by key order, so the
                            // loop below runs at most once.
                            App.mFirebaseDatabaseReference().child("Chat_Sessiens").child(Myfun.chatChannel(App.mChannel(), CHATscnduser)).limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(final DataSnapshot dataSnapshot1) {
                                    if (dataSnapshot1.exists()) {
                                        for (final DataSnapshot dataSnapshot3 : dataSnapshot1.getChildren()) {
                                            final SessionModel model1 = dataSnapshot3.getValue(SessionModel.class);
                                            Timber.e(dataSnapshot3.getKey() + ":" + model1.toString());
                                            // Writing ServerValue.TIMESTAMP to Const.TimeRef and
                                            // reading it back yields the server's clock rather
                                            // than the device's, so expiry does not depend on the
                                            // phone's time setting.
                                            Const.TimeRef.setValue(ServerValue.TIMESTAMP).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {


                                                    Const.TimeRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(DataSnapshot dataSnapshot2) {
                                                            if (dataSnapshot2.exists()) {
                                                                long date = dataSnapshot2.getValue(Long.class);
                                                                // The session counts as over once server time
                                                                // reaches its end date; with an end of 5000, a
                                                                // server time of 5000 writes false. The new value
                                                                // reaches the channel listener above and switches
                                                                // the UI.
                                                                if (date >= model1.getEndDate()) {
                                                                    dataSnapshot.getRef().child("active").setValue(false);
                                                                } else {
                                                                    dataSnapshot.getRef().child("active").setValue(true);
                                                                }
                                                            }

                                                        }

                                                        @Override
                                                        public void onCancelled(DatabaseError databaseError) {

                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }

                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        } else {
                            // For an inactive channel the input row is hidden. Const.isAdoc users
                            // see a "chat closed" label with no action, and everyone else can tap
                            // the bar to open the plan dialog.
                            linearLayout.setVisibility(View.GONE);
                            lytSubscrib.setVisibility(View.VISIBLE);
                            if (Const.isAdoc) {
                                txtChatSubscribe.setText(R.string.chat_closed);
                            } else {
                                lytSubscrib.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showSubscribDialogPlans();
                                    }
                                });
                            }
                            // The same end-date check runs here, so a channel marked inactive
                            // whose last session has not ended is set active again.
                            final Query d = App.mFirebaseDatabaseReference().child("Chat_Sessiens").child(Myfun.chatChannel(App.mChannel(), CHATscnduser)).limitToLast(1);
                            // keepSynced keeps this query's data cached and updated locally
                            // between reads.
                            d.keepSynced(true);

                            d.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(final DataSnapshot dataSnapshot1) {
                                    if (dataSnapshot1.exists()) {
                                        for (final DataSnapshot dataSnapshot3 : dataSnapshot1.getChildren()) {
                                            final SessionModel model1 = dataSnapshot3.getValue(SessionModel.class);
                                            Timber.e(dataSnapshot3.getKey() + ":" + model1.toString());
                                            Const.TimeRef.setValue(ServerValue.TIMESTAMP).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {

                                                    Const.TimeRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(DataSnapshot dataSnapshot2) {
                                                            if (dataSnapshot2.exists()) {
                                                                long date = dataSnapshot2.getValue(Long.class);
                                                                Timber.e(dataSnapshot3.getKey().toString());
                                                                Timber.e(String.valueOf(date));
                                                                Timber.e(String.valueOf(model1.getEndDate()));
                                                                Timber.e(String.valueOf(date >= model1.getEndDate()));
                                                                // Same rule as the active branch: server time at or
                                                                // past the end date gives false, anything earlier
                                                                // gives true.
                                                                if (date >= model1.getEndDate()) {
                                                                    dataSnapshot.getRef().child("active").setValue(false);
                                                                } else {
                                                                    dataSnapshot.getRef().child("active").setValue(true);
                                                                }
                                                            }

                                                        }

                                                        @Override
                                                        public void onCancelled(DatabaseError databaseError) {

                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }
                    } else {
                        // No channel node yet is treated like an inactive channel, with no session
                        // check to run.
                        linearLayout.setVisibility(View.GONE);
                        lytSubscrib.setVisibility(View.VISIBLE);
                        if (Const.isAdoc) {
                            txtChatSubscribe.setText(R.string.chat_closed);
                        } else {
                            lytSubscrib.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showSubscribDialogPlans();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {
            // Self chats, the Const.Appch channel and a missing peer never show the subscription
            // bar.
            lytSubscrib.setVisibility(View.GONE);
        }
    }

    /**
     * Records AMR-NB audio in a 3GPP container to <external storage>/tameny/. The file name is the
     * first two characters of the user's id plus Myfun.getDate(), so the id must be at least two
     * characters long. The setter order (source, format, output file, encoder) follows
     * MediaRecorder's rule that format comes before the file and encoder and all come before
     * prepare.
     */
    private void startrecord() {
        mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        mFileName += "/tameny/";
        File f = new File(mFileName);
        f.mkdirs();
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        tempaudiofile = f.getPath() + "/" + App.mChannel().charAt(0) + App.mChannel().charAt(1) + Myfun.getDate() + ".3gp";
        mRecorder.setOutputFile(tempaudiofile);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // If prepare fails, the recorder is released and set to null. The timer below still
        // starts, so the counter runs although nothing is recorded.
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Timber.e("Rec" + e);
            mRecorder.release();
            mRecorder = null;
        }
        if (mRecorder != null) {
            mRecorder.start();
        } else {
            Timber.e("Recstart of null");
        }
        // Baseline for the elapsed time shown by MyTimerTask.
        startTime = SystemClock.uptimeMillis();
        timer = new Timer();
        MyTimerTask myTimerTask = new MyTimerTask();
        // First tick after one second and then every second, so the counter reads 00:00 for the
        // first second.
        timer.schedule(myTimerTask, 1000, 1000);
        vibrate();
    }

    /**
     * Stops recording, then either uploads the file when sendToFirebase is true and the fragment
     * is attached, or deletes it. The timer is always cancelled and the recorder released and
     * cleared, so the next startrecord begins fresh.
     */
    private void stoprecord(boolean sendToFirebase) {
        Timber.e("RECstoping");
        if (mRecorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // for example on a very short press. That exception skips both the upload and the
                // delete.
                mRecorder.stop();
                if (sendToFirebase && isAdded()) {
                    sendaudio2firebase(tempaudiofile);
                    uploadphotopb.progressiveStart();
                    uploadphotopb.setVisibility(View.VISIBLE);

                } else {
                    deletefile(tempaudiofile);
                }
            } catch (RuntimeException stopException) {
                Timber.e("Recstop " + stopException);
                uploadphotopb.progressiveStop();
            }
            // Released on both the success and the exception path, since the recorder cannot be
            // reused after stop.
            mRecorder.release();

        } else {
            Timber.e("Recstop of null");
        }
        mRecorder = null;
        // A cancelled Timer cannot be rescheduled; startrecord creates a new one each time.
        if (timer != null) {
            timer.cancel();
        }
        // Vibrates on stop only if at least one tick changed the counter, so presses under about a
        // second stop silently.
        if (!recordingTimeText.getText().toString().equals("00:00")) {
            recordingTimeText.setText("00:00");
            vibrate();
        }
    }

    /**
     * Deletes the given file and clears tempaudiofile, but only when the file exists.
     */
    private void deletefile(String tempaudiofil) {
        File mfile = new File(tempaudiofil);
        if (mfile.exists()) {
            mfile.delete();
            tempaudiofile = null;
        }
    }

    /**
     * Short 200 ms haptic pulse marking the start and end of a recording. Any exception, such as a
     * missing activity, is only printed.
     */
    private void vibrate() {
        try {
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Timer's background thread and formats elapsed recording time as mm:ss. For
     * example, 75,300 ms gives 1 minute minus 0 hours' worth of minutes and 75 - 60 = 15 seconds,
     * so "01:15". The minute field wraps at 60 because whole hours are subtracted. The text is
     * posted to the UI thread, since views may only be changed there.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            final String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(updatedTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(updatedTime)), TimeUnit.MILLISECONDS.toSeconds(updatedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(updatedTime)));
            // Seconds within the current minute, computed again only for the console print below.
            long sec = TimeUnit.MILLISECONDS.toSeconds(updatedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(updatedTime));
            System.out.println(sec + " hms " + hms);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The try and null check keep a late tick after view teardown from
                        // crashing the UI thread.
                        if (recordingTimeText != null) {
                            recordingTimeText.setText(hms);
                        }

                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Rounds the value up with a factor of 1, so dp(30) is 30 and dp(80) is 80 pixels; no
     * screen-density scaling is applied.
     */
    public static int dp(float value) {
        return (int) Math.ceil(1 * value);
    }


    /**
     * Shows a bottom sheet with a 4-column grid of the four items from baseAdapter. Position 0 is
     * camera, 1 is gallery, 2 is document and 3 closes the sheet. The back-press listener is
     * empty.
     */
    private void dialogitup() {

       baseAdapter adapter = new baseAdapter(getActivity());
        DialogPlus dialog = DialogPlus.newDialog(getActivity())
                .setAdapter(adapter)
                .setGravity(Gravity.BOTTOM)
                .setCancelable(true)
                .setContentHolder(new GridHolder(4))
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setPadding(0, 40, 0, 40)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        switch (position) {
                            case 0:
                                // The camera is refused while inside CallHolderActivity, where a
                                // call is presumably using it; a message is shown instead.
                                if (getActivity() instanceof CallHolderActivity)
                                    Myfun.SnackbarIt(getString(R.string.no_photo_from_cam_on_videochatting), getActivity());
                                else
                                    getImagefromcam();
                                dialog.dismiss();
                                break;

                            case 1:
                                getImageFromLocalStorage();
                                dialog.dismiss();
                                break;
                            case 2:

                                // Documents need read access to storage. When it is missing, the
                                // permission is requested and the picker is opened from
                                // onRequestPermissionsResult after a grant.
                                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                    }
                                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                                    dialog.dismiss();


                                }else {

                                    getDocFromLocalStorage();
                                    dialog.dismiss();
                                }
                                break;
                            case 3:
                                dialog.dismiss();
                                break;
                        }
                    }
                })
                .setOnBackPressListener(new OnBackPressListener() {
                    @Override
                    public void onBackPressed(final DialogPlus dialogPlus) {

                    }
                })
                .create();
        dialog.show();

    }


    /**
     * Launches the camera directly when permission is granted. Otherwise it asks for permission,
     * and onRequestPermissionsResult calls this method again on a grant.
     */
    private void getImagefromcam() {

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{android.Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);

        } else {
            getphoto();
        }
    }


    /**
     * Builds the message list. stackFromEnd keeps the newest messages at the bottom, the
     * FirebaseUI adapter mirrors CHTS/Chats/<channel>/chat, and the layout per row is chosen from
     * each message's type. The method also adds auto-scrolling on new messages, a second read of
     * the peer's token, and the watcher that swaps the send and attach buttons.
     */
    private void setadapter(View view) {
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setStackFromEnd(true);
        messageRecyclerView.setLayoutManager(mLinearLayoutManager);

        mFirebaseAdapter = new FirebaseRecyclerAdapter<MsgModel,
                MessageViewHolder>(
                MsgModel.class,
                R.layout.item_message,
                MessageViewHolder.class,
                App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(CHATchannel_child).child("chat")) {


            //======================creat holder ===================
            @Override
            public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Image, file and audio messages get their own layouts; text, question and link
                // messages share item_message. This is why holder fields can be null.
                MessageViewHolder viewHolder;
                if (viewType == IMG_MSG) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_img_message, parent, false);
                    viewHolder = new MessageViewHolder(view);
                } else if (viewType == FIL_MSG) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fil_message, parent, false);
                    viewHolder = new MessageViewHolder(view);
                } else if (viewType == AUD_MSG) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item__aud_message, parent, false);
                    viewHolder = new MessageViewHolder(view);
                } else {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
                    viewHolder = new MessageViewHolder(view);
                }

                return viewHolder;
            }


            //========================= get type===================
            @Override
            public int getItemViewType(int position) {
                // A missing or unrecognised type defaults to TXT_MSG, so such rows still render as
                // text.
                int viewType = TXT_MSG;
                MsgModel msgModel = getItem(position);
                if (msgModel.getType() != null) {
                    if (msgModel.getType().equals(Const.MSG_TYPE_IMG)) {
                        viewType = IMG_MSG;
                    } else if (msgModel.getType().equals(Const.MSG_TYPE_TXT) || msgModel.getType().equals(Const.MSG_TYPE_Q)) {
                        viewType = TXT_MSG;
                    } else if (msgModel.getType().equals(Const.MSG_TYPE_lnk)) {
                        viewType = LNK_MSG;
                    } else if (msgModel.getType().equals(Const.MSG_TYPE_fil)) {
                        viewType = FIL_MSG;
                    } else if (msgModel.getType().equals(Const.MSG_TYPE_AUD)) {
                        viewType = AUD_MSG;
                    }
                }

                return viewType;
            }

            @Override
            protected void populateViewHolder(final MessageViewHolder viewHolder,
                                              final MsgModel msgModel,
                                              final int position) {

                //////////////////// check which user is sender  ////////////////////////
                if (msgModel.getUser().equals(App.mChannel())) {
                    // A message is the user's own when its sender equals App.mChannel(); own
                    // messages align right and show seen ticks.
                    viewHolder.setIsSender(true);
                    ////////////////////////////////// trick to change image when user see message when see message change image ////////////
                    // find if user see that massege or not by check this item from FRBDB
                    if (msgModel.isSeen()) {
                        // A double tick means the peer has seen it. Otherwise a single tick is
                        // shown and the seen flag is read once, so a row bound from stale data can
                        // still upgrade.
                        viewHolder.seenview.setImageResource(R.drawable.ic_done_all_black_24dp);
                    } else {
                        viewHolder.seenview.setImageResource(R.drawable.ic_done_black_24dp);
                        // find the item in FRBDB by row and seen col
                        mFirebaseAdapter.getRef(position).child("seen").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    boolean isseen = dataSnapshot.getValue(boolean.class);
                                    if (isseen) {
                                        viewHolder.seenview.setImageResource(R.drawable.ic_done_all_black_24dp);
                                    }

                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }

///////////////////////////////////// else: not sender///////////////////////////////////
                } else {
                    // Received rows hide the tick and write seen=true on every bind; that write is
                    // what turns the sender's tick double.
                    viewHolder.setIsSender(false);
                    viewHolder.seenview.setVisibility(View.INVISIBLE);
                    mFirebaseAdapter.getRef(position).child("seen").setValue(true);
                }


        //////////////////////////////// msg is img  ///////////////////////////////////
                if (msgModel.getType() != null && msgModel.getType().equals(Const.MSG_TYPE_IMG)) {
                    // The server timestamp is preferred when present, with the device date as a
                    // fallback. This same choice repeats for each message type.
                    if (msgModel.getServerDateLong() != null) {
                        viewHolder.dateTextView.setText(Myfun.serverDateinterval(msgModel.getServerDateLong()));
                    } else {
                        viewHolder.dateTextView.setText(Myfun.dateinterval(msgModel.getDate()));
                    }
                    // The image URL is the message text. Glide shows a 10% thumbnail first and
                    // caches the original source on disk.
                    Glide.with(getActivity())
                            .load(msgModel.getText())
                            .asBitmap()
                            .thumbnail(0.1f)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .fitCenter()
                            .into(viewHolder.imageView);

                    viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap opens the full-screen viewer with the URL under the extra
                            // "theurl".
                            Intent intent = new Intent(getActivity(), ViewImgActivity.class);
                            intent.putExtra("theurl", msgModel.getText());

                            startActivity(intent);
                        }
                    });

                }////////////////////////////////// msg is file ///////////////////////////////////
                else if (msgModel.getType() != null && msgModel.getType().equals(Const.MSG_TYPE_fil)) {

                    if (msgModel.getServerDateLong() != null) {
                        viewHolder.dateTextView.setText(Myfun.serverDateinterval(msgModel.getServerDateLong()));
                    } else {
                        viewHolder.dateTextView.setText(Myfun.dateinterval(msgModel.getDate()));
                    }
                    // File messages are stored as "<downloadUrl>_fil_<filename>" by sendfilemsg.
                    // "U_fil_report.pdf" splits into ["U", "report.pdf"], so the name is shown and
                    // the first part is opened when tapped.
                    final String[] link = msgModel.getText().split("_fil_");
                    viewHolder.messageTextView.setText(link[link.length - 1]);
                    viewHolder.messageTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openLink(link[0]);
                        }
                    });

                    viewHolder.messageTextView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            viewHolder.messageTextView.setTextIsSelectable(true);
                            ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            // A long press copies the full stored text, including the URL and the
                            // _fil_ marker, not only the visible name.
                            cm.setText(msgModel.getText());
                            Myfun.SnackbarIt(getActivity().getString(R.string.linkcopy), getActivity());

                            // Returning false lets the TextView's own long-press handling continue
                            // after the copy.
                            return false;
                        }
                    });
                } ////////////////////////////////// msg is Audio ///////////////////////////////////
                else if (msgModel.getType() != null && msgModel.getType().equals(Const.MSG_TYPE_AUD)) {
                    // Audio messages are "<downloadUrl>_aud_<name>". The name is looked up in the
                    // same tameny folder that startrecord writes to, so the sender's own
                    // recordings play without a download.
                    final String[] link = msgModel.getText().split("_aud_");
                    String name = new File(link[link.length - 1]).getName();
                    String mmFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
                    mmFileName += "/tameny/";
                    final File file = new File(mmFileName + "/" + name);
                    Timber.e("file" + file.getPath());
                    if (file.exists()) {
                        viewHolder.download.setVisibility(View.GONE);
                        viewHolder.imageView.setVisibility(View.VISIBLE);
                        // A recycled holder may still own a player from an earlier row; it is
                        // released first. The new one is stored in the holder so the progress loop
                        // can tell when its row has been rebound.
                        if (viewHolder.player != null) viewHolder.player.release();
                        final MediaPlayer mp = new MediaPlayer();
                        viewHolder.player = mp;
                        try {
                            // Prepared synchronously from a local file; the duration read right
                            // after sets the seek bar maximum in milliseconds.
                            mp.setDataSource(file.getPath());

                            mp.prepare();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        viewHolder.seekBar.setMax(mp.getDuration());
                        // Consuming every touch makes the seek bar a display only; the user cannot
                        // drag to seek.
                        viewHolder.seekBar.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                        final Handler mHandler = new Handler();

                        ///////  set time text
                        viewHolder.messageTextView.setText(getperiodtime(mp.getDuration()));
                        // Toggles play and pause on the same player and swaps the icon to match.
                        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mp.isPlaying()) {
                                    pauseaudio();
                                    viewHolder.imageView.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
                                } else {
                                    playaudio();
                                    viewHolder.imageView.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp);
                                }

                            }

                            private void playaudio() {
                                mp.start();
                                // One-element array so the anonymous Runnable can change the flag;
                                // true means stop the update loop.
                                final boolean[] finish = {true};

                                // Updates the bar and the time text once a second while this
                                // player is still the holder's player and is playing. The loop
                                // ends after a pause, on completion, or when the row is rebound to
                                // another player.
                                Runnable mRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        finish[0] = true;
                                        if (mp == viewHolder.player && mp.isPlaying()) {
                                            finish[0] = false;
                                            int mCurrentPosition = mp.getCurrentPosition();
                                            viewHolder.seekBar.setProgress(mCurrentPosition);

                                            ///////  update text time
                                            viewHolder.messageTextView.setText(getperiodtime(mCurrentPosition));

                                            // On completion the play icon returns and the text
                                            // goes back to the total duration.
                                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                @Override
                                                public void onCompletion(MediaPlayer mp) {
                                                    viewHolder.imageView.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
                                                    ///////  update text time
                                                    viewHolder.messageTextView.setText(getperiodtime(mp.getDuration()));
                                                    finish[0] = true;
                                                }
                                            });
                                        }

                                        if (!finish[0]) {
                                            viewHolder.seekBar.postDelayed(this, 1000);
                                        } else {
                                            viewHolder.seekBar.removeCallbacks(this);
                                        }
                                    }
                                };
                                // The first update runs at once; later ones are posted on the seek
                                // bar with a one-second delay.
                                mRunnable.run();

                            }


                            private void pauseaudio() {

                                mp.pause();

                            }
                        });


                    } else {
                        // No local copy yet, so a download button is shown in place of the play
                        // control.
                        viewHolder.imageView.setVisibility(View.GONE);
                        viewHolder.download.setVisibility(View.VISIBLE);

                        viewHolder.download.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                download();

                            }

                            // Downloads from Storage path <channel>/audio/<name>, the same path
                            // sendaudio2firebase uploads to, into the local tameny folder. On
                            // success, notifyDataSetChanged rebinds the rows, so this one now
                            // finds the file and builds a player. Failures are only logged.
                            private void download() {
                                Timber.e("downstart");
                                String[] link = msgModel.getText().split("_aud_");
                                String name = new File(link[link.length - 1]).getName();
                                StorageReference storageRef = storage.getReferenceFromUrl(Const.FBstorage_URL).child(CHATchannel_child);
                                StorageReference riversRef = storageRef.child("audio/" + name);
                                Timber.e("downslink : " + riversRef.getPath());
                                String mmFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
                                mmFileName += "/tameny/";
                                File f = new File(mmFileName);
                                f.mkdirs();
                                String thetempaudiofile = f.getPath();
                                Timber.e("downthetempaudiofile : " + thetempaudiofile);
                                Timber.e("downstart2");
                                final File localFile = new File(f, name);
                                riversRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                        viewHolder.download.setVisibility(View.GONE);
                                        viewHolder.imageView.setVisibility(View.VISIBLE);
                                        mFirebaseAdapter.notifyDataSetChanged();
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Timber.e("down task e " + e);
                                    }
                                });

                            }
                        });
                    }

                }
                ////////////////////////////////// msg is question ///////////////////////////////////
                else if (msgModel.getType() != null && msgModel.getType().equals(Const.MSG_TYPE_Q)) {
                    // Question messages are "<text>_@@_<qid>". The text is shown, and tapping the
                    // card opens that question in ViewQActivity.
                    final String[] msg = msgModel.getText().split("_@@_");
                    if (msgModel.getServerDateLong() != null) {
                        viewHolder.dateTextView.setText(Myfun.serverDateinterval(msgModel.getServerDateLong()));
                    } else {
                        viewHolder.dateTextView.setText(Myfun.dateinterval(msgModel.getDate()));
                    }

                    viewHolder.messageTextView.setText(msg[0]);

                    viewHolder.msgcard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openq(msg[1]);
                        }
                    });

                    if (msgModel.getType() != null && msgModel.getType().equals(Const.MSG_TYPE_lnk)) {
                        viewHolder.messageTextView.setTextColor(Color.BLUE);

                        viewHolder.messageTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openLink(URLUtil.guessUrl(msgModel.getText()));
                            }
                        });

                        viewHolder.messageTextView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                viewHolder.messageTextView.setTextIsSelectable(true);
                                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                cm.setText(msg[0]);
                                Myfun.SnackbarIt(getActivity().getString(R.string.linkcopy), getActivity());

                                return false;
                            }
                        });
                    }

                }else{

                    // Text, link and any other type end here and show the raw text.
                    if (msgModel.getServerDateLong() != null) {
                        viewHolder.dateTextView.setText(Myfun.serverDateinterval(msgModel.getServerDateLong()));
                    } else {
                        viewHolder.dateTextView.setText(Myfun.dateinterval(msgModel.getDate()));
                    }
                    viewHolder.messageTextView.setText(msgModel.getText().toString());
                    // Links show in blue, a tap opens URLUtil.guessUrl of the text in a browser,
                    // and a long press copies the text.
                    if (msgModel.getType() != null && msgModel.getType().equals(Const.MSG_TYPE_lnk)) {
                        viewHolder.messageTextView.setTextColor(Color.BLUE);

                        viewHolder.messageTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openLink(URLUtil.guessUrl(msgModel.getText()));
                            }
                        });

                        viewHolder.messageTextView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                viewHolder.messageTextView.setTextIsSelectable(true);
                                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                cm.setText(msgModel.getText());
                                Myfun.SnackbarIt(getActivity().getString(R.string.linkcopy), getActivity());

                                return false;
                            }
                        });
                    }else{
                        // Plain text rows copy their text on long press, with a different
                        // confirmation string from links.
                        viewHolder.messageTextView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                viewHolder.messageTextView.setTextIsSelectable(true);
                                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                cm.setText(msgModel.getText());
                                Myfun.SnackbarIt(getActivity().getString(R.string.txtcopy), getActivity());

                                return false;
                            }
                        });
                    }
                }

                // Hides the loading label once any row has been bound.
                progressBar.setVisibility(View.INVISIBLE);
            }

        };

        // Scrolls to a new message only on the first load (no fully visible item, -1) or when the
        // user was already at the bottom. For example, with 10 rows and the last visible at 9, an
        // insert at 10 gives count 11; 10 >= 10 and 9 == 10 - 1, so it scrolls.
        mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                int friendlyMessageCount = mFirebaseAdapter.getItemCount();
                int lastVisiblePosition =
                        mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                // If the recycler view is initially being loaded or the
                // user is at the bottom of the list, scroll to the bottom
                // of the list to show the newly added message.
                if (lastVisiblePosition == -1 ||
                        (positionStart >= (friendlyMessageCount - 1) &&
                                lastVisiblePosition == (positionStart - 1))) {
                    messageRecyclerView.scrollToPosition(positionStart);
                }
            }
        });
        // Reads only the token field, as a second source for scndusertoken beside the full record
        // read in onCreate.
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(CHATscnduser).child("this").child("token").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    scndusertoken = String.valueOf(dataSnapshot.getValue().toString());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Rows never change the RecyclerView's own size; up to 40 off-screen rows are kept bound
        // to cut rebinding work.
        messageRecyclerView.setHasFixedSize(true);
        messageRecyclerView.setItemViewCacheSize(40);
        messageRecyclerView.setDrawingCacheEnabled(true);
        messageRecyclerView.setLayoutManager(mLinearLayoutManager);
        messageEditText = (EditText) view.findViewById(R.id.messageEditText);
        // Non-blank text (after trim) shows the send button and hides attach and record; blank or
        // all-space text reverses this. For example, "  " still shows attach.
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.toString().trim().length() > 0) {
                    sendButton.setVisibility(View.VISIBLE);
                    addattach.setVisibility(View.GONE);
                    sendaudio.setVisibility(View.GONE);
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setVisibility(View.GONE);
                    addattach.setVisibility(View.VISIBLE);
                    sendaudio.setVisibility(View.VISIBLE);
                    sendButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The adapter is attached last, after the observer and the layout are set up.
        messageRecyclerView.setAdapter(mFirebaseAdapter);
    }

    /**
     * Formats milliseconds as mm:ss with integer division. For example, 125,999 ms gives sec 125,
     * min 2 and rest 5, so "02:05". Minutes are not capped, so one hour shows "60:00".
     */
    private String getperiodtime(int duration) {
        int sec = duration / 1000;
        int min = sec / 60;
        int rest = sec - (min * 60);
        String time = String.format("%02d", min) + ":" + String.format("%02d", rest);
        return time;
    }

    /**
     * Opens the URL with whatever app handles ACTION_VIEW, usually a browser.
     */
    private void openLink(String theurl) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(theurl));
        startActivity(browserIntent);

    }


    /**
     * Binds the layout's views to fields once per view creation; the rest of the fragment assumes
     * these are set before any listener runs.
     */
    private void initView(View view) {
        mytoolbar = (Toolbar) view.findViewById(R.id.toolbar);
        conactPhoto = (CircleImageView) view.findViewById(R.id.conact_photo);
        conactName = (MyTextView) view.findViewById(R.id.conact_name);
        messageRecyclerView = (RecyclerView) view.findViewById(R.id.messageRecyclerView);
        footer = (RelativeLayout) view.findViewById(R.id.footer);
        linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
        messageEditText = (EditText) view.findViewById(R.id.messageEditText);

        voicerecordingview = (LinearLayout) view.findViewById(R.id.voicerecordingview);
        recordPanel = (FrameLayoutFixed) view.findViewById(R.id.record_panel);
        slideText = (LinearLayout) view.findViewById(R.id.slideText);
        slideToCancelTextView = (MyTextViewsmall) view.findViewById(R.id.slideToCancelTextView);
        recordingTimeText = (MyTextViewsmall) view.findViewById(R.id.recording_time_text);

        addattach = (ImageView) view.findViewById(R.id.sendImage);
        sendButton = (ImageView) view.findViewById(R.id.sendButton);
        lytSubscrib = (LinearLayout) view.findViewById(R.id.lyt_subscrib);
        progressBar = (MyTextView) view.findViewById(R.id.progressBar);
        uploadphotopb = (SmoothProgressBar) view.findViewById(R.id.uploadphotopb);
        txtChatSubscribe = (MyTextView) view.findViewById(R.id.txt_chat_subscribe);
        sendaudio = (ImageView) view.findViewById(R.id.sendaudio);


    }


    /**
     * Makes the layout's toolbar the action bar with no title, because the peer's name and photo
     * are shown in the toolbar's own views. Both views keep live listeners on the peer's photourl
     * and displayname, so changes appear without reopening the chat. Tapping either opens the
     * profile, except for Const.Appch.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setToolBar(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(null);

        // The status bar color can only be set on API 21 and above.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            getActivity().getWindow().setStatusBarColor(getActivity().getResources().getColor(R.color.colorPrimary));
        }

        conactPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CHATscnduser.equals(Const.Appch)) {
                    openProfileActivity();

                }
            }
        });

        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(CHATscnduser).child("this").child("photourl").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // Glide needs a live activity, so updates arriving after detachment are skipped.
                if (dataSnapshot.getValue() != null && getActivity() != null) {
                    Glide.with(getActivity())
                            .load(dataSnapshot.getValue()).thumbnail(.1f)
                            .fitCenter()
                            .into(conactPhoto);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        conactName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CHATscnduser.equals(Const.Appch)) {
                    openProfileActivity();

                }
            }
        });

        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(CHATscnduser).child("this").child("displayname").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The displayname value is cast to CharSequence, so it must be stored as a string.
                conactName.setText((CharSequence) dataSnapshot.getValue());


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Sends the typed text when it is non-blank. First it adds the user to the peer's contacts, or
     * updates the existing entry's chatdate, and does the same with the peer in the user's own
     * contacts. Then it pushes the message and asks for a notification. chatdate is stored as "-"
     * followed by Myfun.getDate().
     */
    private void sendTXTmsg() {


        if (messageEditText.getText().toString().trim().length() > 0 && CHATscnduser != null) {
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(CHATscnduser).child("contacts").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (!dataSnapshot.hasChild(App.mChannel())) {
                        User user = new User(App.mChannel());
                        user.setChatdate("-" + Myfun.getDate());
                        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(CHATscnduser).child("contacts").child(App.mChannel()).setValue(user);
                    } else {


                        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(CHATscnduser).child("contacts").child(App.mChannel()).child("chatdate").setValue("-" + Myfun.getDate());

                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("contacts").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (!dataSnapshot.hasChild(CHATscnduser)) {
                        User contact = new User(CHATscnduser);
                        contact.setEmail(CHATscnduser);
                        contact.setChatdate("-" + Myfun.getDate());
                        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("contacts").child(CHATscnduser).setValue(contact);
                    } else {

                        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("contacts").child(CHATscnduser).child("chatdate").setValue("-" + Myfun.getDate());

                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            String msgtype;
            // The whole text must be one valid URL for the message to be typed as a link; text
            // with a URL inside stays a text message.
            if (isLink(messageEditText.getText().toString())) {
                msgtype = Const.MSG_TYPE_lnk;
            } else {
                msgtype = Const.MSG_TYPE_TXT;
            }
            // Arguments are the text, the device date, the sender id and the type, the same shape
            // every other send method uses.
            MsgModel msgModel = new
                    MsgModel(messageEditText.getText().toString() ,
                    Myfun.getDate(), App.mChannel(),
                    msgtype);
            // push() creates a time-ordered key, so the adapter receives the message at the end of
            // the list.
            App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(CHATchannel_child).child("chat").push().setValue(msgModel);
            // Clearing the field fires the text watcher, which hides send and shows attach and
            // record again.
            messageEditText.setText("");

            if (CHATscnduser != App.mChannel()) {
                if (CHATscnduser != App.mChannel()) {
                    notify(msgModel.getText());
                }
            }
        }
    }

    /**
     * Delegates to URLUtil.isValidUrl, which checks the scheme prefix rather than reachability.
     */
    private boolean isLink(String text) {
        return URLUtil.isValidUrl(text);
    }


    /**
     * Tints both call icons white. mutate() gives each menu item its own drawable state, so the
     * tint does not spread to other users of the same icon.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_menu, menu);
        MenuItem videocall = menu.findItem(R.id.videocall);
        Drawable videocallIcon = videocall.getIcon();
        videocallIcon.mutate().setColorFilter(getActivity().getResources().getColor(R.color.md_white_1000), PorterDuff.Mode.SRC_IN);
        videocall.setIcon(videocallIcon);
        MenuItem voicecall = menu.findItem(R.id.voicecall);
        Drawable voicecallIcon = voicecall.getIcon();
        voicecallIcon.mutate().setColorFilter(getActivity().getResources().getColor(R.color.md_white_1000), PorterDuff.Mode.SRC_IN);
        voicecall.setIcon(voicecallIcon);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Both call items hand the peer, the matching call-times child, the channel and the call type
     * to Myfun.isAvilable. A self chat does nothing and Const.Appch shows "not available"; true is
     * returned in every case so the item counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.videocall:
                if (!CHATscnduser.equals(Const.Appch)) {

                    if (!CHATscnduser.equals(App.mChannel())) {
                        //call
                        Myfun.isAvilable(CHATscnduser, Const.FB_BCHILD_VideoCallTimes, CHATchannel_child, Const.videocall, getActivity());
                    }
                } else {
                    Myfun.SnackbarIt(getActivity().getString(R.string.feature_not_availabe), getActivity());

                }
                return true;
            case R.id.voicecall:
                if (!CHATscnduser.equals(Const.Appch)) {

                    if (!CHATscnduser.equals(App.mChannel())) {
                        //call
                        Myfun.isAvilable(CHATscnduser, Const.FB_BCHILD_VoiceCallTimes, CHATchannel_child, Const.audiocall, getActivity());
                    }
                } else {
                    Myfun.SnackbarIt(getActivity().getString(R.string.feature_not_availabe), getActivity());

                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * The maximum message length comes from remote config key msg_length; intValue truncates a
     * long into an int for the filter.
     */
    private void applyRetrievedLengthLimit() {
        Long friendlyMsgLength = App.mFirebaseRemoteConfig.getLong("msg_length");
        messageEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(friendlyMsgLength.intValue())});

    }


    /**
     * Routes results by request code: invites are only logged, gallery images are compressed and
     * uploaded, documents are uploaded, and camera shots are uploaded as JPEG.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.d("MainActivity", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        if (requestCode == REQUEST_INVITE) {
            if (resultCode == Activity.RESULT_OK) {
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                Timber.d("MainActivity", "Invitations sent: " + ids.length);
            } else {
                Timber.d("MainActivity", "Failed to send invitation.");
            }
        } else if (requestCode == result_IMAGE_GALLERY) {
            // Only a successful pick with a URI is handled. The progress bar starts before the
            // type check and stops again if the check fails.
            if(data != null && data.getData() != null && resultCode == Activity.RESULT_OK){
                uploadphotopb.progressiveStart();
                uploadphotopb.setVisibility(View.VISIBLE);
                Uri uri = data.getData();
                String cppath = uri.toString().toLowerCase();
                // The check is a substring match on the lowercased URI, so a MediaStore URI
                // containing "image" passes even without a file extension.
                if (cppath.contains("image") || cppath.contains(".jpg") || cppath.contains(".jpeg") || cppath.contains(".png")) {
                    Timber.e("doc" + cppath);
                    // CompressorKt.compress gets the original result code and intent and returns
                    // the bitmap to upload; a null result uploads nothing.
                    Bitmap bmp = CompressorKt.compress(getActivity(), resultCode, data);
                    if (bmp != null) {
                        sendImage2Firebase(bmp);
                    }
                } else {
                    uploadphotopb.progressiveStop();
                    Myfun.SnackbarIt(getString(R.string.choosephoto), getActivity());
                }
            }

        } else if (requestCode == result_DOC_GALLERY) {
            // Progress starts before any checks here, so each failed branch stops it again.
            uploadphotopb.setVisibility(View.VISIBLE);
            uploadphotopb.progressiveStart();
             if(data != null && data.getData() != null && resultCode == Activity.RESULT_OK) {
                 Uri uri = data.getData();
                 String cppath = uri.toString().toLowerCase();
                 // Accepts URIs containing .pdf, .txt or .doc; .docx also passes since it contains
                 // .doc.
                 if (cppath.contains(".pdf") || cppath.contains(".txt") || cppath.contains(".doc")) {
                     Timber.e("doc" + cppath);
                     String[] pathh = cppath.split("/");
                     // The filename is the last path segment of the lowercased URI. For example,
                     // .../download/Report.PDF becomes "report.pdf", the name shown in the chat
                     // row.
                     String filename = pathh[pathh.length - 1];
                     Timber.e("filename" + filename);
                     sendfile2Firebase(uri, filename);
                 } else {
                     uploadphotopb.progressiveStop();
                     Myfun.SnackbarIt(getString(R.string.choosedoc), getActivity());
                 }
             } else uploadphotopb.progressiveStop();
        } else if (requestCode == CAMERA_REQUEST) {
            // a cancelled capture returns no data
            if (resultCode == Activity.RESULT_OK && data != null) {
                uploadphotopb.setVisibility(View.VISIBLE);
                uploadphotopb.progressiveStart();
                // Without EXTRA_OUTPUT the camera app returns only a small thumbnail bitmap under
                // the extra "data"; that thumbnail is what gets uploaded.
                Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                sendbitmap2firebase(imageBitmap);
            }
        }

    }

    /**
     * Encodes the camera bitmap as JPEG at quality 100 and streams it to <channel>/images/<date>.
     * On success it posts an image message with the download URL. On failure it shows a message,
     * but the progress bar is not stopped in that path.
     */
    private void sendbitmap2firebase(Bitmap imageBitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        StorageReference storageRef = storage.getReferenceFromUrl(Const.FBstorage_URL).child(CHATchannel_child);
        StorageReference riversRef = storageRef.child("images/" + Myfun.getDate());
        byte[] bitmapdata = baos.toByteArray();
        ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
        UploadTask uploadTask = riversRef.putStream(bs);
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // TaskSnapshot.getDownloadUrl belongs to the Storage SDK version this code is
                // built against; the URL is stored as the message text.
                Uri downloadUrl = taskSnapshot.getDownloadUrl();
                sendIMGmsg(downloadUrl);
                uploadphotopb.progressiveStop();


            }
        });
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

                Myfun.SnackbarIt(getActivity().getString(R.string.uploadfaild), getActivity());
            }
        });
    }


    /**
     * Uploads the picked content URI directly to <channel>/files/<date>. On success it stops the
     * progress bar and posts a file message carrying the filename from onActivityResult; on
     * failure it logs and shows a message.
     */
    private void sendfile2Firebase(Uri uri, final String filename) {
        StorageReference storageRef = storage.getReferenceFromUrl(Const.FBstorage_URL).child(CHATchannel_child);
        StorageReference riversRef = storageRef.child("files/" + Myfun.getDate());
        File mfile = new File(uri.getPath());
        Uri file = Uri.fromFile(mfile);
        UploadTask uploadTask = riversRef.putFile(uri);
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // Get a URL to the uploaded content
                Uri downloadUrl = taskSnapshot.getDownloadUrl();
                uploadphotopb.progressiveStop();
                sendfilemsg(downloadUrl, filename);


            }
        });
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                uploadphotopb.progressiveStop();

                Timber.e("fil" + e.toString());
                Myfun.SnackbarIt(getActivity().getString(R.string.uploadfaild), getActivity());
            }
        });
    }

    private void sendaudio2firebase(String tempaudiofil) {
        StorageReference storageRef = storage.getReferenceFromUrl(Const.FBstorage_URL).child(CHATchannel_child);
        final File mfile = new File(tempaudiofil);
        StorageReference riversRef = storageRef.child("audio/" + mfile.getName());
        Uri file = Uri.fromFile(mfile);
        UploadTask uploadTask = riversRef.putFile(file);
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                if (isAdded()) {
                    // Get a URL to the uploaded content
                    Uri downloadUrl = taskSnapshot.getDownloadUrl();
                    sendaudioemsg(downloadUrl, mfile.getName());
                    // Clearing the path marks the recording as handed off; the file itself is not
                    // deleted.
                    tempaudiofile = null;
                    uploadphotopb.progressiveStop();
                }
            }
        });
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                uploadphotopb.progressiveStop();

                Timber.e("fil" + e.toString());
                Myfun.SnackbarIt(getActivity().getString(R.string.uploadfaild), getActivity());
            }
        });
    }

    /**
     * Encodes the picked image as PNG; PNG is lossless, so the quality value 100 has no effect.
     * The bytes go to <channel>/images/<date>, and success posts an image message.
     */
    private void sendImage2Firebase(Bitmap bmp) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] data = stream.toByteArray();
        StorageReference storageRef = storage.getReferenceFromUrl(Const.FBstorage_URL).child(CHATchannel_child);
        StorageReference riversRef = storageRef.child("images/" + Myfun.getDate());
        UploadTask uploadTask = riversRef.putBytes(data);
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Uri downloadUrl = taskSnapshot.getDownloadUrl();
                sendIMGmsg(downloadUrl);
                uploadphotopb.progressiveStop();


            }
        });
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

                uploadphotopb.progressiveStop();
                Myfun.SnackbarIt(getActivity().getString(R.string.uploadfaild), getActivity());
            }
        });
    }

    //////////////////////////file url to frbs////////////////////////////////////////////////////
    private void sendfilemsg(Uri downloadUrl, final String filename) {

        // Like sendTXTmsg, this adds the user to the peer's contacts when missing, but it leaves
        // chatdate of an existing entry unchanged. The user's own contact entry for the peer is
        // written directly below without a read.
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(CHATscnduser).child("contacts").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.hasChild(App.mChannel())) {
                    User user = new User(App.mChannel());
                    user.setChatdate("-" + Myfun.getDate());
                    App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(CHATscnduser).child("contacts").child(App.mChannel()).setValue(user);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Stored as "<downloadUrl>_fil_<filename>"; populateViewHolder splits on _fil_ to show the
        // name and open the URL.
        MsgModel msgModel = new MsgModel(downloadUrl.toString() + "_fil_" + filename, Myfun.getDate(), App.mChannel()
                , Const.MSG_TYPE_fil);


        App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(CHATchannel_child).child("chat").push().setValue(msgModel);
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("contacts").child(CHATscnduser).child("chatdate").setValue("-" + Myfun.getDate());
        // Writing email each time fills in the entry even if it was never created through
        // sendTXTmsg.
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("contacts").child(CHATscnduser).child("email").setValue(CHATscnduser);

        if (CHATscnduser != App.mChannel()) {
            // The notification carries a fixed label instead of the file name.
            notify("sent file");
        }
    }

    private void sendIMGmsg(Uri downloadUrl) {
        // Same contact bookkeeping as sendfilemsg; the image message text is just the download
        // URL.
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(CHATscnduser).child("contacts").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.hasChild(App.mChannel())) {
                    User user = new User(App.mChannel());
                    user.setChatdate("-" + Myfun.getDate());
                    App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(CHATscnduser).child("contacts").child(App.mChannel()).setValue(user);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        MsgModel msgModel = new MsgModel(downloadUrl.toString(), Myfun.getDate(), App.mChannel()
                , Const.MSG_TYPE_IMG);

        App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(CHATchannel_child).child("chat").push().setValue(msgModel);
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("contacts").child(CHATscnduser).child("chatdate").setValue("-" + Myfun.getDate());
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("contacts").child(CHATscnduser).child("email").setValue(CHATscnduser);

        if (CHATscnduser != App.mChannel()) {
            if (CHATscnduser != App.mChannel()) {
                // The notification text for images is a fixed label, not the URL.
                notify("sent Image");
            }
        }
    }

    //////////////////////////audio url to frbs////////////////////////////////////////////////////
    private void sendaudioemsg(Uri downloadUrl, final String name) {

        // Same contact bookkeeping as the other upload senders. The message text is
        // "<downloadUrl>_aud_<name>", so receivers can match the local file name.
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(CHATscnduser).child("contacts").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.hasChild(App.mChannel())) {
                    User user = new User(App.mChannel());
                    user.setChatdate("-" + Myfun.getDate());
                    App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(CHATscnduser).child("contacts").child(App.mChannel()).setValue(user);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        MsgModel msgModel = new MsgModel(downloadUrl.toString() + "_aud_" + name, Myfun.getDate(), App.mChannel()
                , Const.MSG_TYPE_AUD);

        App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(CHATchannel_child).child("chat").push().setValue(msgModel);
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("contacts").child(CHATscnduser).child("chatdate").setValue("-" + Myfun.getDate());
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("contacts").child(CHATscnduser).child("email").setValue(CHATscnduser);

        if (CHATscnduser != App.mChannel()) {
            notify("sent message");
        }
    }


    /**
     * Required by GoogleApiClient.OnConnectionFailedListener; it only logs the failed result.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Timber.d("MainActivity", "onConnectionFailed:" + connectionResult);
    }

////////////////////get the url to photo from gallery///////////////////////////////////////////////////////////////

    private void getImageFromLocalStorage() {
        // ACTION_PICK on MediaStore images returns a content URI, which onActivityResult checks
        // under result_IMAGE_GALLERY.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, result_IMAGE_GALLERY);
    }

    /**
     * Offers every MIME type through a chooser; onActivityResult filters the choice afterwards by
     * extension in the URI.
     */
    private void getDocFromLocalStorage() {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.getdoc)), result_DOC_GALLERY);
    }

    /**
     * Passes the peer id under the extra "scnduser"; nothing is opened while the peer is unknown.
     */
    private void openProfileActivity() {
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("scnduser", CHATscnduser);
        if (CHATscnduser != null) {
            startActivity(intent);
        }
    }

    /**
     * Sends the peer's token, the user's id and display name from TamenyPrefs, the peer id, the
     * channel and the text through the app's API to trigger a push notification. The call is
     * asynchronous; a response is ignored and a failure is only logged.
     */
    public void notify(String msg) {
        TamenyPrefs.get(getActivity()).getApi().msg(new chatMsg(scndusertoken, App.mChannel(), TamenyPrefs.get(getActivity()).getUser().getDisplayname(), CHATscnduser, CHATchannel_child, msg)).enqueue(new Callback<notificationResponse>() {
            @Override
            public void onResponse(Call<notificationResponse> call, Response<notificationResponse> response) {
             }

            @Override
            public void onFailure(Call<notificationResponse> call, Throwable throwable) {
                Timber.e(throwable);
            }
        });
    }


    //////////////////////////// Calls For Permitions///////////////////////
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Handles permissions requested through the fragment. A document-read grant opens the
        // picker at once and a camera grant opens the camera; the other grants call getPermissions
        // again to ask for whatever is still missing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getDocFromLocalStorage();
                    getPermissions();
                }
                break;
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getPermissions();
                }

                break;
            case MY_PERMISSIONS_REQUEST_CAMERA:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getImagefromcam();
                }
                break;
            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getPermissions();
                }
                break;
        }


    }

    //call open camera intent
    private void getphoto() {
        // The camera intent is only started when some app can handle it; otherwise the tap does
        // nothing.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        }
    }

    ///////////////////////////////////////////////////////////
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Lookups run in field initializers, which execute after super(v) sets itemView. A layout
         * without a given id leaves that field null, which is why setIsSender null-checks each
         * view.
         */
        public TextView messageTextView = ((TextView) itemView.findViewById(R.id.messageTextView));
        public TextView dateTextView = ((TextView) itemView.findViewById(R.id.dateTextView));
        public LinearLayout mlinearLayout = ((LinearLayout) itemView.findViewById(R.id.mymessage));
        public ImageView imageView = (ImageView) itemView.findViewById(R.id.imagemsgview);
        CardView msgcard = (CardView) itemView.findViewById(R.id.msgcard);
        private ImageView seenview = (ImageView) itemView.findViewById(R.id.seen);
        ImageView download = (ImageView) itemView.findViewById(R.id.download);
        SeekBar seekBar = (SeekBar) itemView.findViewById(R.id.seekbar);
        /**
         * Player for audio rows, kept here so rebinding can release the old one and the progress
         * loop can tell it was replaced.
         */
        MediaPlayer player;

        public MessageViewHolder(View v) {
            super(v);
        }

        /**
         * Own messages sit right on a blue card and received ones sit left on a grey card. Both
         * cards get background alpha 100 of 255 and no elevation, and the text is white or black
         * by Const.Darktheme for both sides.
         */
        public void setIsSender(Boolean isSender) {
            if (isSender) {
                if (mlinearLayout != null) mlinearLayout.setGravity(Gravity.RIGHT);
                if (msgcard != null) {
                    msgcard.setCardBackgroundColor(Color.rgb(0, 182, 252));
                    msgcard.getBackground().setAlpha(100);
                    msgcard.setCardElevation(0f);
                }
                if (messageTextView != null) {
                    if (Const.Darktheme) {
                        messageTextView.setTextColor(Color.WHITE);
                    } else {
                        messageTextView.setTextColor(Color.BLACK);
                    }
                }
            } else {
                if (mlinearLayout != null) mlinearLayout.setGravity(Gravity.LEFT);
                if (msgcard != null) {
                    msgcard.setCardBackgroundColor(Color.rgb(220, 220, 220));
                    msgcard.getBackground().setAlpha(100);
                    msgcard.setCardElevation(0f);
                }
                if (messageTextView != null) {
                    if (Const.Darktheme) {
                        messageTextView.setTextColor(Color.WHITE);
                    } else {
                        messageTextView.setTextColor(Color.BLACK);
                    }
                }
            }
        }



    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void openq(String qid) {
        // Opens the question by id with isarray false, the single-question mode of ViewQActivity.
        Intent intent = new Intent(getActivity(), ViewQActivity.class);
        intent.putExtra("qid", qid);
        intent.putExtra("isarray", false);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFirebaseAdapter != null) {
            // cleanup detaches the FirebaseUI adapter's database listener so it stops receiving
            // updates after the fragment is gone.
            mFirebaseAdapter.cleanup();
        }
    }

////////////////////////////// Custom Adapter for grid view//////////////////////////////////////

    private class baseAdapter extends BaseAdapter {
        /**
         * Supplies the four fixed tiles of the attachment sheet. Positions 0 to 3 must stay in the
         * same order as the switch in dialogitup, which acts on position alone.
         */
        private LayoutInflater layoutInflater;

        public baseAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder;

            // Reuses a recycled tile view through the ViewHolder stored in its tag and inflates
            // only when nothing can be reused.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.item_grid, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textView = (TextView) view.findViewById(R.id.text_view);
                viewHolder.imageView = (ImageView) view.findViewById(R.id.image_view);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            Context context = parent.getContext();
            switch (position) {
                case 0:
                    viewHolder.textView.setText(context.getString(R.string.camera));
                    viewHolder.imageView.setImageResource(R.drawable.ic_camera_black_24dp);
                    break;
                case 1:
                    viewHolder.textView.setText(context.getString(R.string.gallery));
                    viewHolder.imageView.setImageResource(R.drawable.ic_insert_photo_blue_24dp);
                    break;
                case 2:
                    viewHolder.textView.setText(context.getString(R.string.file));
                    viewHolder.imageView.setImageResource(R.drawable.ic_insert_drive_file_black_24dp);
                    break;
                case 3:
                    viewHolder.textView.setText(context.getString(R.string.back));
                    viewHolder.imageView.setImageResource(R.drawable.ic_arrow_downward_black_24dp);
                    break;

            }

            return view;
        }

        class ViewHolder {
            TextView textView;
            ImageView imageView;
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Clears the messages TamenyPrefs keeps, every time the fragment starts; it uses the
        // application context, so it works even before an activity is available.
        TamenyPrefs.get(App.getAppContext()).clearMessages();
    }
}
