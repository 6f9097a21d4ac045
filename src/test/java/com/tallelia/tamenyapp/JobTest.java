package com.tallelia.tamenyapp;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

/** Base of the jobs' tests: nobody signed in, no stored user and an empty database before each test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class JobTest {

    @Before
    public void freshState() throws Exception {
        // a fresh phone: the prefs are read anew from this test's files, and the earlier screens' database listeners
        // (the app removes none) go before the wipe below could wake them signed out
        processStarts();
        Field listens = FirebaseDatabase.class.getDeclaredField("listens");
        listens.setAccessible(true);
        ((List<?>) listens.get(FirebaseDatabase.getInstance())).clear();
        backend.BackendServer.start();
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().removeValue();
        idle();
    }

    /** As when the process starts again: the prefs are read anew from this run's files. */
    protected static void processStarts() throws Exception {
        Field singleton = TamenyPrefs.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** Runs what the main Looper has queued (database callbacks, posted work). */
    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Signs up with e-mail and password through the Auth stand-in, verified; returns App.mChannel(). */
    protected static String signIn(String email) {
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "password123");
        idle();
        FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification();
        idle();
        return App.mChannel();
    }

    /** The value at a database path ("/"-separated), read as the app reads it. */
    protected static Object read(String path) {
        AtomicReference<Object> value = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value.set(snapshot.getValue()); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        idle();
        return value.get();
    }

    /** How many listeners the database holds (a single read's until it is answered). */
    protected static int listening() throws Exception {
        Field listens = FirebaseDatabase.class.getDeclaredField("listens");
        listens.setAccessible(true);
        return ((List<?>) listens.get(FirebaseDatabase.getInstance())).size();
    }

    /** How many standing (not one-time) database listeners watch this path or a path below it. */
    protected static int listeners(String path) throws Exception {
        return listeners(path, "");
    }

    /** How many standing database listeners of the code in this class watch the database. */
    protected static int listenersOf(Class<?> owner) throws Exception {
        return listeners("", owner.getName() + "$");
    }

    private static int listeners(String path, String owner) throws Exception {
        Field listens = FirebaseDatabase.class.getDeclaredField("listens"), at = com.google.firebase.database.Query.class.getDeclaredField("path");
        listens.setAccessible(true);
        at.setAccessible(true);
        int n = 0;
        for (Object l : (List<?>) listens.get(FirebaseDatabase.getInstance())) {
            Field query = l.getClass().getDeclaredField("query"), once = l.getClass().getDeclaredField("once"), listener = l.getClass().getDeclaredField("listener");
            query.setAccessible(true);
            once.setAccessible(true);
            listener.setAccessible(true);
            if (!once.getBoolean(l) && ((String) at.get(query.get(l))).startsWith(path) && listener.get(l).getClass().getName().startsWith(owner)) n++;
        }
        return n;
    }
}
