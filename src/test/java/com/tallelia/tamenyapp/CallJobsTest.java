package com.tallelia.tamenyapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.iid.FirebaseInstanceId;
import com.tallelia.tamenyapp.UI.CallingActivity;
import com.tallelia.tamenyapp.UI.EActivity.CallHolderActivity;
import com.tallelia.tamenyapp.UI.EActivity.ProfileActivity;
import com.tallelia.tamenyapp.UI.Fragments.ChatFragment;
import com.tallelia.tamenyapp.UI.Fragments.VideoCallFragment;
import com.tallelia.tamenyapp.UI.Fragments.VoiceCallFragment;
import com.tallelia.tamenyapp.UI.OnCommingCallActivity;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.models.TimeModel;
import com.tallelia.tamenyapp.Utils.models.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Voice and video calls: a patient calls a doctor who offers calls. Both phones are this process: the test signs in
 * as the doctor while it acts on the callee's screens and as the patient on the caller's.
 * The app's call timers are real (70 s ring timeout, 60 s charge loop) and outlive a test, so the tests run in name
 * order: the unanswered call comes last and waits out the timeout, by which time the earlier calls' timers have fired
 * (their call nodes are put back after each wipe so that those timers find them).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CallJobsTest extends JobTest {
    private static final String DR = "dr.who@mail.com", PT = "pat@mail.com";
    private static final List<String> earlierCalls = new ArrayList<>();
    private String dr, pt, chat, date, call;
    private Activity profile;

    @Before
    public void setUp() {
        App.points = 100;
        Const.isAdoc = false;
        App.setIsCallForegroundMode(false);
        ChatFragment.CHATscnduser = null;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the phone has a ringtone
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        for (String c : earlierCalls) db(c + "/recivercres").setValue("accepted");
        dr = account(DR);
        db("USRS/DATAUSRS/" + dr + "/this/doctor").setValue(true);
        db("USRS/DATAUSRS/" + dr + "/this/displayname").setValue("Dr Who");
        db("USRS/DATAUSRS/" + dr + "/this/token").setValue(FirebaseInstanceId.getInstance().getToken());
        pt = account(PT);
        db("USRS/DATAUSRS/" + pt + "/this/displayname").setValue("Pat");
        TamenyPrefs.get(RuntimeEnvironment.getApplication()).setUser(new User(pt, false));
        idle();
    }

    private static DatabaseReference db(String path) {
        return App.mFirebaseDatabaseReference().child(path);
    }

    /** The doctor's call settings as EditDrProfileFragment writes them: flag, price, one slot (GMT) at this hour + shift. */
    private void offer(String child, String price, int shift) {
        db("USRS/DATAUSRS/" + dr + "/this/" + child).setValue(true);
        db("USRS/DATAUSRS/" + dr + "/this/" + child + "_price").setValue(price);
        int h = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        h = (h == 0 ? 24 : h) + shift;
        TimeModel slot = new TimeModel(null, String.format("%02d:00", h), String.format("%02d:59", h));
        slot.setSat(true); slot.setSun(true); slot.setMon(true); slot.setTue(true); slot.setWed(true); slot.setThr(true); slot.setFri(true);
        db("USRS/DATAUSRS/" + dr + "/" + child + "/" + slot.getFrom() + "_" + slot.getTo()).setValue(slot);
        idle();
    }

    /** Signs in, signing up on the first use in this process (accounts outlive a test); returns App.mChannel(). */
    private static String account(String email) {
        FirebaseAuth.getInstance().signOut();
        phone(email);
        return FirebaseAuth.getInstance().getCurrentUser() != null ? App.mChannel() : signIn(email);
    }

    /** Acts on the given user's phone from now on. */
    private static void phone(String email) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "password123");
        idle();
    }

    private static <T> T await(int seconds, Supplier<T> what) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            T t = what.get();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
        }
        throw new AssertionError("timed out");
    }

    /** The next activity of the given class started by a screen (screens share one record) or, for null, the push service. */
    private static Intent started(Activity from, Class<?> cls) throws InterruptedException {
        return await(10, () -> {
            Intent i;
            while ((i = from == null ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                    : shadowOf(from).getNextStartedActivity()) != null)
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
            return null;
        });
    }

    /** How many texts on the screen (snackbars included) contain s. */
    private static int told(Activity a, String s) {
        return count(a.getWindow().getDecorView(), s);
    }

    private static int count(View v, String s) {
        int n = v instanceof TextView && ((TextView) v).getText().toString().contains(s) ? 1 : 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), s);
        return n;
    }

    /** The patient taps a call button on the doctor's profile. */
    private void tap(int button) {
        if (profile == null) profile = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("scnduser", dr)).setup().get();
        idle();
        profile.findViewById(button).performClick();
        idle();
    }

    /** Taps the button and returns the caller's ringing screen. */
    private CallingActivity dial(int button) throws InterruptedException {
        Thread.sleep(1000); // calls on one channel are told apart by the second they start in
        tap(button);
        return Robolectric.buildActivity(CallingActivity.class, started(profile, CallingActivity.class)).setup().get();
    }

    /** The backend's push rings the doctor's phone; sets chat, date and call (the call node) from it. */
    private OnCommingCallActivity ring() throws InterruptedException {
        Intent push = started(null, OnCommingCallActivity.class);
        chat = "CHTS/Chats/" + push.getStringExtra("channel");
        date = push.getStringExtra("calldate");
        call = chat + "/videocall/" + date;
        earlierCalls.add(call);
        phone(DR);
        return Robolectric.buildActivity(OnCommingCallActivity.class, push).setup().get();
    }

    /** The doctor answers; returns the in-call screens {caller's, callee's}. */
    private CallHolderActivity[] answer(CallingActivity calling, OnCommingCallActivity incoming) throws InterruptedException {
        incoming.findViewById(R.id.callaccepted).performClick();
        Intent one = started(incoming, CallHolderActivity.class), other = started(calling, CallHolderActivity.class);
        boolean oneCalls = one.getBooleanExtra("calling", false); // the caller's screen is told it calls
        CallHolderActivity callee = Robolectric.buildActivity(CallHolderActivity.class, oneCalls ? other : one).setup().get();
        phone(PT);
        CallHolderActivity caller = Robolectric.buildActivity(CallHolderActivity.class, oneCalls ? one : other).setup().get();
        await(5, () -> read(call + "/CallCostPerMin")); // both ends joined: the caller's charge has started
        return new CallHolderActivity[]{caller, callee};
    }

    private static Object fragment(Activity a) {
        return ((CallHolderActivity) a).getSupportFragmentManager().findFragmentById(R.id.videchat);
    }

    private static Object ledger(String user, String entry) {
        return read("USRS/DATAUSRS/" + user + "/History/" + entry);
    }

    @Test
    public void availabilityRules() throws Exception {
        tap(R.id.drcall); // the doctor offers no voice calls: no price
        assertEquals(1, told(profile, "Something failed"));
        offer(Const.FB_BCHILD_VoiceCallTimes, "5", 0);
        App.points = 4;
        tap(R.id.drcall);
        assertEquals(1, told(profile, "You need 5"));
        db("USRS/DATAUSRS/" + dr + "/this/" + Const.FB_BCHILD_VoiceCallTimes).setValue(false);
        App.points = 5;
        tap(R.id.drcall);
        assertEquals(1, told(profile, "not available for calls"));
        db("USRS/DATAUSRS/" + dr + "/" + Const.FB_BCHILD_VoiceCallTimes).removeValue();
        offer(Const.FB_BCHILD_VoiceCallTimes, "5", 1); // on again, with only a slot an hour from now
        tap(R.id.drcall);
        assertEquals(2, told(profile, "not available for calls"));
        assertNull(shadowOf(profile).getNextStartedActivity());
        offer(Const.FB_BCHILD_VoiceCallTimes, "5", 0); // and one at this hour: exactly the price in points is enough
        tap(R.id.drcall);
        Intent dialled = shadowOf(profile).getNextStartedActivity();
        assertEquals(CallingActivity.class.getName(), dialled.getComponent().getClassName());
        assertEquals(dr, dialled.getStringExtra("scnduser"));
        assertEquals(Const.audiocall, dialled.getStringExtra("calltype"));
        assertEquals(2, told(profile, "not available for calls")); // the slot an hour from now says nothing more
        db("USRS/DATAUSRS/" + dr + "/this/token").removeValue(); // the doctor's phone signed out: nothing rings
        CallingActivity calling = Robolectric.buildActivity(CallingActivity.class, dialled).setup().get();
        idle();
        assertEquals(1, told(calling, "Not available right now"));
        await(5, calling::isFinishing);
        Const.isAdoc = true; // a doctor calls a doctor who set no video price: dialled without checks
        tap(R.id.drvideocall);
        assertEquals(Const.videocall, shadowOf(profile).getNextStartedActivity().getStringExtra("calltype"));
    }

    @Test
    public void chargingEndsWhenPointsRunOut() throws Exception {
        offer(Const.FB_BCHILD_VoiceCallTimes, "5", 0);
        CallingActivity calling = dial(R.id.drcall);
        OnCommingCallActivity incoming = ring();
        db("USRS/DATAUSRS/" + pt + "/History/Call_" + date + "__" + dr).setValue(-10); // two minutes paid
        App.points = 3;
        CallHolderActivity caller = answer(calling, incoming)[0];
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("call duration: 2 min this call cost 10: 3  points are left ", shadowOf(end).getMessage().toString());
        end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("ended", read(call + "/state"));
        assertTrue(caller.isFinishing());

        App.points = 100; // no minute paid yet: the call ends at once
        calling = dial(R.id.drcall);
        incoming = ring();
        App.points = 3;
        CallHolderActivity[] screens = answer(calling, incoming);
        assertEquals("ended", read(call + "/state"));
        assertTrue(screens[0].isFinishing() && screens[1].isFinishing());
        assertNull(ledger(pt, "Call_" + date + "__" + dr));
    }

    @Test
    public void chargingPricesAndWarning() throws Exception {
        offer(Const.FB_BCHILD_VideoCallTimes, "5", 0);
        App.points = 12; // two to three minutes left
        CallHolderActivity caller = answer(dial(R.id.drvideocall), ring())[0];
        assertEquals("Your call will end in two minutes", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        caller.findViewById(R.id.callclose).performClick();
        idle();

        Const.isAdoc = true; // a doctor calls a doctor who set no voice price: the remote minimum is charged
        App.points = 100;
        answer(dial(R.id.drcall), ring());
        assertEquals(3L, read(call + "/CallCostPerMin"));
        assertEquals(-3L, ledger(pt, "Call_" + date + "__" + dr));
        assertEquals(3L, ledger(dr, "Called_" + date + "__" + pt + "__" + pt));
    }

    @Test
    public void job1VoiceCall() throws Exception {
        offer(Const.FB_BCHILD_VoiceCallTimes, "5", 0);
        CallingActivity calling = dial(R.id.drcall);
        assertEquals(" Dr Who", ((TextView) calling.findViewById(R.id.calldrname)).getText().toString());
        OnCommingCallActivity incoming = ring();
        assertEquals("Pat", ((TextView) incoming.findViewById(R.id.callername)).getText().toString());
        Map<?, ?> node = (Map<?, ?>) read(call);
        assertEquals(Const.audiocall, node.get("calltype"));
        assertEquals("nostate", node.get("recivercres"));
        CallHolderActivity[] screens = answer(calling, incoming);
        for (CallHolderActivity s : screens) assertTrue(fragment(s) instanceof VoiceCallFragment); // the callee's too
        assertEquals(5L, read(call + "/CallCostPerMin"));
        assertEquals(-5L, ledger(pt, "Call_" + date + "__" + dr));
        assertEquals(5L, ledger(dr, "Called_" + date + "__" + pt + "__" + pt));

        screens[0].findViewById(R.id.msgonvideo).performClick(); // the chat over the call
        assertEquals(View.VISIBLE, screens[0].findViewById(R.id.chatovervideo).getVisibility());
        screens[0].onBackPressed(); // back hides the chat, then hangs up
        assertFalse(screens[0].isFinishing());
        screens[0].onBackPressed();
        idle();
        assertEquals("ended", read(call + "/state"));
        assertNotNull(read(call + "/endTime"));
        assertTrue(screens[0].isFinishing() && screens[1].isFinishing());
    }

    @Test
    public void job2VideoCall() throws Exception {
        offer(Const.FB_BCHILD_VideoCallTimes, "8", 0);
        CallHolderActivity[] screens = answer(dial(R.id.drvideocall), ring());
        for (CallHolderActivity s : screens) {
            assertTrue(fragment(s) instanceof VideoCallFragment);
            assertEquals(1, ((ViewGroup) s.findViewById(R.id.mycam)).getChildCount());
            assertEquals(1, ((ViewGroup) s.findViewById(R.id.othercam)).getChildCount());
        }
        assertEquals(Const.videocall, read(call + "/calltype"));
        assertEquals(-8L, ledger(pt, "Call_" + date + "__" + dr));
        assertEquals(8L, ledger(dr, "Called_" + date + "__" + pt + "__" + pt));
        VideoCallFragment callers = (VideoCallFragment) fragment(screens[0]);
        callers.onStreamDropped(null, null); // the doctor's stream drops, then the out-of-points branch mutes it
        callers.dontReceiveAudio();
        screens[1].findViewById(R.id.callclose).performClick(); // the doctor hangs up
        idle();
        assertEquals("ended", read(call + "/state"));
        assertTrue(screens[0].isFinishing() && screens[1].isFinishing());
    }

    @Test
    public void job3RejectedCall() throws Exception {
        offer(Const.FB_BCHILD_VideoCallTimes, "8", 0);
        CallingActivity calling = dial(R.id.drvideocall);
        ShadowMediaPlayer.setMediaInfoProvider(source -> null); // the doctor's phone has no ringtone
        OnCommingCallActivity incoming = ring();
        incoming.findViewById(R.id.callrejected).performClick();
        phone(PT);
        assertTrue(incoming.isFinishing());
        assertEquals("rejected", read(call + "/recivercres"));
        assertEquals(1, told(calling, "The call was declined"));
        await(5, calling::isFinishing);
        assertNull(shadowOf(calling).getNextStartedActivity());
        assertNull(read("USRS/DATAUSRS/" + pt + "/History"));

        App.setIsCallForegroundMode(true); // the doctor is in another call: the line is busy
        calling = dial(R.id.drvideocall);
        incoming = ring();
        phone(PT);
        assertTrue(incoming.isFinishing());
        assertEquals("busy", read(call + "/recivercres"));
        assertEquals(1, told(calling, "The line is busy"));
        await(5, calling::isFinishing);
    }

    @Test
    public void job3bClosedCallScreensListenNoMore() throws Exception {
        offer(Const.FB_BCHILD_VoiceCallTimes, "5", 0);
        Thread.sleep(1000);
        tap(R.id.drcall);
        org.robolectric.android.controller.ActivityController<CallingActivity> calling =
                Robolectric.buildActivity(CallingActivity.class, started(profile, CallingActivity.class)).setup();
        Intent push = started(null, OnCommingCallActivity.class);
        call = "CHTS/Chats/" + push.getStringExtra("channel") + "/videocall/" + push.getStringExtra("calldate");
        earlierCalls.add(call);
        phone(DR);
        org.robolectric.android.controller.ActivityController<OnCommingCallActivity> incoming =
                Robolectric.buildActivity(OnCommingCallActivity.class, push).setup();
        await(5, () -> listening(call + "/recivercres") == 1);
        assertEquals(1, listening(call + "/callerres"));
        calling.get().findViewById(R.id.callend).performClick(); // the caller hangs up: both screens close
        idle();
        assertTrue(calling.get().isFinishing() && incoming.get().isFinishing());
        incoming.pause().stop().destroy();
        calling.pause().stop().destroy();
        idle();
        assertEquals(0, listening(call));
        assertEquals(0, listening("USRS/DATAUSRS/" + pt + "/this/displayname"));
        assertEquals(0, listening("USRS/DATAUSRS/" + pt + "/this/photourl"));
    }

    /** How many database listeners watch this path or one under it. */
    private static int listening(String path) {
        try {
            java.lang.reflect.Field listens = com.google.firebase.database.FirebaseDatabase.class.getDeclaredField("listens");
            java.lang.reflect.Field query = null, at = com.google.firebase.database.Query.class.getDeclaredField("path");
            listens.setAccessible(true);
            at.setAccessible(true);
            int n = 0;
            for (Object l : (List<?>) listens.get(com.google.firebase.database.FirebaseDatabase.getInstance())) {
                if (query == null) (query = l.getClass().getDeclaredField("query")).setAccessible(true);
                if (((String) at.get(query.get(l))).startsWith(path)) n++;
            }
            return n;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void job4UnansweredCall() throws Exception {
        offer(Const.FB_BCHILD_VoiceCallTimes, "5", 0);
        CallingActivity calling = dial(R.id.drcall);
        OnCommingCallActivity incoming = ring();
        phone(PT);
        await(80, calling::isFinishing); // the 70 s timeout
        Map<?, ?> messages = await(5, () -> (Map<?, ?>) read(chat + "/chat"));
        assertEquals("unancerd", read(call + "/callerres"));
        assertTrue(incoming.isFinishing());
        Map<?, ?> msg = (Map<?, ?>) messages.values().iterator().next();
        assertEquals("You missed a call from pat", msg.get("text"));
        assertEquals(pt, msg.get("user"));
        assertTrue(read("USRS/DATAUSRS/" + dr + "/contacts/" + pt + "/chatdate").toString().startsWith("-"));
        assertTrue(read("USRS/DATAUSRS/" + pt + "/contacts/" + dr + "/chatdate").toString().startsWith("-"));
    }
}
