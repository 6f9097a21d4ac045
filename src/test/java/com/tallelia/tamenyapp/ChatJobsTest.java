/*
 * Robolectric tests that drive the chat feature through the app's own screens, covering sign-up, a
 * doctor's private-chat prices, buying a plan, sending each message kind, the chat list and a
 * plan's expiry. Each test starts from setup that onboards the doctor, who turns on private chat,
 * and then the patient, so the patient is signed in when the test body begins. A change of user
 * always goes through handOver: every screen opened with open() is closed, the stored login and
 * the Firebase session are dropped, and the new user re-enters through SplashActivity. Each
 * interaction is followed by idle() so posted work and database listeners run before anything is
 * asserted. Results are checked on screen and by reading database paths with read().
 */
package com.tallelia.tamenyapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.tallelia.tamenyapp.UI.ChatActivity;
import com.tallelia.tamenyapp.UI.EActivity.EditProfileActivity;
import com.tallelia.tamenyapp.UI.EActivity.ProfileActivity;
import com.tallelia.tamenyapp.UI.EActivity.ViewQActivity;
import com.tallelia.tamenyapp.UI.FrstTimeProfileActivity;
import com.tallelia.tamenyapp.UI.GetPointsActivity;
import com.tallelia.tamenyapp.UI.MainActivity;
import com.tallelia.tamenyapp.UI.MainFragments.MychatFragment;
import com.tallelia.tamenyapp.UI.SplashActivity;
import com.tallelia.tamenyapp.UI.ViewImgActivity;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.models.MsgModel;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat between a patient and a doctor who offers private chat (50 points a week, 150 a month). */
public class ChatJobsTest extends JobTest {
    /**
     * The e-mails used to sign in; the dr and pt fields hold what onboard returns, and those
     * values are what the database paths are built from.
     */
    private static final String DR = "dr.sara@mail.com", PT = "omar@mail.com";
    /**
     * Every controller that open() builds, kept so that leave() can close them all before a user
     * switch and after each test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private String dr, pt;
    /**
     * The home screen from the latest onboard; after setup it is the patient's, but onboard inside
     * a test replaces it.
     */
    private MainActivity main;

    @Before
    public void doctorAndPatient() throws Exception {
        ((Map<?, ?>) field(FirebaseAuth.getInstance(), "accounts")).clear();
        // Granting these up front lets the recorder, storage and camera paths run without stopping
        // at a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        dr = onboard(DR, "doc", "Sara Ali");
        EditProfileActivity edit = open(EditProfileActivity.class, new Intent());
        // The private_chat button opens the settings dialog, which is then read as the latest
        // dialog.
        edit.findViewById(R.id.private_chat).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((CompoundButton) settings.findViewById(R.id.rd)).setChecked(true);
        ((EditText) settings.findViewById(R.id.edt_txt)).setText("50");
        ((EditText) settings.findViewById(R.id.edt_txt2)).setText("150");
        // Saves the plan with 50 for the week and 150 for the month; idle lets the write finish
        // before the next onboard closes this screen.
        settings.findViewById(R.id.done).performClick();
        idle();
        // The patient is onboarded last, so every test starts signed in as the patient.
        pt = onboard(PT, "psnt", "Omar");
    }

    private void leave() {
        // Closes the screens in the order they were opened; clearing the list keeps a later call
        // from closing them twice, and idle runs the work that teardown posts.
        for (ActivityController<?> screen : screens) screen.close();
        screens.clear();
        idle();
    }

    /** The test's screens close with it. */
    @After
    public void forgetListeners() throws Exception {
        leave();
    }

    @Test
    public void openChat() {
        // The doctor's name in the header is checked before anything is sent.
        ChatActivity chat = subscribedChat();
        assertEquals("Sara Ali", text(chat, R.id.conact_name));
        send(chat, "Hello doctor");
        send(chat, "I have a headache");
        // A single tick, because the doctor has not opened the chat yet.
        assertEquals(R.drawable.ic_done_black_24dp, tick(chat, "Hello doctor"));
        chat.findViewById(R.id.conact_name).performClick();
        // Tapping the header starts the doctor's profile, passing the doctor's key as "scnduser".
        assertEquals(dr, shadowOf(chat).getNextStartedActivity().getStringExtra("scnduser"));

        ChatActivity drChat = openRow(switchTo(DR), "Omar");
        List<String> seen = texts(drChat);
        // Both messages must reach the doctor, in the order they were sent.
        assertTrue(seen.toString(), seen.contains("Hello doctor") && seen.indexOf("Hello doctor") < seen.indexOf("I have a headache"));
        // Opening the chat as the doctor sets seen to true on every message stored so far, and at
        // this point those are only the patient's two.
        for (Object m : chatMessages().values()) assertEquals(true, ((Map<?, ?>) m).get("seen"));
        send(drChat, "Rest and drink water");

        chat = openRow(switchTo(PT), "Sara Ali");
        assertTrue(texts(chat).contains("Rest and drink water"));
        // Back as the patient, the first message now shows the double tick because the doctor has
        // read it.
        assertEquals(R.drawable.ic_done_all_black_24dp, tick(chat, "Hello doctor"));
    }

    @Test
    public void sendText() throws Exception {
        ChatActivity chat = subscribedChat();
        EditText input = (EditText) chat.findViewById(R.id.messageEditText);
        input.setText("   ");
        // A text made only of spaces hides the send button.
        assertFalse(chat.findViewById(R.id.sendButton).isShown());
        chat.findViewById(R.id.sendButton).performClick();
        idle();
        // A click on the hidden button still writes nothing, and null means the channel has no
        // messages.
        assertNull(chatMessages());
        // 1200 copies of 'a'; the input must cut this to the remote-config msg_length, so the
        // check relies on that value being at most 1200.
        input.setText(new String(new char[1200]).replace('\0', 'a'));
        assertEquals(App.mFirebaseRemoteConfig.getLong("msg_length"), input.length());
        send(chat, "Hello doctor");
        send(chat, "https://example.org/advice");
        // Takes the map's iteration order as the order the messages were sent.
        List<Object> sent = new ArrayList<>(chatMessages().values());
        assertEquals(2, sent.size());
        assertEquals("Hello doctor", ((Map<?, ?>) sent.get(0)).get("text"));
        assertEquals(Const.MSG_TYPE_TXT, ((Map<?, ?>) sent.get(0)).get("type"));
        assertEquals(pt, ((Map<?, ?>) sent.get(0)).get("user"));
        // A URL on its own is stored as the link type rather than as text.
        assertEquals(Const.MSG_TYPE_lnk, ((Map<?, ?>) sent.get(1)).get("type"));
        // The send updates the chatdate in the contact row on both sides, and each value is
        // expected to start with "-".
        assertTrue(((String) read("USRS/DATAUSRS/" + dr + "/contacts/" + pt + "/chatdate")).startsWith("-"));
        assertTrue(((String) read("USRS/DATAUSRS/" + pt + "/contacts/" + dr + "/chatdate")).startsWith("-"));
        row(chat, "https://example.org/advice").findViewById(R.id.messageTextView).performClick();
        // Tapping a link row starts an activity whose data is the link itself.
        assertEquals(Uri.parse("https://example.org/advice"), shadowOf(chat).getNextStartedActivity().getData());

        // The notification reaching this device is titled with the sender's name, and tapping it
        // carries the channel of the pair.
        Notification push = notification();
        assertEquals("Omar", push.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(push.contentIntent).getSavedIntent();
        assertEquals(Myfun.chatChannel(dr, pt), tap.getStringExtra("channel"));
        switchTo(DR);
        // Opening the tapped intent while signed in as the doctor brings up the chat with the
        // patient's message.
        assertTrue(texts(open(ChatActivity.class, tap)).contains("Hello doctor"));
    }

    @Test
    public void pictureAndFile() throws Exception {
        ChatActivity chat = subscribedChat();
        attach(chat, 1);
        // a text file from the gallery, then a photo as a file: each refused with the screen's message
        pick(chat, new Intent().setData(Uri.fromFile(file("notes.txt"))));
        // A text file from the gallery is turned down, and the chat shows the choosephoto string.
        assertTrue(texts(chat).contains(chat.getString(R.string.choosephoto)));
        attach(chat, 1);
        // The gallery then returns a real PNG; this becomes message 0.
        pick(chat, new Intent().setData(Uri.fromFile(photo())));
        // Registers an activity for ACTION_IMAGE_CAPTURE so that the camera intent has something
        // to resolve to.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        attach(chat, 0);
        // The camera answers with a 320x240 bitmap in the "data" extra; this becomes message 1, of
        // the image type.
        pick(chat, new Intent().putExtra("data", Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
        attach(chat, 2);
        pick(chat, new Intent().setData(Uri.fromFile(photo())));
        // A photo picked as a document is turned down with the choosedoc string.
        assertTrue(texts(chat).contains(chat.getString(R.string.choosedoc)));
        attach(chat, 2);
        // the file picker closed without a choice: the progress bar stops
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        SmoothProgressDrawable bar = (SmoothProgressDrawable) ((SmoothProgressBar) chat.findViewById(R.id.uploadphotopb)).getIndeterminateDrawable();
        // Either state is accepted, because a stopping SmoothProgressDrawable may still be playing
        // its finishing animation.
        assertTrue(bar.isFinishing() || !bar.isRunning());
        Uri pdf = Uri.parse("content://com.example.files/docs/report.pdf");
        // The content resolver will return these bytes for the pdf uri, so the file upload has
        // content to copy.
        shadowOf(chat.getContentResolver()).registerInputStream(pdf, new ByteArrayInputStream("%PDF-1.4".getBytes()));
        // Removes the patient's contact row for the doctor; the check at 200 then shows that
        // sending a file writes it again.
        FirebaseDatabase.getInstance().getReference().child("USRS/DATAUSRS/" + pt + "/contacts/" + dr).removeValue();
        attach(chat, 2);
        pick(chat, new Intent().setData(pdf));
        assertEquals(dr, read("USRS/DATAUSRS/" + pt + "/contacts/" + dr + "/email")); // a chat a file begins has its row

        List<Object> sent = new ArrayList<>(chatMessages().values());
        // Three messages: the gallery photo, the camera photo and the pdf; the refused picks and
        // the cancel add nothing.
        assertEquals(3, sent.size());
        String picture = (String) ((Map<?, ?>) sent.get(0)).get("text"), file = (String) ((Map<?, ?>) sent.get(2)).get("text");
        assertEquals(Const.MSG_TYPE_IMG, ((Map<?, ?>) sent.get(1)).get("type"));
        assertEquals(Const.MSG_TYPE_fil, ((Map<?, ?>) sent.get(2)).get("type"));
        // The picture message's text parses as a uri whose path is a non-empty local file.
        assertTrue(new File(Uri.parse(picture).getPath()).length() > 0);
        // A file message's text is "<uri>_fil_<name>", so for this pick it ends in
        // "_fil_report.pdf".
        assertTrue(file, file.endsWith("_fil_report.pdf"));
        // The part before "_fil_" is the uploaded copy's uri, and that file holds the pdf's exact
        // bytes.
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(Uri.parse(file.split("_fil_")[0]).getPath()).toPath())));
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.messageRecyclerView);
        // The first child shown is the gallery picture; tapping it opens ViewImgActivity with the
        // picture's uri as "theurl".
        list.getChildAt(0).findViewById(R.id.imagemsgview).performClick();
        assertEquals(picture, next(chat, ViewImgActivity.class).getIntent().getStringExtra("theurl"));
        row(chat, "report.pdf").findViewById(R.id.messageTextView).performClick();
        // Tapping the file row opens the uri part alone, with the "_fil_report.pdf" suffix split
        // off.
        assertEquals(file.split("_fil_")[0], shadowOf(chat).getNextStartedActivity().getDataString());
    }

    @Test
    public void voiceNote() throws Exception {
        ChatActivity chat = subscribedChat();
        View mic = chat.findViewById(R.id.sendaudio);
        // Pressing the mic at x = 0 starts recording and shows the recording view.
        touch(mic, MotionEvent.ACTION_DOWN, 0);
        assertTrue(chat.findViewById(R.id.voicerecordingview).isShown());
        // the host's recorder records nothing: the test writes the sound where the app told it to
        File note = new File((String) field(fragment(chat), "tempaudiofile"));
        Files.write(note.toPath(), new byte[]{1, 2, 3});
        // MediaInfo(4000, 0) gives a 4000 ms length with no prepare delay, so the row shows 4000
        // ms as "00:04".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Releasing the mic sends the note as an audio message.
        touch(mic, MotionEvent.ACTION_UP, 0);
        Map<?, ?> sent = (Map<?, ?>) chatMessages().values().iterator().next();
        assertEquals(Const.MSG_TYPE_AUD, sent.get("type"));
        // The audio message's text ends in "_aud_" followed by the recorded file's name.
        assertTrue(((String) sent.get("text")).endsWith("_aud_" + note.getName()));
        assertEquals(dr, read("USRS/DATAUSRS/" + pt + "/contacts/" + dr + "/email")); // the chat it began has its row
        // The audio row is found by its length label.
        ImageView play = (ImageView) row(chat, "00:04").findViewById(R.id.imagemsgview);
        play.performClick();
        // Tapping play swaps the icon to pause while the note plays.
        assertEquals(R.drawable.ic_pause_circle_filled_black_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());

        touch(mic, MotionEvent.ACTION_DOWN, 0);
        File cancelled = new File((String) field(fragment(chat), "tempaudiofile"));
        Files.write(cancelled.toPath(), new byte[]{4, 5, 6});
        // Sliding 500 px to the left before release cancels the note: its file is deleted and only
        // the first message stays.
        touch(mic, MotionEvent.ACTION_MOVE, -500);
        touch(mic, MotionEvent.ACTION_UP, 0);
        assertFalse(cancelled.exists());
        assertEquals(1, chatMessages().size());
    }

    @Test
    public void privateChatPlan() {
        ChatActivity chat = chatFromProfile();
        // Before any plan the input is hidden and the subscribe bar is shown instead.
        assertFalse(chat.findViewById(R.id.messageEditText).isShown());
        assertTrue(chat.findViewById(R.id.lyt_subscrib).isShown());
        chat.findViewById(R.id.lyt_subscrib).performClick();
        idle();
        AlertDialog plans = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the plan list carries the weekly price of 50.
        assertTrue(plans.getListView().getAdapter().getItem(0).toString().contains("50"));
        // Item 1, the monthly plan of 150, leads to a prompt whose get_points text opens
        // GetPointsActivity instead of starting a chat.
        shadowOf(plans).clickOnItem(1);
        idle();
        clickText(chat, chat.getString(R.string.get_points));
        assertEquals(GetPointsActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        choosePlan(chat, 0);
        assertTrue(chat.findViewById(R.id.messageEditText).isShown());
        String channel = Myfun.chatChannel(dr, pt);
        assertEquals(true, read("Chat_Channels/" + channel + "/active"));
        Map<?, ?> session = (Map<?, ?>) ((Map<?, ?>) read("Chat_Sessiens/" + channel)).values().iterator().next();
        // A weekly session ends 7 × 24 × 3,600,000 = 604,800,000 ms after now; a minute of slack
        // covers the time the test takes.
        assertEquals(System.currentTimeMillis() + 7 * 24 * 3600_000L, (Long) session.get("endDate"), 60_000);
        // App.points shows 50 after the weekly plan is paid for.
        assertEquals(50, App.points);
        // The doctor's History gets an entry of 50, read back from the database as a Long.
        assertTrue(((Map<?, ?>) read("USRS/DATAUSRS/" + dr + "/History")).containsValue(50L));
        send(chat, "Hello doctor");
        // The doctor's side of a paid chat also shows the input.
        assertTrue(openRow(switchTo(DR), "Omar").findViewById(R.id.messageEditText).isShown());

        // a doctor who does not offer private chat
        String karim = onboard("dr.karim@mail.com", "doc", "Karim");
        switchTo(PT);
        ProfileActivity profile = open(ProfileActivity.class, new Intent().putExtra("scnduser", karim));
        profile.findViewById(R.id.drsendmsg).performClick();
        chat = next(profile, ChatActivity.class);
        chat.findViewById(R.id.lyt_subscrib).performClick();
        idle();
        // Trying to subscribe with such a doctor shows the cant_chat_with_dr string and no plan
        // list.
        assertTrue(texts(chat).contains(chat.getString(R.string.cant_chat_with_dr)));
    }

    /** The plan's rule: the chat is open while the last session has not ended (server time), closed after. */
    @Test
    public void planRule_lastSessionEndDecides() {
        ChatActivity chat = subscribedChat();
        send(chat, "Hello doctor");
        String channel = Myfun.chatChannel(dr, pt);
        // Builds the endDate path of the channel's only session, whose key is not known in
        // advance.
        String endDate = "Chat_Sessiens/" + channel + "/" + ((Map<?, ?>) read("Chat_Sessiens/" + channel)).keySet().iterator().next() + "/endDate";
        // seven days later: flagged active but ended, so closed again (the doctor's side says so)
        FirebaseDatabase.getInstance().getReference().child(endDate).setValue(System.currentTimeMillis() - 1000);
        // Closes the open screens so that the chat is built again and checks the session afresh.
        leave();
        chat = chatFromProfile();
        assertFalse(chat.findViewById(R.id.messageEditText).isShown());
        assertTrue(chat.findViewById(R.id.lyt_subscrib).isShown());
        // Opening the chat after the end writes active back to false.
        assertEquals(false, read("Chat_Channels/" + channel + "/active"));
        ChatActivity drChat = openRow(switchTo(DR), "Omar");
        // On the doctor's side the subscribe bar reads chat_closed and the input stays hidden.
        assertEquals(drChat.getString(R.string.chat_closed), text(drChat, R.id.txt_chat_subscribe));
        assertFalse(drChat.findViewById(R.id.messageEditText).isShown());
        // flagged inactive while the session still runs: opened again
        FirebaseDatabase.getInstance().getReference().child(endDate).setValue(System.currentTimeMillis() + 3600_000);
        leave();
        // The doctor is still signed in from switchTo, so enter() reopens the app without a
        // handover.
        drChat = openRow(enter(), "Omar");
        assertTrue(drChat.findViewById(R.id.messageEditText).isShown());
        // Opening the chat with a running session writes active back to true.
        assertEquals(true, read("Chat_Channels/" + channel + "/active"));
    }

    @Test
    public void chatList() throws Exception {
        // The patient's message comes first; Mona's photo comes at least a second later.
        send(subscribedChat(), "Hello doctor");
        // Onboarding Mona leaves her signed in, so the next subscribedChat buys her a plan with
        // the doctor.
        String mona = onboard("mona@mail.com", "psnt", "Mona");
        Thread.sleep(1000); // the list orders chats by the second of their last message
        ChatActivity chat = subscribedChat();
        attach(chat, 1);
        // Mona's first message is a gallery photo.
        pick(chat, new Intent().setData(Uri.fromFile(photo())));
        // Mona's own list shows the chat her picture began
        assertTrue(rows(switchTo("mona@mail.com")).stream().anyMatch(row -> texts(row).contains("Sara Ali")));
        // Tells the app its UI is hidden, as when the user leaves it; the row's online text is
        // later compared with Mona's stored lastOnline.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Thread.sleep(1000); // past "just now": the row shows the time Mona was last online
        MainActivity home = switchTo(DR);
        List<View> rows = rows(home);
        // Three rows are shown; the two chats sit in places 1 and 2, and place 0 is not checked
        // here.
        assertEquals(3, rows.size());
        // Mona's chat is above Omar's because her message is at least a second newer.
        assertEquals(Arrays.asList("Mona", "Omar"), Arrays.asList(
                ((TextView) rows.get(1).findViewById(R.id.conact_name)).getText().toString(),
                ((TextView) rows.get(2).findViewById(R.id.conact_name)).getText().toString()));
        // A photo as the last message is shown through the sent_Photo string rather than as its
        // uri.
        assertTrue(texts(rows.get(1)).toString(), texts(rows.get(1)).contains(home.getString(R.string.sent_Photo)));
        // The expected online label is computed with the same Myfun.dateinterval call applied to
        // Mona's stored lastOnline.
        assertEquals(Myfun.dateinterval((String) read("USRS/DATAUSRS/" + mona + "/this/lastOnline")),
                ((TextView) rows.get(1).findViewById(R.id.contact_online)).getText().toString());
        assertTrue(texts(rows.get(2)).contains("Hello doctor"));
        // Both chats show the unseen marker, because the doctor has read neither of them.
        assertTrue(rows.get(1).findViewById(R.id.unseenmsgs).isShown());
        assertTrue(rows.get(2).findViewById(R.id.unseenmsgs).isShown());
        assertEquals("3", text(home, R.id.notificatiocount));
        // Opening Mona's chat and pressing back marks it read, which clears its marker and lowers
        // the badge from 3 to 2.
        openRow(home, "Mona").onBackPressed();
        idle();
        assertFalse(rows(home).get(1).findViewById(R.id.unseenmsgs).isShown());
        assertEquals("2", text(home, R.id.notificatiocount));
    }

    @Test
    public void questionAnsweredMessage() {
        // what AnswerAQfragment leaves in the app's chat when a doctor answers the patient's question
        FirebaseDatabase.getInstance().getReference().child("CHTS/Chats/" + Const.Appch + pt + "/chat").push()
                .setValue(new MsgModel("your Question : headache had been answered By Dr.Sara Ali_@@_q1", Myfun.getDate(), Const.Appch, Const.MSG_TYPE_Q));
        idle();
        // The row shows the text without "_@@_q1"; main is still the patient's home from setup.
        ChatActivity chat = openRow(main, "your Question : headache had been answered By Dr.Sara Ali");
        // Tapping the card opens ViewQActivity with "q1", the part after "_@@_", as the qid.
        row(chat, "your Question : headache had been answered By Dr.Sara Ali").findViewById(R.id.msgcard).performClick();
        Intent question = shadowOf(chat).getNextStartedActivity();
        assertEquals(ViewQActivity.class.getName(), question.getComponent().getClassName());
        assertEquals("q1", question.getStringExtra("qid"));
        send(chat, "thanks");
        // Replying in the app's own channel shows the feature_not_availabe string.
        assertTrue(texts(chat).contains(chat.getString(R.string.feature_not_availabe)));
    }

    // helpers ---------------------------------------------------------------------------------

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume so its views exist;
        // registering the controller lets leave() close it later.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        idle();
        return screen.get();
    }

    /**
     * Takes the intent the last screen started, checks that it targets the expected class and
     * opens it with the same extras; each call uses up one started intent.
     */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** Signs up, fills the first-time profile and enters the app, as a new user does. */
    private String onboard(String email, String type, String name) {
        // The previous user's screens close first, so none of them remain open under the new
        // account.
        handOver();
        String ch = signIn(email);
        // The "type" extra is "doc" for a doctor and "psnt" for a patient.
        FrstTimeProfileActivity first = open(FrstTimeProfileActivity.class, new Intent().putExtra("type", type));
        ((EditText) first.findViewById(R.id.usernameedit)).setText(name);
        // Saving the first-time profile is what stores the display name that other screens show.
        first.findViewById(R.id.next1).performClick();
        idle();
        // The new user's home replaces main; the key from signIn is what callers use in database
        // paths.
        main = enter();
        return ch;
    }

    /**
     * Enters through SplashActivity, which must start MainActivity; next asserts this.
     */
    private MainActivity enter() {
        return next(open(SplashActivity.class, new Intent()), MainActivity.class);
    }

    /** Another person takes this device: the app forgets its signed-in user (who keeps a token, as on a phone of their own). */
    private void handOver() {
        leave();
        // Drops the login that the app stores in its prefs, then the Firebase session.
        TamenyPrefs.get(RuntimeEnvironment.getApplication()).logout();
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Each account signs in again with the same password, then comes back through the splash
     * screen.
     */
    private MainActivity switchTo(String email) {
        handOver();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "password123");
        idle();
        return enter();
    }

    /** The patient opens the doctor's profile, taps "send message" and buys the 7-day plan. */
    private ChatActivity subscribedChat() {
        // Plan 0 is the weekly plan, so the chat opens for 50 points.
        ChatActivity chat = chatFromProfile();
        choosePlan(chat, 0);
        return chat;
    }

    private ChatActivity chatFromProfile() {
        ProfileActivity profile = open(ProfileActivity.class, new Intent().putExtra("scnduser", dr));
        profile.findViewById(R.id.drsendmsg).performClick();
        return next(profile, ChatActivity.class);
    }

    /**
     * Taps the subscribe bar, waits for the plan list, then taps a row: 0 is weekly and 1 is
     * monthly.
     */
    private static void choosePlan(ChatActivity chat, int plan) {
        chat.findViewById(R.id.lyt_subscrib).performClick();
        idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(plan);
        idle();
    }

    /**
     * Types the text, taps send and idles so the database write and the list update land before
     * the caller asserts.
     */
    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageEditText)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
        idle();
    }

    /** Taps the chat-list row that shows this text (a name, a last message) on the main screen. */
    private ChatActivity openRow(MainActivity main, String text) {
        // Takes the first row, top to bottom, with any text equal to the given one, and taps its
        // card; if none matches, the error lists every text on the screen.
        for (View row : rows(main))
            if (texts(row).contains(text)) {
                row.findViewById(R.id.card).performClick();
                return next(main, ChatActivity.class);
            }
        throw new AssertionError("no row " + text + " in " + texts(main));
    }

    /** The chat list's rows, top to bottom. */
    private static List<View> rows(MainActivity main) {
        // Finds MychatFragment among the home screen's fragments; if there is none, the helper
        // throws.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MychatFragment) {
                RecyclerView list = (RecyclerView) f.getView().findViewById(R.id.contactsRecyclerView);
                List<View> rows = new ArrayList<>();
                // Only rows that are shown are kept, then they are sorted by their top edge so the
                // result follows screen order rather than child order.
                for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).isShown()) rows.add(list.getChildAt(i));
                rows.sort(Comparator.comparingInt(View::getTop));
                return rows;
            }
        throw new AssertionError("no chat list");
    }

    /** Opens the attachment grid and taps an item: 0 camera, 1 gallery, 2 file. */
    private static void attach(Activity chat, int item) {
        // The sendImage button opens the grid; the last GridView found in the window is the one
        // that gets the tap.
        chat.findViewById(R.id.sendImage).performClick();
        idle();
        GridView grid = null;
        for (View v : views(chat.getWindow().getDecorView())) if (v instanceof GridView) grid = (GridView) v;
        // Passes the index as both the position and the id.
        grid.performItemClick(grid, item, item);
        idle();
    }

    /** The picker (or camera) that the chat started answers with this result. */
    private static void pick(Activity chat, Intent result) {
        // Answers the activity the chat last started for a result, so the request code matches;
        // each call uses up one started request.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        idle();
    }

    private static File photo() throws Exception {
        // Writes a blank 500x500 PNG to the same cache file, so each call replaces the last photo.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream os = new FileOutputStream(f)) {
            Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f;
    }

    private static File file(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A small non-image file, the kind the gallery path turns down.
        Files.write(f.toPath(), "notes".getBytes());
        return f;
    }

    private static void touch(View v, int action, float x) {
        // A one-pointer event at (x, 0) whose down time and event time are both now; ACTION_MOVE
        // with a negative x acts as a slide to the left.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 0, 0));
        idle();
    }

    /**
     * Taps the first TextView in depth-first order whose text equals the given string exactly.
     */
    private static void clickText(Activity a, String text) {
        for (View v : views(a.getWindow().getDecorView()))
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                v.performClick();
                return;
            }
        throw new AssertionError("no " + text + " in " + texts(a));
    }

    private static Fragment fragment(ChatActivity chat) {
        // The fragment in the activitychat container, the one that holds the recording state.
        return chat.getSupportFragmentManager().findFragmentById(R.id.activitychat);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private Map<?, ?> chatMessages() {
        // Null while the pair's channel holds no messages.
        return (Map<?, ?>) read("CHTS/Chats/" + Myfun.chatChannel(dr, pt) + "/chat");
    }

    /** The message row that shows this text. */
    private static View row(Activity chat, String text) {
        // Searches only the rows attached to the list, so rows scrolled out of view are not found.
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.messageRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError("no message " + text);
    }

    /** The seen mark of one's own message: one tick, or two once read. */
    private static int tick(Activity chat, String text) {
        // Compares by the resource the drawable came from: ic_done for one tick, ic_done_all once
        // read.
        return shadowOf(((ImageView) row(chat, text).findViewById(R.id.seen)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View v : views(root))
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        return out;
    }

    private static List<View> views(View v) {
        // Pre-order walk: the root first, then each child's subtree in turn.
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Waits for the push that the backend sends through Cloud Messaging to come back as a notification. */
    private static Notification notification() throws InterruptedException {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls at most 200 times every 50 ms, about ten seconds, idling each time so the incoming
        // push can be turned into a notification.
        for (int i = 0; i < 200 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Returns the notification posted with id 100, whether or not any arrived.
        return shadowOf(manager).getNotification(100);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void chatListHolderShowsOnlyTheRowItIsGiven() throws Exception {
        com.google.firebase.database.DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        String mona = "mona@_@mail";
        db.child("USRS/DATAUSRS/" + mona + "/this/displayname").setValue("Mona");
        // Three contact rows for the patient: the doctor, Mona and one without an e-mail, with
        // chatdates ordered doctor, Mona, then the empty row.
        db.child("USRS/DATAUSRS/" + pt + "/contacts/" + dr + "/email").setValue(dr);
        db.child("USRS/DATAUSRS/" + pt + "/contacts/" + dr + "/chatdate").setValue("20240103000000");
        db.child("USRS/DATAUSRS/" + pt + "/contacts/" + mona + "/email").setValue(mona);
        db.child("USRS/DATAUSRS/" + pt + "/contacts/" + mona + "/chatdate").setValue("20240102000000");
        db.child("USRS/DATAUSRS/" + pt + "/contacts/nomail/chatdate").setValue("20240101000000");
        // A message from the doctor that the patient has not read.
        db.child("CHTS/Chats/" + Myfun.chatChannel(dr, pt) + "/chat").push().setValue(new MsgModel("Hi Omar", Myfun.getDate(), dr, Const.MSG_TYPE_TXT));
        idle();
        RecyclerView list = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MychatFragment) list = (RecyclerView) f.getView().findViewById(R.id.contactsRecyclerView);
        com.firebase.ui.database.FirebaseRecyclerAdapter<com.tallelia.tamenyapp.Utils.models.ChatChannelModel, MychatFragment.ContactViewHelper> adapter =
                (com.firebase.ui.database.FirebaseRecyclerAdapter<com.tallelia.tamenyapp.Utils.models.ChatChannelModel, MychatFragment.ContactViewHelper>) list.getAdapter();
        // Adapter positions of the three entries, found by e-mail; -1 until each is seen.
        int drRow = -1, monaRow = -1, noMail = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            String email = adapter.getItem(i).getEmail();
            if (dr.equals(email)) drRow = i; else if (mona.equals(email)) monaRow = i; else if (email == null) noMail = i;
        }
        // one holder collapsed for the entry without an e-mail, then given the doctor's unread chat
        MychatFragment.ContactViewHelper holder = adapter.createViewHolder(list, adapter.getItemViewType(drRow));
        adapter.bindViewHolder(holder, noMail);
        adapter.bindViewHolder(holder, drRow);
        idle();
        assertEquals(View.VISIBLE, holder.itemView.getVisibility());
        // Binding the doctor's entry after the empty one restores full height and visibility.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, holder.itemView.getLayoutParams().height);
        assertEquals(View.VISIBLE, holder.unseenview.getVisibility());
        // Records the unread-channel count and listening() before the holder moves on.
        int unseen = App.getUnseenchannalcount(), listening = listening();
        // then Mona's: no marker of the doctor's chat, and the doctor's later name and message stay off her row
        adapter.bindViewHolder(holder, monaRow);
        idle();
        assertEquals(View.INVISIBLE, holder.unseenview.getVisibility());
        // Moving the holder to Mona's entry takes the doctor's chat out of the unread count by
        // exactly one.
        assertEquals(unseen - 1, App.getUnseenchannalcount());
        db.child("USRS/DATAUSRS/" + dr + "/this/displayname").setValue("Dr Sara");
        db.child("CHTS/Chats/" + Myfun.chatChannel(dr, pt) + "/chat").push().setValue(new MsgModel("Still there?", Myfun.getDate(), dr, Const.MSG_TYPE_TXT));
        idle();
        // A later rename and a new message in the doctor's chat must not reach a holder that now
        // shows Mona.
        assertEquals("Mona", holder.ContactName.getText().toString());
        assertEquals(View.INVISIBLE, holder.unseenview.getVisibility());
        // binding it again and again adds no listeners
        adapter.bindViewHolder(holder, drRow);
        adapter.bindViewHolder(holder, monaRow);
        idle();
        // Two more rebinds leave listening() where it was.
        assertEquals(listening, listening());
    }

    @Test
    public void chatOpenedFromANotificationSwitchesToTheNextOne() throws Exception {
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, new Intent()
                .putExtra("channel", Myfun.chatChannel(dr, pt)).putExtra("mChannel", dr).putExtra("noticlicked", "noticlicked")).setup();
        screens.add(screen);
        idle();
        String other = Myfun.chatChannel("mona@_@mail", pt);
        // A second notification intent for another channel arrives while the screen is already
        // open.
        screen.newIntent(new Intent().putExtra("channel", other).putExtra("mChannel", "mona@_@mail"));
        idle();
        // The private channel field follows the new intent.
        assertEquals(other, field(screen.get(), "channel"));
    }

    /** A message without a type, a voice note played to its end, pickers that bring no file, someone without data. */
    @Test
    public void oddMessagesAndPicks() throws Exception {
        ChatActivity chat = subscribedChat();
        String messages = "CHTS/Chats/" + Myfun.chatChannel(dr, pt) + "/chat/";
        Map<String, Object> untyped = new HashMap<>();
        untyped.put("text", "Written without a type");
        untyped.put("user", dr);
        untyped.put("date", Myfun.getDate());
        // A message stored without a "type" key still shows as plain text.
        FirebaseDatabase.getInstance().getReference().child(messages + "m1").setValue(untyped);
        // Puts a file whose name matches the part after "_aud_" under tameny/ in external storage,
        // with a 4000 ms length, so the row can show 00:04.
        File note = new File(Environment.getExternalStorageDirectory(), "tameny/sara.3gp");
        note.getParentFile().mkdirs();
        Files.write(note.toPath(), new byte[]{1, 2, 3});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        FirebaseDatabase.getInstance().getReference().child(messages + "m2").setValue(new MsgModel("file:/x_aud_sara.3gp", Myfun.getDate(), dr, Const.MSG_TYPE_AUD));
        idle();
        assertTrue(texts(chat).contains("Written without a type"));
        ImageView play = (ImageView) row(chat, "00:04").findViewById(R.id.imagemsgview);
        play.performClick();
        // Runs the main looper six seconds ahead, past the four-second note, so playback reaches
        // its end.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // At the end the icon is back to play and the label reads the full length again.
        assertEquals(R.drawable.ic_play_circle_filled_black_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals("00:04", ((TextView) row(chat, "00:04").findViewById(R.id.messageTextView)).getText().toString());
        assertEquals(Duration.ZERO, ShadowLooper.shadowMainLooper().getNextScheduledTaskTime()); // nothing keeps ticking

        // the gallery closed, answering with an empty intent; the gallery and the file picker answering OK with no file
        attach(chat, 1);
        // A cancelled gallery that still sends an empty intent, then an OK with no intent, then a
        // file picker OK with no data.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
        idle();
        attach(chat, 1);
        pick(chat, null);
        attach(chat, 2);
        pick(chat, new Intent());
        // None of the three sends anything; the two messages are the untyped one and the voice
        // note.
        assertEquals(2, chatMessages().size());

        // a chat with someone whose data is gone: the subscribe bar offers no plans
        ChatActivity gone = open(ChatActivity.class, new Intent().putExtra("mChannel", "gone@_@mail").putExtra("channel", Myfun.chatChannel("gone@_@mail", pt)));
        gone.findViewById(R.id.lyt_subscrib).performClick();
        idle();
        // Tapping the bar there opens no plan list, and the bar stays shown.
        assertTrue(gone.findViewById(R.id.lyt_subscrib).isShown());
    }
}
