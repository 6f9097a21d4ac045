/*
 * Drives the app's start, sign-in and onboarding in Robolectric the way a user would, one screen
 * after another. launch() sends the launcher's intent, and each next() takes the intent the
 * previous screen started, checks its class and builds that activity, so every test reads as a
 * chain of expected screens. The field shown holds the current controller, and a screen that has
 * finished is paused, stopped and destroyed before the next one is created. Views are found by
 * their visible text in a walk of the window's view tree. Outcomes are checked through started
 * intents, shown dialogs, FirebaseAuth's current user and values fetched by path with the
 * inherited read().
 */
package com.tallelia.tamenyapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tallelia.tamenyapp.UI.EActivity.EditProfileActivity;
import com.tallelia.tamenyapp.UI.Fragments.EditpsntProfileFragment;
import com.tallelia.tamenyapp.UI.FrstTimeProfileActivity;
import com.tallelia.tamenyapp.UI.LoginActivity;
import com.tallelia.tamenyapp.UI.MIntroActivity;
import com.tallelia.tamenyapp.UI.MainActivity;
import com.tallelia.tamenyapp.UI.NoConnectionActivity;
import com.tallelia.tamenyapp.UI.SplashActivity;
import com.tallelia.tamenyapp.UI.UserTypeActivity;
import com.tallelia.tamenyapp.UI.VerifyActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, sign-in and onboarding, each job from the launcher through the real screens. */
public class SignInJobsTest extends JobTest {

    /**
     * Controller of the screen show() built last, or null before the first one; show() consults it
     * to tear that screen down once it is finishing.
     */
    private ActivityController<? extends Activity> shown;

    /**
     * The Robolectric application that the helpers take the package manager, content resolver and
     * queue of started activities from.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone's launcher starts the app. */
    private SplashActivity launch() {
        // Uses the package manager's launch intent for the app's own package, so the splash screen
        // starts as it would from the launcher.
        return show(SplashActivity.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Shows the activity the app started, which must be of that class. */
    private <T extends Activity> T next(Class<T> expected) {
        // getNextStartedActivity removes and returns the oldest start not yet taken; if the screen
        // started nothing it returns null, and the next line fails with a NullPointerException
        // rather than an assertion.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return show(expected, intent);
    }

    /** As the system does: the screen shown before is destroyed when it has finished. */
    private <T extends Activity> T show(Class<T> type, Intent intent) {
        // Only a finishing screen is torn down, in lifecycle order; one that stays open, such as a
        // login screen showing an error, is left created when its controller is replaced.
        if (shown != null && shown.get().isFinishing()) shown.pause().stop().destroy();
        // setup() creates, starts, resumes and makes the activity visible, so its views are laid
        // out and clickable when it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown = controller;
        idle();
        return controller.get();
    }

    /**
     * Pre-order walk: v first, then each child's subtree, all added to the same list, which is
     * returned for chaining; a view that is not a group yields only itself.
     */
    private static List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Resolves the string in the screen's own resources and is true when some visible TextView
     * shows exactly that text.
     */
    private static boolean shows(Activity screen, int text) {
        return withText(screen, screen.getString(text)) != null;
    }

    /**
     * First match in tree order, or null. isShown() also requires every ancestor to be visible, so
     * text in GONE sections never matches. Buttons are TextViews, so this also finds a button by
     * its label.
     */
    private static View withText(Activity screen, String text) {
        for (View v : views(screen.getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) return v;
        return null;
    }

    /**
     * Fills both fields before clicking the given button (sign-in or sign-up), then idles so the
     * screen's response is in place before the caller checks it.
     */
    private static void type(LoginActivity login, String email, String password, int button) {
        ((TextView) login.findViewById(R.id.emaillogintxtview)).setText(email);
        ((TextView) login.findViewById(R.id.passlogintxtview)).setText(password);
        login.findViewById(button).performClick();
        idle();
    }

    /** A verified account that signs in through the e-mail form and reaches the user-type screen. */
    private UserTypeActivity signInToUserType(String email) {
        signIn(email);
        // Signed in, a launch would go past the login screen, as in
        // splashOfflineWaitsOnNoConnection, where Splash leads on to UserTypeActivity.
        FirebaseAuth.getInstance().signOut();
        launch();
        // password123 is the password that succeeds after signIn in
        // signInWithEmailLeadsToUserType, where password124 is refused.
        type(next(LoginActivity.class), email, "password123", R.id.emailsignin);
        next(SplashActivity.class);
        return next(UserTypeActivity.class);
    }

    /** The user's answer in the system's picker: a picture (its bytes a PNG) or another file. */
    private static void pick(FrstTimeProfileActivity profile, String uri) {
        // An 8x8 bitmap compressed to PNG gives real image bytes. They are registered under the
        // uri, so reading that uri through the content resolver yields a decodable picture.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The first-profile test serves these same bytes under a downloads uri that is refused, so
        // the screen's acceptance depends on the uri, not the content.
        shadowOf(app().getContentResolver()).registerInputStream(Uri.parse(uri), new ByteArrayInputStream(png.toByteArray()));
        profile.findViewById(R.id.changepic).performClick();
        // The change-picture button must ask the system for ACTION_PICK; the recorded request is
        // reused below so the answer carries its request code.
        Intent asked = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        // Delivers RESULT_OK with the chosen uri as data, as the picker would, to the screen's
        // result handler.
        shadowOf(profile).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        idle();
    }

    /** Type chosen, name typed, "next": the intro opens. */
    private MIntroActivity onboard(String email, int type, String name) {
        // type is a view id on the user-type screen; the tests pass R.id.doc and R.id.psnt, and
        // each opens the first-profile screen.
        signInToUserType(email).findViewById(type).performClick();
        FrstTimeProfileActivity profile = next(FrstTimeProfileActivity.class);
        ((TextView) profile.findViewById(R.id.usernameedit)).setText(name);
        // No picture is picked here; the typed name alone is enough for "next" to reach the intro.
        profile.findViewById(R.id.next1).performClick();
        idle();
        return next(MIntroActivity.class);
    }

    /** Pages through the slides with "next", tapping the call to action on the way; returns what it opened. */
    private static Intent throughIntro(MIntroActivity intro, int cta) {
        // Stays null when the call to action never shows; the tests then get null back.
        Intent opened = null;
        // Runs until the intro finishes after its last slide; if "›" is ever not shown, withText
        // returns null and the click throws.
        while (!intro.isFinishing()) {
            View action = withText(intro, intro.getString(cta));
            // The opened == null check means the call to action is clicked only once, even if it
            // appears on several slides.
            if (action != null && opened == null) {
                action.performClick();
                // Taking this start here leaves the queue to whatever the intro starts on
                // finishing, which the tests then expect to be SplashActivity.
                opened = shadowOf(app()).getNextStartedActivity();
            }
            withText(intro, "\u203A").performClick();
            idle();
        }
        return opened;
    }

    @Test
    public void startOpensLogin() {
        launch();
        LoginActivity login = next(LoginActivity.class);
        assertTrue(shows(login, R.string.fastlogin_tap));
        assertTrue(shows(login, R.string.loginwithmail_tap));
        // 100 is also the value the later tests find as a new user's FRST_LOG history and points.
        assertEquals(100, App.mFirebaseRemoteConfig.getLong("PSNT_SIGNUP"));
    }

    @Test
    public void signUpWithEmail() {
        launch();
        LoginActivity login = next(LoginActivity.class);
        // An address without a dot after the @ is rejected with mail_notvalid; next, a
        // seven-character password gives password_8. Neither attempt creates a user.
        type(login, "omar@mail", "password123", R.id.emailsignup);
        assertTrue(shows(login, R.string.mail_notvalid));
        type(login, "omar@mail.com", "1234567", R.id.emailsignup);
        assertTrue(shows(login, R.string.password_8));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // After a valid sign-up the screen stays put: the new user is current and verified, the
        // password field is emptied and no screen is started.
        type(login, "omar@mail.com", "password123", R.id.emailsignup);
        assertTrue(shows(login, R.string.signup_done));
        assertEquals("omar@mail.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isEmailVerified());
        assertEquals("", ((TextView) login.findViewById(R.id.passlogintxtview)).getText().toString());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void signInWithEmailLeadsToUserType() {
        signIn("mona@mail.com");
        FirebaseAuth.getInstance().signOut();
        launch();
        LoginActivity login = next(LoginActivity.class);
        // A wrong password shows email_password_correct and starts nothing, so the login screen
        // stays usable for the second try.
        type(login, "mona@mail.com", "password124", R.id.emailsignin);
        assertTrue(shows(login, R.string.email_password_correct));
        assertNull(shadowOf(app()).getNextStartedActivity());

        type(login, "mona@mail.com", "password123", R.id.emailsignin);
        next(SplashActivity.class);
        next(UserTypeActivity.class);
    }

    @Test
    public void unverifiedSignInOffersToResendTheMail() {
        // An account created directly, not through signIn, has no verified e-mail, so the form's
        // sign-in is refused.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("lina@mail.com", "password123");
        idle();
        FirebaseAuth.getInstance().signOut();
        launch();
        LoginActivity login = next(LoginActivity.class);
        type(login, "lina@mail.com", "password123", R.id.emailsignin);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(shows(login, R.string.email_not_verfied));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // After the resend is tapped, the same credentials get through to Splash.
        withText(login, login.getString(R.string.send_verf_mail)).performClick();
        type(login, "lina@mail.com", "password123", R.id.emailsignin);
        next(SplashActivity.class);
    }

    @Test
    public void socialSignInsEndInSplash() throws Exception {
        launch();
        LoginActivity login = next(LoginActivity.class);
        // Twitter needs no result from another screen here; its click alone reaches Splash with
        // the name "Twitter user".
        login.findViewById(R.id.button_twitter_login).performClick();
        idle();
        next(SplashActivity.class);
        assertEquals("Twitter user", App.mUsername());

        FirebaseAuth.getInstance().signOut();
        // Clearing the queue makes next() see only the start caused by this sign-in; show() with a
        // null intent then builds a fresh login screen directly.
        shadowOf(app()).clearNextStartedActivities();
        login = show(LoginActivity.class, null);
        ((ViewGroup) login.findViewById(R.id.google_sign_in_button)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        // the host's part: Google's account picker answers with an account
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault()));
        idle();
        next(SplashActivity.class);
        assertEquals("Google user", App.mUsername());

        FirebaseAuth.getInstance().signOut();
        shadowOf(app()).clearNextStartedActivities();
        login = show(LoginActivity.class, null);
        login.findViewById(R.id.connectWithFbButton).performClick();
        asked = shadowOf(login).getNextStartedActivityForResult();
        // Facebook's login screen answers with a granted token built by facebookAnswer().
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, facebookAnswer());
        idle();
        next(SplashActivity.class);
        assertEquals("Facebook user", App.mUsername());
    }

    /** The host's part: what Facebook's login screen returns for a granted sign-in. */
    private static Intent facebookAnswer() throws Exception {
        // Request and Result are built reflectively with setAccessible, because their constructor
        // and factory cannot be reached from here.
        Class<?> request = Class.forName("com.facebook.login.LoginClient$Request");
        Constructor<?> make = request.getDeclaredConstructor(LoginBehavior.class, Set.class, DefaultAudience.class, String.class, String.class);
        make.setAccessible(true);
        Set<String> permissions = new HashSet<>(Arrays.asList("email", "public_profile"));
        // The token grants the same two permissions as the request and expires 3_600_000 ms (one
        // hour) after now, so the sign-in treats it as current.
        AccessToken token = new AccessToken("fb-token-1", FacebookSdk.getApplicationId(), "fb-user-1", permissions, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600_000L), new Date());
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request, AccessToken.class);
        result.setAccessible(true);
        Object answer = result.invoke(null, make.newInstance(LoginBehavior.NATIVE_WITH_FALLBACK, permissions,
                DefaultAudience.FRIENDS, FacebookSdk.getApplicationId(), "auth-1"), token);
        // The result goes back under the extra key "com.facebook.LoginFragment:Result", cast to
        // Parcelable as an Intent extra requires.
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) answer);
    }

    @Test
    public void userTypeOpensFirstProfile() {
        UserTypeActivity userType = signInToUserType("hadi@mail.com");
        userType.findViewById(R.id.inst).performClick();
        assertTrue(userType.isFinishing());
        FrstTimeProfileActivity profile = next(FrstTimeProfileActivity.class);
        assertEquals("inst", profile.getIntent().getStringExtra("type"));
        assertEquals("hadi", ((TextView) profile.findViewById(R.id.usernameedit)).getText().toString());
    }

    @Test
    public void firstProfileWritesThePatientAndHerPoints() {
        signInToUserType("sara@mail.com").findViewById(R.id.psnt).performClick();
        FrstTimeProfileActivity profile = next(FrstTimeProfileActivity.class);
        // The channel is the user's key in every path checked below; the stored email field is
        // expected to equal it.
        String ch = App.mChannel();
        ((TextView) profile.findViewById(R.id.usernameedit)).setText("Sara Ali");
        // A downloads uri is refused with please_choose_photo and the upload indicator stays GONE;
        // a media-store image uri is then accepted.
        pick(profile, "content://downloads/public_downloads/12");
        assertTrue(shows(profile, R.string.please_choose_photo));
        assertEquals(View.GONE, profile.findViewById(R.id.upoadstation).getVisibility());
        pick(profile, "content://media/external/images/media/7");
        profile.findViewById(R.id.privacy).performClick();
        // The privacy button opens the privacy_policy address from remote config as the intent's
        // data.
        assertEquals(App.mFirebaseRemoteConfig.getString("privacy_policy"), shadowOf(app()).getNextStartedActivity().getDataString());

        profile.findViewById(R.id.next1).performClick();
        idle();
        next(MIntroActivity.class);
        // For a patient: profile fields under DATAUSRS with a local file: photo url, a signup date
        // under PSNT, a two-entry chat and a contact for Tameny, and 100 points with their
        // FRST_LOG history.
        String me = "USRS/DATAUSRS/" + ch;
        assertEquals("Sara Ali", read(me + "/this/displayname"));
        assertEquals(ch, read(me + "/this/email"));
        assertEquals(false, read(me + "/this/doctor"));
        assertTrue(read(me + "/this/photourl").toString().startsWith("file:"));
        assertNotNull(read("USRS/PSNT/" + ch + "/signupdate"));
        assertEquals(2, ((Map<?, ?>) read("CHTS/Chats/Tameny" + ch + "/chat")).size());
        assertEquals("Tameny", read(me + "/contacts/Tameny/email"));
        assertEquals(100L, read(me + "/History/FRST_LOG"));
        assertEquals(100L, read(me + "/this/points"));
    }

    @Test
    public void doctorsIntroLeadsToVerifyAndThenToMain() {
        MIntroActivity intro = onboard("dr.karim@mail.com", R.id.doc, "Karim Saleh");
        String ch = App.mChannel();
        // For a doctor, a DCRS record starts unverified with city 999, the profile is flagged
        // doctor, and the intro has 9 slides.
        assertEquals(false, read("USRS/DCRS/" + ch + "/verified"));
        assertEquals(999L, read("USRS/DCRS/" + ch + "/city"));
        assertEquals(true, read("USRS/DATAUSRS/" + ch + "/this/doctor"));
        assertEquals(9, intro.getCount());

        // The doctors' call to action, verifynow, opens VerifyActivity; once the intro ends,
        // Splash forwards to MainActivity.
        assertEquals(VerifyActivity.class.getName(), throughIntro(intro, R.string.verifynow).getComponent().getClassName());
        next(SplashActivity.class);
        next(MainActivity.class);
        assertEquals(100L, read("USRS/DATAUSRS/" + ch + "/History/FRST_LOG"));
        assertEquals(100L, read("USRS/DATAUSRS/" + ch + "/this/points"));
    }

    @Test
    public void splashOfflineWaitsOnNoConnection() {
        signIn("nour@mail.com");
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network reads as offline; the original info is saved so the connection can
        // be restored later.
        shadowOf(network).setActiveNetworkInfo(null);
        launch();
        NoConnectionActivity offline = next(NoConnectionActivity.class);
        // Refreshing while still offline starts nothing; once the network is back, the same button
        // goes through Splash to the user-type screen.
        offline.findViewById(R.id.refrsh).performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());

        shadowOf(network).setActiveNetworkInfo(online);
        offline.findViewById(R.id.refrsh).performClick();
        next(SplashActivity.class);
        next(UserTypeActivity.class);
    }

    /** A remote App_version above the app's version code (1). */
    private static void newVersion(boolean forced) {
        // An anonymous FirebaseRemoteConfig overrides only getString. App_version is "2",
        // force_update is "true" or "false", and every other key goes to the real config.
        App.mFirebaseRemoteConfig = new FirebaseRemoteConfig() {
            @Override
            public synchronized String getString(String key) {
                return key.equals("App_version") ? "2" : key.equals("force_update") ? String.valueOf(forced) : super.getString(key);
            }
        };
    }

    @Test
    public void updateDialogForcedOrRemembered() throws Exception {
        newVersion(true);
        SplashActivity splash = launch();
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        // A forced update hides the negative button. Cancelling the dialog finishes Splash and
        // starts nothing, so the app cannot be used.
        assertFalse(update.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        update.cancel();
        idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());

        newVersion(false);
        launch();
        update = (AlertDialog) ShadowDialog.getLatestDialog();
        // An optional update can be declined with the negative button, and the launch goes on to
        // the login screen.
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        next(LoginActivity.class);
        // The count is taken after the choice; the unchanged count after a relaunch shows the
        // declined update is not offered again.
        int dialogs = ShadowDialog.getShownDialogs().size();
        processStarts();
        launch();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        next(LoginActivity.class);
    }

    @Test
    public void signOutFromTheDrawerLeadsToLogin() {
        throughIntro(onboard("dr.maha@mail.com", R.id.doc, "Maha Nabil"), R.string.verifynow);
        String ch = App.mChannel();
        next(SplashActivity.class);
        MainActivity main = next(MainActivity.class);
        // Reaching the main screen stores a token for the user, and signing out must remove it
        // again.
        assertNotNull(read("USRS/DATAUSRS/" + ch + "/this/token"));

        main.getMdrawer().openDrawer();
        RecyclerView items = main.getMdrawer().getRecyclerView();
        // The drawer list is measured and laid out at 600x3000 by hand so that a view holder
        // exists for item 10; without a layout, findViewHolderForAdapterPosition returns null.
        items.scrollToPosition(10);
        items.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 600, 3000);
        View signOut = items.findViewHolderForAdapterPosition(10).itemView;
        assertEquals(main.getString(R.string.signout), ((TextView) signOut.findViewById(R.id.material_drawer_name)).getText().toString());
        signOut.performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(read("USRS/DATAUSRS/" + ch + "/this/token"));
        // Signing out starts the login screen, and a later launch also lands on it.
        next(LoginActivity.class);
        launch();
        next(LoginActivity.class);

        // the next one on this phone, a patient, gets the patients' slides; her editor opens before Splash stores her
        MIntroActivity intro = onboard("rana@mail.com", R.id.psnt, "Rana Aziz");
        // The patients' call to action, editnow, opens EditProfileActivity, which hosts the
        // patient edit fragment.
        Intent edit = throughIntro(intro, R.string.editnow);
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(show(EditProfileActivity.class, edit).getSupportFragmentManager().findFragmentById(R.id.activity_edit_profile) instanceof EditpsntProfileFragment);
    }

    /** The picker gives no picture (OK without an intent, a cancel with an empty one); then "next" while the photo uploads. */
    @Test
    public void firstProfileWithoutPictureOrBeforeItsUpload() {
        signInToUserType("laila@mail.com").findViewById(R.id.psnt).performClick();
        FrstTimeProfileActivity profile = next(FrstTimeProfileActivity.class);
        // Two answers carry no picture, OK with no intent and a cancel with an empty one; neither
        // stops the flow.
        profile.findViewById(R.id.changepic).performClick();
        Intent asked = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(asked, Activity.RESULT_OK, null);
        shadowOf(profile).receiveResult(asked, Activity.RESULT_CANCELED, new Intent());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/external/images/media/8");
        shadowOf(app().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // No idle follows the picture, so its upload is still pending when "next" is clicked.
        shadowOf(profile).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(photo));
        ((TextView) profile.findViewById(R.id.usernameedit)).setText("Laila");
        profile.findViewById(R.id.next1).performClick();
        next(MIntroActivity.class); // the profile screen destroyed, then its upload ends
        // The display name is still written, even though the profile screen is gone before its
        // upload ends.
        assertEquals("Laila", read("USRS/DATAUSRS/" + App.mChannel() + "/this/displayname"));
    }
}
