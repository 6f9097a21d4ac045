/*
 * Sets up process-wide services when the app starts and holds static state that the whole app
 * shares. onCreate stores the application context first. It then turns on Firebase database
 * persistence and the Facebook SDK, installs a Glide-backed image loader for the material drawer,
 * sends uncaught exceptions to a crash report and a restart, fetches remote config and registers a
 * lifecycle handler. The static fields and accessors hold notification, foreground-mode and
 * chat-channel state that any component can read or change. The static helpers work out the
 * current user's name, email and channel from FirebaseAuth on every call.
 */
package com.tallelia.tamenyapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.widget.ImageView;

import com.tallelia.tamenyapp.UI.SplashActivity;
import com.tallelia.tamenyapp.Utils.AppLifeCycleHandler;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerUIUtils;

public class App extends MultiDexApplication {

    /**
     * Count and sender of pending notifications. These are plain static fields with no
     * synchronization, shared by every caller in the process.
     */
    public static   int      pendingNotificationsCount = 0;
    public static   String   pendingNotificationsSender = "";
    /**
     * Both foreground flags start as false and change only through the setters below or by direct
     * assignment.
     */
    public static   boolean  IsChatForegroundMode;
    public static   boolean  IsCallForegroundMode;
    public static   String   chatchannel = "";
    public static   int      unseenchannalcount = 0;
    public static int points;

    /**
     * Set at the start of onCreate, so getAppContext returns null if it is called before that.
     */
    private static Context context;
    public static FirebaseRemoteConfig mFirebaseRemoteConfig;

    public void onCreate() {
        super.onCreate();
        // Stored before anything else because the drawer image loader and the crash handler both
        // reach it through getAppContext.
        context = getApplicationContext();

        setupFirebase();
        setMaterialDrawerWithGlide();
        // Replaces the process-wide default handler, so an uncaught exception on any thread goes
        // to handleUncaughtException. The previous default handler is not called.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                handleUncaughtException(thread, throwable);
            }
        });
        setUpRemoteConfig();
        // One object listens both to activity lifecycle events and to component callbacks such as
        // configuration and memory changes.
        AppLifeCycleHandler appLifeCycleHandler = new AppLifeCycleHandler();
        registerActivityLifecycleCallbacks(appLifeCycleHandler);
        registerComponentCallbacks(appLifeCycleHandler);

    }

    private void setUpRemoteConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Built without any custom settings, so the library defaults apply.
        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder().build();
        mFirebaseRemoteConfig.setConfigSettings(remoteConfigSettings);
        // The XML defaults are what the getters return until a fetched set is activated.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        // 3600 is the cache expiry in seconds, so values fetched less than an hour ago are reused
        // instead of going to the server.
        mFirebaseRemoteConfig.fetch(3600).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // Fetched values take effect only on success. On failure the defaults, or
                    // values activated earlier, stay in force.
                    mFirebaseRemoteConfig.activateFetched();
                }
            }
        });
    }

    public void handleUncaughtException(Thread thread, Throwable throwable) {
        // Reported first because System.exit below ends the process.
        FirebaseCrash.report(throwable);
        Intent myIntent = new Intent(this.getAppContext(), SplashActivity.class);
        myIntent.setAction("com.tallelia.tameny");
        // NEW_TASK is needed because the splash screen is started from the application context,
        // not from an activity.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
        // Ends the process with status 1 once the splash intent has been handed to the system.
        System.exit(1);
    }

    private void setMaterialDrawerWithGlide() {
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder) {
                // thumbnail(0.1f) shows a copy at a tenth of the size while the full image loads,
                // and centerCrop fills the view.
                Glide.with(getAppContext()).load(uri).thumbnail(0.1f).centerCrop().placeholder(placeholder).into(imageView);
            }

            @Override
            public void cancel(ImageView imageView) {
                // Cancels any pending Glide load so a reused view does not get a stale image.
                Glide.clear(imageView);
            }

            @Override
            public Drawable placeholder(Context ctx, String tag) {
                //define different placeholders for different imageView targets
                //default tags are accessible via the DrawerImageLoader.Tags
                //custom ones can be checked via string
                if (DrawerImageLoader.Tags.PROFILE.name().equals(tag)) {
                    return DrawerUIUtils.getPlaceHolder(ctx);
                } else if (DrawerImageLoader.Tags.ACCOUNT_HEADER.name().equals(tag)) {
                    // A 56 dp square filled with the primary color; the icon text is only a space,
                    // so just the background shows.
                    return new IconicsDrawable(ctx).iconText(" ").backgroundColorRes(R.color.primary).sizeDp(56);
                } else if ("customUrlItem".equals(tag)) {
                    return new IconicsDrawable(ctx).iconText(" ").backgroundColorRes(R.color.md_red_500).sizeDp(56);
                }

                //we use the default one for all other tags

                return super.placeholder(ctx, tag);
            }

        });
    }

    private void setupFirebase() {
        // Runs only when a FirebaseApp is initialized. With none, neither persistence nor the
        // Facebook SDK is set up.
        if (!FirebaseApp.getApps(this).isEmpty()) {
            // Firebase accepts this only before any other use of the database instance, which is
            // why it runs early in onCreate.
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
    }


    public static Context getAppContext() {
        return context;
    }

    public static int getPendingNotificationsCount ( ) {
        return pendingNotificationsCount;
    }

    public static void setPendingNotificationsCount ( int pendingNotificationsCount ) {
        App.pendingNotificationsCount = pendingNotificationsCount;
    }

    public static String getPendingNotificationsSender ( ) {
        return pendingNotificationsSender;
    }

    public static void setPendingNotificationsSender ( String pendingNotificationsSender ) {
        App.pendingNotificationsSender = pendingNotificationsSender;
    }

    public static boolean isChatForegroundMode ( ) {
        return IsChatForegroundMode;
    }

    public static void setIsChatForegroundMode ( boolean isChatForegroundMode ) {
        IsChatForegroundMode = isChatForegroundMode;
    }

    public static boolean isCallForegroundMode ( ) {
        return IsCallForegroundMode;
    }

    public static void setIsCallForegroundMode ( boolean isCallForegroundMode ) {
        IsCallForegroundMode = isCallForegroundMode;
    }

    public static String getChatchannel ( ) {
        return chatchannel;
    }

    public static void setChatchannel ( String chatchannel ) {
        App.chatchannel = chatchannel;
    }

    public static int getUnseenchannalcount ( ) {
        return unseenchannalcount;
    }

    public static void setUnseenchannalcount ( int unseenchannalcount ) {
        App.unseenchannalcount = unseenchannalcount;
    }

    /**
     * Both helpers ask FirebaseAuth on each call, so they never cache a user. mFirebaseUser
     * returns null when no one is signed in.
     */
    public static FirebaseAuth mFirebaseAuth() {
        return FirebaseAuth.getInstance();
    }

    public static FirebaseUser mFirebaseUser() {
            return FirebaseAuth.getInstance().getCurrentUser();
    }

    public static String mUsername() {
            return FirebaseAuth.getInstance().getCurrentUser().getDisplayName() != null
                    ? FirebaseAuth.getInstance().getCurrentUser().getDisplayName()
                    : mFirebaseUser().getEmail() != null ? mFirebaseUser().getEmail().split("@")[0] : null;
    }

    /**
     * Needs a signed-in user for the same reason as mUsername.
     */
    public static String mEmail() {
        return FirebaseAuth.getInstance().getCurrentUser().getEmail();
    }

    /**
     * Without a signed-in user the result is null. Otherwise it is built from the email through
     * Myfun.emailToChannel, else from the display name, else from the uid alone.
     */
    public static String mChannel() {
        String ch = null;
        if ( mFirebaseUser() != null  ) {
            if ( mEmail() != null ) {
                ch = Myfun.emailToChannel(FirebaseAuth.getInstance().getCurrentUser().getEmail());
            } else if ( mUsername() != null ) {
                try {
                    // Takes the first word of the display name, strips # $ % & and dots, then
                    // appends the uid. For example "a.b c" becomes "ab" + uid. A name with no
                    // space makes indexOf return -1 and substring throw, so the catch falls back
                    // to the uid.
                    ch = mUsername().substring(0, mUsername().indexOf(" ")).replaceAll("[\\#\\$\\%\\&\\.]", "") + mFirebaseUser().getUid();
                }catch (Exception e) {
                    ch = mFirebaseUser().getUid();
                }
            } else {
                ch = mFirebaseUser().getUid();
            }
        }

        return ch;
    }

    public static DatabaseReference mFirebaseDatabaseReference() {
        // Root of the default database, fetched fresh on each call.
        return FirebaseDatabase.getInstance().getReference();
    }
}
