/*
 * Presents a two-tab sign-in screen that turns a Twitter, Facebook, Google or email/password login
 * into a Firebase sign-in, then hands off to SplashActivity. onCreate sets up Twitter through
 * Fabric before inflating the layout, then wires the pager, the Google API client and the Facebook
 * and Google buttons. onStart reads any pending dynamic link and keeps its last path segment in
 * ref. Each provider callback turns its token into an AuthCredential for signInWithCredential, and
 * success goes through openSplashActivity, which forwards ref. onActivityResult is the shared
 * return point for the Facebook, Twitter and Google flows, and the shared progress bar is started
 * when a login begins and stopped in the completion branches.
 */
package com.tallelia.tamenyapp.UI;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.tallelia.tamenyapp.App;
import com.tallelia.tamenyapp.ExtensionsKt;
import com.tallelia.tamenyapp.R;
import com.tallelia.tamenyapp.TamenyPrefs;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.astuetz.PagerSlidingTabStrip;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appinvite.FirebaseAppInvite;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import io.fabric.sdk.android.Fabric;

import timber.log.Timber;

public class LoginActivity extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener,
        View.OnClickListener {

    /**
     * Request code sent with the Google sign-in intent; onActivityResult compares requestCode
     * against it to tell the Google result apart from the Facebook and Twitter results that arrive
     * through the same callback.
     */
    private static final int RC_SIGN_IN = 9001;
    private ViewPager pager;
    Intent intentm, intentp;
    private PagerSlidingTabStrip tabs;

    private TextView tabby;
    private GoogleApiClient mGoogleApiClient;
    private SignInButton mSignInButton;
    /**
     * Progress bar shared by every login flow: each flow makes it visible and calls
     * progressiveStart before its network call, and calls progressiveStop in its completion
     * callback.
     */
    private SmoothProgressBar uploadimagepb;
    /**
     * Kept as a field because onActivityResult has to pass activity results to this button before
     * its Twitter callback can fire.
     */
    private TwitterLoginButton mLoginButton;
    private TextView emailtxtview;
    private TextView passtxtview;
    /**
     * Filled by getDataFromTextView: the email is trimmed, but the password is kept as typed, so
     * spaces count toward its length check in isDataOk.
     */
    private String typedemail;
    private String typedpassword;
    /**
     * Created in setUpFacebookLogin; onActivityResult calls it unconditionally, so that setup must
     * run in onCreate before any result can arrive.
     */
    private CallbackManager callbackManager;
    private String userName;
    /**
     * Referral segment from a dynamic link, set in onStart only when both an invitation and a deep
     * link are present; openSplashActivity adds it as the "ref" extra only when it is non-null.
     */
    String ref;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Twitter is registered with Fabric before setContentView because the layout inflates the
        // TwitterLoginButton, which depends on that setup.
        TwitterAuthConfig twitterAuthConfig = new TwitterAuthConfig(Const.T_Consumer_Key,Const.T_Consumer_Secret);
        Fabric.with(this, new Twitter(twitterAuthConfig));

        setContentView(R.layout.activity_login);
        mLoginButton = (TwitterLoginButton) findViewById(R.id.button_twitter_login);
        uploadimagepb = (SmoothProgressBar) findViewById(R.id.pb_loading_login_pb);
        // Replaces the bar's indeterminate drawable with a smooth-progress drawable that uses an
        // accelerating interpolator.
        uploadimagepb.setIndeterminateDrawable(
                new SmoothProgressDrawable.Builder(this)
                        .interpolator(new AccelerateInterpolator())
                        .build()
        );

        // On success the bar is shown and the session goes to handleTwitterSession; on failure the
        // error is only logged, and the bar was never started on that path.
        mLoginButton.setCallback(new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Timber.e("twitterLogin:success" + result);
                uploadimagepb.setVisibility(View.VISIBLE);
                uploadimagepb.progressiveStart();
                handleTwitterSession(result.data);
            }

            @Override
            public void failure(TwitterException exception) {

                Timber.e("twitterLogin:failure" + exception);
            }
        });
        // setGoogleAPP must run before the Google button can be tapped, because that button's
        // click handler reads mGoogleApiClient to build the sign-in intent.
        initPager();
        setGoogleAPP();
        setUpFacebookLogin();
        setUpGoogleLogin();



    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start. A user already marked as logged in is sent straight on; otherwise
        // any invitation link is read so its referral segment can travel with the later sign-in.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // The logged-in check comes before the link data is examined, so a
                        // returning user skips this screen even when there is no link; finish
                        // removes the login screen from the back stack.
                        if (TamenyPrefs.get(LoginActivity.this).isLoggedIn()) {
                            Timber.e("finish:");
                            startActivity(new Intent(LoginActivity.this,SplashActivity.class));
                            finish();
                        } else {
                            // Null means the launching intent carried no dynamic link, so ref
                            // stays null.
                            if (pendingDynamicLinkData == null) {
                                Timber.d(">>>> getInvitation: no data");
                                return;
                            }
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            FirebaseAppInvite invite = FirebaseAppInvite.getInvitation(pendingDynamicLinkData);
                            if (invite != null) {
                                String invitationId = invite.getInvitationId();
                                Timber.e("invitationId is ", invitationId);
                                if (deepLink != null) {
                                    Timber.e("deepLink:" + deepLink);
                                    // getLastPathSegment takes the part after the final slash, so
                                    // a link path of /invite/abc123 gives ref "abc123".
                                    ref = deepLink.getLastPathSegment();
                                    Timber.e("ref is " + ref);

                                }
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Timber.w(">>>> getDynamicLink:onFailure", e);
                    }
                });

    }

    /**
     * Opens Google's account picker through the client built in setGoogleAPP; the chosen account
     * comes back through onActivityResult under RC_SIGN_IN.
     */
    private void setUpGoogleLogin() {
        mSignInButton = (SignInButton) findViewById(R.id.google_sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });
    }

    /**
     * Asks Facebook for the email and public_profile permissions. A success hands the access token
     * to handleFacebookAccessToken, while cancel and error both stop the bar and show the same
     * sign-in-failed message.
     */
    private void setUpFacebookLogin() {
        callbackManager = CallbackManager.Factory.create();

        LoginButton loginButton = (LoginButton) findViewById(R.id.connectWithFbButton);
        loginButton.setReadPermissions("email", "public_profile");
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                uploadimagepb.setVisibility(View.VISIBLE);
                uploadimagepb.progressiveStart();
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                uploadimagepb.progressiveStop();
                Myfun.SnackbarIt(getString(R.string.signin_failed), LoginActivity.this);

            }

            @Override
            public void onError(FacebookException error) {
                uploadimagepb.progressiveStop();
                Timber.e("facebook login" + error);
                Myfun.SnackbarIt(getString(R.string.signin_failed), LoginActivity.this);
            }
        });
    }
    /**
     * Exchanges the Facebook token for a Firebase credential. Any failure while online is reported
     * with the account_with_same_email message, and a failure while offline with no_internet;
     * success goes through openSplashActivity.
     */
    private void handleFacebookAccessToken(AccessToken token) {

        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        App.mFirebaseAuth().signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        uploadimagepb.progressiveStop();
                        Timber.d("signInWithCredential:onComplete:" + task.isSuccessful());
                        if (!task.isSuccessful()) {
                            Timber.e("signInWithCredential" + task.getException());
                            if (isNetworkAvailable()) {
                                Myfun.SnackbarIt(getString(R.string.account_with_same_email), LoginActivity.this);
                            } else {
                                Myfun.SnackbarIt(getString(R.string.no_internet), LoginActivity.this);
                            }
                        } else {
                            openSplashActivity();
                        }
                    }
                });
    }

    /**
     * requestIdToken with the web client id is what makes getIdToken available in
     * firebaseAuthWithGoogle. enableAutoManage ties the client's connection to this activity's
     * lifecycle and sends connection errors to onConnectionFailed.
     */
    private void setGoogleAPP() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * Binds the two login pages to the tab strip. An offscreen limit of 2 keeps both pages
     * attached, and the page-change and reselect listeners do nothing.
     */
    private void initPager() {
        mPagerAdapter pagerAdapter = new mPagerAdapter(this);
        pager = (ViewPager) findViewById(R.id.viewPager);

        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(2);
        android.support.v4.view.ViewPager.OnPageChangeListener mPageChangeListener = new android.support.v4.view.ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        pager.addOnPageChangeListener(mPageChangeListener);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        tabs.setShouldExpand(true);
        tabs.setViewPager(pager);
        tabs.setOnPageChangeListener(mPageChangeListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tabs.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        tabs.setOnTabReselectedListener(new PagerSlidingTabStrip.OnTabReselectedListener() {
            @Override
            public void onTabReselected(int position) {

            }
        });

    }

    /**
     * Builds no pages of its own: instantiateItem returns views that already exist in the activity
     * layout, found by id, so isViewFromObject can compare by identity. getCount follows TITLES,
     * which has two entries.
     */
    class mPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {

        public android.widget.FrameLayout customLayout;
        public android.widget.TextView title;
        /**
         * Filled with the enclosing activity's getString, so the adapter can only be built once
         * the activity has resources; initPager builds it during onCreate.
         */
        private String[] TITLES = {getString(R.string.fastlogin_tap), getString(R.string.loginwithmail_tap)};
        private Context mContext;

        public mPagerAdapter(Context context) {
            super();
            this.mContext = context;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // getCount keeps position at 0 or 1, mapping to the quick-login page and the email
            // page.
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.id.pagelogin;
                    break;
                case 1:
                    resId = R.id.pagesignup;
                    break;
            }
            return findViewById(resId);
        }


        @Override
        public int getCount() {
            return TITLES.length;
        }


        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }


        /**
         * Each call inflates a fresh tab and overwrites customLayout and title, so those fields
         * hold only the last tab built; tabSelected and tabUnselected look the title up in the
         * view they are given instead.
         */
        @Override
        public View getCustomTabView(ViewGroup parent, int position) {
            customLayout = (android.widget.FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.custom_tab, parent, false);
            title = (TextView) customLayout.findViewById(R.id.title);
            title.setText(TITLES[position]);


            return customLayout;
        }

        @Override
        public void tabSelected(View v) {
            ((android.widget.TextView) v.findViewById(R.id.title)).setTextColor(Color.WHITE);
        }

        @Override
        public void tabUnselected(View v) {
            ((android.widget.TextView) v.findViewById(R.id.title)).setTextColor(Color.GRAY);
        }

    }


    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    /**
     * Both email actions check connectivity first and show the no_internet message instead of
     * calling Firebase when offline.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.emailsignin:


                if (isNetworkAvailable()) {
                    EmailSignIn();
                } else {
                    Myfun.SnackbarIt(getString(R.string.no_internet), LoginActivity.this);
                }

                break;
            case R.id.emailsignup:

                if (isNetworkAvailable()) {
                    EmailSignUp();
                } else {
                    Myfun.SnackbarIt(getString(R.string.no_internet), LoginActivity.this);
                }
                break;

        }
    }

    /**
     * Signs in with email and password, but only a user whose email is verified goes on to the
     * splash screen. An unverified user is signed out at once and offered a snackbar action that
     * resends the verification email.
     */
    private void EmailSignIn() {
        getDataFromTextView();
        if (isDataOk()) {
            uploadimagepb.setVisibility(View.VISIBLE);
            uploadimagepb.progressiveStart();

            App.mFirebaseAuth().signInWithEmailAndPassword(typedemail, typedpassword)
                    .addOnSuccessListener(LoginActivity.this, new OnSuccessListener<AuthResult>() {
                        @Override
                        public void onSuccess(AuthResult authResult) {

                            if (authResult.getUser().isEmailVerified()) {
                                // email is verified, so just proceed to the splash activity
                                uploadimagepb.progressiveStop();
                                openSplashActivity();
                            } else {
                                // email is not verified, sign out and offer to send the verification email
                                FirebaseAuth.getInstance().signOut();
                                Myfun.SnackbarIt3(getString(R.string.email_not_verfied), getString(R.string.send_verf_mail))
                                        .actionListener(new ActionClickListener() {
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                // Uses the user captured from the sign-in result,
                                                // and sends the email only while that reference is
                                                // non-null.
                                                if (authResult.getUser() != null)
                                                    authResult.getUser().sendEmailVerification();
                                            }
                                        })
                                        .show(LoginActivity.this);
                                uploadimagepb.progressiveStop();
                            }
                        }
                    })
                    .addOnFailureListener(LoginActivity.this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            uploadimagepb.progressiveStop();
                            // Any sign-in failure is reported with the same
                            // check-email-and-password message, whatever its cause.
                            Myfun.SnackbarIt(getString(R.string.email_password_correct), LoginActivity.this);

                        }
                    });

        }
    }

    /**
     * Creates the account, clears the password field, shows signup_done and sends a verification
     * email. The user is not sent on; they must verify and then sign in through EmailSignIn, which
     * rejects unverified emails. Any failure is reported as email_used_before.
     */
    private void EmailSignUp() {
        getDataFromTextView();
        if (isDataOk()) {
            uploadimagepb.setVisibility(View.VISIBLE);
            uploadimagepb.progressiveStart();

            App.mFirebaseAuth().createUserWithEmailAndPassword(typedemail, typedpassword)
                    .addOnSuccessListener(LoginActivity.this, new OnSuccessListener<AuthResult>() {
                        @Override
                        public void onSuccess(AuthResult authResult) {
                            Timber.e("done " + authResult);
                            passtxtview.setText("");

                            Myfun.SnackbarIt(getString(R.string.signup_done), LoginActivity.this);
                            uploadimagepb.progressiveStop();
                            authResult.getUser().sendEmailVerification();// this is for sending emailverify
                        }
                    })
                    .addOnFailureListener(LoginActivity.this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Timber.e("failed" + e);
                            uploadimagepb.progressiveStop();

                            Myfun.SnackbarIt(getString(R.string.email_used_before), LoginActivity.this);
                        }
                    });
        }
    }

    /**
     * Looks the fields up again on every call; sign-in and sign-up both read these same two
     * fields.
     */
    private void getDataFromTextView() {

        emailtxtview = (TextView) findViewById(R.id.emaillogintxtview);
        typedemail = emailtxtview.getText().toString().trim();
        passtxtview = (TextView) findViewById(R.id.passlogintxtview);
        typedpassword = passtxtview.getText().toString();

    }


    /**
     * Email is checked first, so at most one message is shown. The password needs more than 7
     * characters: a 7-character password fails with the password_8 message, and an 8-character one
     * passes.
     */
    private boolean isDataOk() {

        boolean valid = false;
        if (Myfun.isValidEmail(typedemail)) {
            if (typedpassword.length() > 7) {
                valid = true;
            } else {
                Myfun.SnackbarIt(getString(R.string.password_8), LoginActivity.this);
            }
        } else {

            Myfun.SnackbarIt(getString(R.string.mail_notvalid), LoginActivity.this);
        }

        return valid;
    }


    /**
     * Every result goes to both the Facebook callback manager and the Twitter button before the
     * Google branch, which is taken only for RC_SIGN_IN.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        mLoginButton.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            uploadimagepb.setVisibility(View.VISIBLE);
            uploadimagepb.progressiveStart();
            // The result is read before the cancel check; a cancelled picker stops the bar and
            // shows nothing.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // RESULT_CANCELED means the user backed out of the Google picker.
            // The bar started just above is stopped, and no message is shown.
            if (resultCode == RESULT_CANCELED) {
                uploadimagepb.progressiveStop();
            } else {
                // Success hands the account to firebaseAuthWithGoogle, which restarts the bar and
                // stops it on completion. Failure stops the bar and, when online, is only logged;
                // offline it shows no_internet.
                if (result.isSuccess()) {

                    GoogleSignInAccount account = result.getSignInAccount();
                    firebaseAuthWithGoogle(account);
                } else {
                    uploadimagepb.progressiveStop();
                    Timber.e("Google Sign In failed." + result.toString() + " " + resultCode + " " + data);

                    if (isNetworkAvailable()) {
                        Timber.e("Google Sign In failed." + result.toString() + " " + resultCode + " " + data);
                    } else {
                        Myfun.SnackbarIt(getString(R.string.no_internet), LoginActivity.this);
                    }
                }
            }
        }
    }

    /**
     * Reached through enableAutoManage when the Play services connection fails; the user sees a
     * short toast and nothing else changes.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Timber.d("onConnectionFailed:" + connectionResult);
        Toast.makeText(this, "Google Play Services error.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the ID token requested in setGoogleAPP; the null second argument means no access token
     * is passed. Failure messages follow the same online and offline split as the Facebook path.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Timber.d("firebaseAuthWithGooogle:" + acct.getId());

        uploadimagepb.setVisibility(View.VISIBLE);
        uploadimagepb.progressiveStart();
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        App.mFirebaseAuth().signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Timber.d("signInWithCredential:onComplete:" + task.isSuccessful());
                        uploadimagepb.progressiveStop();
                        if (!task.isSuccessful()) {
                            Timber.e("signInWithCredential", task.getException());
                            if (isNetworkAvailable()) {
                                Myfun.SnackbarIt(getString(R.string.account_with_same_email), LoginActivity.this);
                            } else {
                                Myfun.SnackbarIt(getString(R.string.no_internet), LoginActivity.this);
                            }
                        } else {
                            openSplashActivity();
                        }
                    }
                });
    }

    /**
     * Shared exit after every successful sign-in; finish drops the login screen so Back does not
     * return to it.
     */
    private void openSplashActivity() {
        Intent intent = new Intent(this, SplashActivity.class);
        if (ref != null) {
            intent.putExtra("ref", ref);

        }
        startActivity(intent);
        finish();
    }

    /**
     * TwitterAuthProvider needs both the session token and its secret. A failure while online
     * shows the generic signin_failed message, not the same-email message used for Facebook and
     * Google.
     */
    private void handleTwitterSession(TwitterSession session) {
        Timber.d("handleTwitterSession:" + session);


        AuthCredential credential = TwitterAuthProvider.getCredential(
                session.getAuthToken().token,
                session.getAuthToken().secret);


        App.mFirebaseAuth().signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Timber.d("signInWithCredential:onComplete:" + task.isSuccessful());
                        uploadimagepb.progressiveStop();

                        if (!task.isSuccessful()) {
                            Timber.e("signInWithCredential", task.getException());
                            if (isNetworkAvailable()) {
                                Myfun.SnackbarIt(getString(R.string.signin_failed), LoginActivity.this);
                            } else {
                                Myfun.SnackbarIt(getString(R.string.no_internet), LoginActivity.this);
                            }
                        } else {
                            openSplashActivity();
                        }

                    }
                });

    }

    /**
     * Delegates to the isOnline function in ExtensionsKt; its result gates the email actions and
     * picks which error message a failed login shows.
     */
    private boolean isNetworkAvailable() {
        return ExtensionsKt.isOnline(this);
    }


}
