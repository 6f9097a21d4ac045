/*
 * Shows the user's point balance, personal code and a per-source breakdown of points, all read
 * live from Firebase Realtime Database under the user's channel. onCreate picks the theme from
 * stored prefs, builds a Google API client and attaches four value listeners whose callbacks fill
 * the text views; onDestroy detaches the same four. The code listener stores the code in mCode,
 * which the share and Google invite paths append to their deep links, so those links depend on
 * that callback having already run. The Google invite result returns through onActivityResult,
 * matched by REQUEST_INVITE.
 */
package com.tallelia.tamenyapp.UI;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.ExtensionsKt;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.TamenyPrefs;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.MyViews.MyButton;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import timber.log.Timber;

public class PointsActivity extends AppCompatActivity
        implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Links the invite started in sendGoogleInvitation to its result in onActivityResult; both
     * places read this field, so they always agree.
     */
    private int REQUEST_INVITE = 123;
    private MyButton lytPoints;
    /**
     * Set only by the code listener and read later by the share and Google invite paths when
     * building their links.
     */
    String mCode;
    TextView likeView, askView, ansView, refView, prfilView, callView, baseView;
    private GoogleApiClient mGoogleApiClient;
    private TamenyPrefs tamenyPrefs;
    /**
     * Toolbar color resource matching the theme picked in onCreate.
     */
    private int maincolor = 0;
    // The live listeners, removed in onDestroy.
    private DatabaseReference pointsRef, codeRef, historyRef;
    private ValueEventListener pointsListener, createCodeListener, codeListener, historyListener;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tamenyPrefs = TamenyPrefs.get(this);
        // The theme has to be set before setContentView so the inflated layout uses it; the dark
        // flag comes from the user stored in prefs.
        if (tamenyPrefs.getUser().isDark()) {
            setTheme(R.style.Holo);
            maincolor = R.color.mytoolbarcolord;
        } else {
            setTheme(R.style.AppTheme);
            maincolor = R.color.mytoolbarcolor;
        }
        setContentView(R.layout.activity_points);
        setUpGoogleApp();
        Myfun.calcPoints();


        final TextView pointsView = (TextView) findViewById(R.id.points_view);
        final TextView code = (TextView) findViewById(R.id.code_view);
        likeView = (TextView) findViewById(R.id.likeview);
        askView = (TextView) findViewById(R.id.askview);
        ansView = (TextView) findViewById(R.id.ansview);
        refView = (TextView) findViewById(R.id.refview);
        prfilView = (TextView) findViewById(R.id.prflview);
        callView = (TextView) findViewById(R.id.callview);
        baseView = (TextView) findViewById(R.id.baseview);

        lytPoints = (MyButton) findViewById(R.id.btn_getpoints);
        lytPoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(PointsActivity.this, GetPointsActivity.class));
            }
        });

        //Points
        pointsRef = App.mFirebaseDatabaseReference()
                .child("USRS").child("DATAUSRS").child(App.mChannel())
                .child("this").child("points");
        // addValueEventListener returns the listener it was given, kept here so onDestroy can
        // detach it; Firebase calls it once with the current value and again on every change.
        pointsListener = pointsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // toString shows whatever type is stored, for example a Long as its digits; if
                    // the node is missing the view keeps its layout text.
                    pointsView.setText((dataSnapshot.getValue()).toString());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });


        //Create Code
        codeRef = App.mFirebaseDatabaseReference().child("USRS").child("CODES")
                .child(App.mChannel());
        // This listener and codeListener watch the same node: when it is absent this one asks
        // Myfun.Create_UCode for a code, and if that call writes the node, codeListener's next
        // callback shows it.
        createCodeListener = codeRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (!dataSnapshot.exists()) {
                            Myfun.Create_UCode();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });


        //Code
        codeListener = codeRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            // The node is read as a String, so the stored code is expected to be
                            // text.
                            mCode = dataSnapshot.getValue(String.class);
                            code.setText(getString(R.string.your_code) + mCode);
                            // The long-click handler is replaced on each update and reads mCode
                            // when clicked, so it copies the latest code.
                            code.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                    cm.setText(mCode);

                                    Myfun.SnackbarIt(getString(R.string.copied), PointsActivity.this);

                                    // Returning false leaves the long click unconsumed, so other
                                    // long-click handling on the view can still run.
                                    return false;
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });


        //HISTORY

        historyRef = App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel())
                .child(Const.FB_CHILD_History);
        historyListener = historyRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Totals start at zero on every callback, so entries removed from the history node
                // drop out of the sums.
                int call = 0, like = 0, base = 0, ask = 0, answr = 0, prfl = 0, ref = 0;
                for (DataSnapshot d : dataSnapshot.getChildren()) {
                    String key = d.getKey();
                    // Keys are matched by substring in this order and the first match wins, so a
                    // key containing both "Call" and "Ref" counts only toward call; keys matching
                    // none are ignored. For example, children Call_1 = -5 and Call_2 = -3 give
                    // call = -8.
                    if (key.contains("Call")) {
                        int a = d.getValue(Integer.class);
                        call += a;

                    } else if (key.contains("Ref")) {
                        int a = d.getValue(Integer.class);
                        ref += a;

                    } else if (key.contains("FRST_LOG")) {
                        int a = d.getValue(Integer.class);
                        base += a;
                    } else if (key.contains("answer")) {
                        int a = d.getValue(Integer.class);
                        answr += a;
                    } else if (key.contains("Prfl")) {
                        int a = d.getValue(Integer.class);
                        prfl += a;
                    } else if (key.contains("LIK")) {
                        int a = d.getValue(Integer.class);
                        like += a;
                    } else if (key.contains("Ask")) {
                        int a = d.getValue(Integer.class);
                        ask += a;
                    }
                }

                // A zero total hides its row instead of showing "0"; a later entry shows it again.
                if (like != 0) {
                    likeView.setText(getString(R.string.you_earned_from_like) + like + getString(R.string.le));
                    likeView.setVisibility(View.VISIBLE);
                } else likeView.setVisibility(View.GONE);
                if (ask != 0) {
                    // Math.abs shows the magnitude, so a total of -10 is shown as 10.
                    askView.setText(getString(R.string.you_spend_on_asking) + Math.abs(ask) + getString(R.string.le));
                    askView.setVisibility(View.VISIBLE);
                } else askView.setVisibility(View.GONE);
                if (answr != 0) {
                    ansView.setText(getString(R.string.you_earned_from_answering) + answr + getString(R.string.le));
                    ansView.setVisibility(View.VISIBLE);
                } else ansView.setVisibility(View.GONE);

                // Unlike the other rows, the referral row is never hidden; a zero total is written
                // out as "0".
                if (ref != 0) {
                    refView.setText(getString(R.string.you_earned_from_sharing) + ref + getString(R.string.le));
                } else
                    refView.setText(getString(R.string.you_earned_from_sharing) + "0" + getString(R.string.le));
                if (prfl != 0) {
                    prfilView.setText(getString(R.string.you_earned_from_completing_profile) + prfl + getString(R.string.le));
                    prfilView.setVisibility(View.VISIBLE);
                } else prfilView.setVisibility(View.GONE);

                if (base != 0) {
                    baseView.setText(getString(R.string.Tameny_gave_you_points) + base + getString(R.string.le));
                    baseView.setVisibility(View.VISIBLE);
                } else baseView.setVisibility(View.GONE);

                if (call != 0) {
                    // With the call example above, -8 is shown as 8.
                    callView.setText(getString(R.string.you_spend_on_calling) + Math.abs(call) + getString(R.string.le));
                    callView.setVisibility(View.VISIBLE);
                } else callView.setVisibility(View.GONE);

                //UPDATE SP POINTS
                Myfun.calcPoints();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * enableAutoManage ties connecting and disconnecting the client to this activity's lifecycle
     * and sends connection failures to onConnectionFailed here.
     */
    private void setUpGoogleApp() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .addApi(AppInvite.API)
                .build();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.d("onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Results for other request codes get only the super call.
        if (requestCode == REQUEST_INVITE) {
            if (resultCode == RESULT_OK) {
                // Get the invitation IDs of all sent messages
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                // Each sent invitation ID is only logged; nothing else is stored.
                for (String id : ids) {
                    Timber.d("onActivityResult: sent invitation " + id);
                }
            } else {
                // Any result other than RESULT_OK, including the user backing out, shows the
                // failure message anchored to the points button.
                Snackbar.make(lytPoints, getString(R.string.faild), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Views whose ids are not listed fall through and nothing happens.
        switch (view.getId()) {
            case R.id.share:
                shareTameny();
                break;
            case R.id.shf:
                sendFacebookInvite();
                break;
            case R.id.googleinvite:
                sendGoogleInvitation();
                break;
        }
    }


    private void sendFacebookInvite() {
        // The callbacks registered below are empty, so success, cancel and error are not acted on.
        final AppInviteDialog appInviteDialog = new AppInviteDialog(this);
        // When the invite dialog cannot be shown, the message is posted on this screen.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl("https://fb.me/YOUR_FB_APP_LINK_ID")
                    .setPreviewImageUrl("https://firebasestorage.googleapis.com/v0/b/YOUR_BUCKET.appspot.com/o/s1.png?alt=media&token=YOUR_STORAGE_TOKEN")
                    .build();
            CallbackManager callbackManager = CallbackManager.Factory.create();
            appInviteDialog.registerCallback(callbackManager,
                    new FacebookCallback<AppInviteDialog.Result>() {
                        @Override
                        public void onSuccess(AppInviteDialog.Result result) {
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException e) {
                        }
                    });

            // The content carries a fixed app link and preview image, with no personal code in it.
            AppInviteDialog.show(this, content);
        } else {
            Myfun.SnackbarIt(getString(R.string.something_wrong), this);
        }
    }

    private void shareTameny() {

        // The personal code from mCode is the last path segment of the link, the same form used by
        // sendGoogleInvitation.
        String deepLink = "https://app.pointsapp.example/invite/" + mCode;
        // The link, invitation text, description and preview image URL are passed to the shared
        // helper, which builds and launches the share.
        ExtensionsKt.shareDynamicLink(this,
                deepLink,
                getString(R.string.invitation_message),
                getString(R.string.tameny_description),
                "https://firebasestorage.googleapis.com/v0/b/YOUR_BUCKET.appspot.com/o/s1.png?alt=media&token=YOUR_STORAGE_TOKEN",
                false);
    }

    private void sendGoogleInvitation() {
        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                .setMessage(getString(R.string.invitation_message))
                .setDeepLink(Uri.parse("https://app.pointsapp.example/invite/" + mCode))
                .setCallToActionText(getString(R.string.invitation_cta))
                .build();
        // Started for a result so onActivityResult can log the sent IDs or report failure.
        startActivityForResult(intent, REQUEST_INVITE);
    }

    /**
     * Connection failures are ignored; the invite paths do not check whether the client connected.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each listener attached in onCreate is removed from its own reference; codeRef carries
        // two, so both are detached, which stops callbacks from touching views after the activity
        // is gone.
        pointsRef.removeEventListener(pointsListener);
        codeRef.removeEventListener(createCodeListener);
        codeRef.removeEventListener(codeListener);
        historyRef.removeEventListener(historyListener);
    }

}
