/*
 * Drives the app's question flows end to end under Robolectric, backed by the Firebase database.
 * Each test signs users up through the real onboarding screens. It then clicks through asking,
 * listing, answering, liking, editing and coupon redemption, and checks both the database paths
 * the screens write and the texts they show. Helpers stand in for a user's hands: onboard, patient
 * and doctor create accounts; home relaunches Splash to reach MainActivity; open builds the last
 * started activity of a class from its intent; and rows, texts and views walk the view tree. Order
 * matters: a user must be signed in through onboard or switchTo before home, and fill must open
 * the confirm dialog before redeem or submit.
 */
package com.tallelia.tamenyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.tallelia.tamenyapp.UI.AskActivity;
import com.tallelia.tamenyapp.UI.AskThisDrActivity;
import com.tallelia.tamenyapp.UI.ChatActivity;
import com.tallelia.tamenyapp.UI.EActivity.AnswerAQActivity;
import com.tallelia.tamenyapp.UI.EActivity.DrAnswersActivity;
import com.tallelia.tamenyapp.UI.EActivity.ProfileActivity;
import com.tallelia.tamenyapp.UI.EActivity.QsActivity;
import com.tallelia.tamenyapp.UI.EActivity.ViewQActivity;
import com.tallelia.tamenyapp.UI.EditQActivity;
import com.tallelia.tamenyapp.UI.FrstTimeProfileActivity;
import com.tallelia.tamenyapp.UI.GetPointsActivity;
import com.tallelia.tamenyapp.UI.MainActivity;
import com.tallelia.tamenyapp.UI.SplashActivity;
import com.tallelia.tamenyapp.UI.UserTypeActivity;
import com.tallelia.tamenyapp.UI.VerifyActivity;
import com.tallelia.tamenyapp.Utils.VoidFun;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Asking, browsing, answering and editing questions: a patient and doctors from onboarding on, through the app's screens. */
public class QuestionJobsTest extends JobTest {

    /**
     * Static because JUnit makes a new instance for each test, and an instance field would restart
     * at zero and reuse a mail; onboard increments it before use, so the first account is name1,
     * the next name2, and so on.
     */
    private static int accounts; // Auth accounts live for the whole JVM: every test signs up new e-mails
    /**
     * Maps the account key returned by signIn to the mail used for it, so switchTo can sign that
     * user back in; a key not created by this instance's onboard maps to null.
     */
    private final Map<String, String> mails = new HashMap<>();

    // ------------------------------------------------------------------------------------------ the jobs

    @Test
    public void askAllDoctors() throws Exception {
        doctor(true);
        home();                                                     // a doctor's home starts the questions counter
        // onboard signs in as each new user, so after patient() the current user is the patient
        // and the next home() opens the app as her.
        String p = patient();
        AskActivity ask = askScreen(home());
        ask.findViewById(R.id.askaq).performClick();
        assertShows(ask, R.string.ask_question);                    // no text yet
        ((EditText) ask.findViewById(R.id.qsntxt)).setText("Why does my knee hurt when it rains?");
        ask.findViewById(R.id.askaq).performClick();
        assertShows(ask, R.string.pick_specialty);                  // no specialty yet
        // Index 5 of the specialty grid is the one the question records as "Orthopedics" below.
        pickSpecialty(ask, 5);
        ((CheckBox) ask.findViewById(R.id.anonymouscheck)).setChecked(true);
        ask.findViewById(R.id.qimgattach).performClick();           // a picture deleted since: told, no crash
        // The returned Uri names a file in the cache dir that was never written, so loading it
        // fails and the screen must show the error text.
        shadowOf(ask).receiveResult(shadowOf(ask).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(ask.getCacheDir(), "gone.png"))));
        idle();
        assertShows(ask, "Errors happens, Try uploading again.");
        // Empty gallery results come first to show they leave the form usable before a real
        // picture is attached.
        pickNothing(ask);
        attachPicture(ask);
        ask.findViewById(R.id.askaq).performClick();
        // Taps the positive button of the confirm dialog that the Ask click just opened.
        submit();
        // Fails unless exactly one question is stored under the public list, then returns that
        // question's fields.
        Map<String, Object> q = onlyChild("CHTS/PBLCQ");
        assertEquals("Why does my knee hurt when it rains?", q.get("qsnTxt"));
        assertEquals("Orthopedics", q.get("specialty"));
        assertEquals(true, q.get("askedPrivate"));
        assertNotNull(q.get("qimg"));
        // The price of 10 points is booked as a negative history entry; 100 on sign-up minus 10
        // leaves the 90 checked next.
        assertEquals(-10L, read("USRS/DATAUSRS/" + p + "/History/Ask__" + q.get("qid")));
        assertEquals(90L, read("USRS/DATAUSRS/" + p + "/this/points"));
        // The counter reads 1 because the doctor's home started it before this ask.
        assertEquals(1L, read("Meta/PBLCQ"));
        assertTrue(ask.isFinishing());
    }

    @Test
    public void askWithCoupon() throws Exception {
        String p = patient();
        // Fields come in key/value pairs: 5 points off, used once.
        coupon("WELCOME5", "points", 5, "disposable", true);
        // Specialty 0 and the text fill the form, and the Ask click leaves the confirm dialog open
        // for redeem.
        AskActivity ask = fill(askScreen(home()), "Can I take ibuprofen with coffee?", 0);
        redeem("WELCOME6");                                         // a typo
        assertShows(ask, R.string.coupon_not_valid);
        redeem("WELCOME5");
        // The dialog text joins the discount and the remaining price: 10 minus 5 gives 5.
        assertShows(ask, ask.getString(R.string.copun_text) + 5 + ask.getString(R.string.total_price) + 5);
        submit();
        Map<String, Object> q = onlyChild("CHTS/PBLCQ");
        assertEquals(-5L, read("USRS/DATAUSRS/" + p + "/History/Ask__" + q.get("qid")));
        assertNull(read("Payment/coupons/WELCOME5"));               // disposable: used up, kept in the history
        assertNotNull(read("Payment/coupons_history/WELCOME5/dateRedeam"));
        assertTrue(ask.isFinishing());
    }

    @Test
    public void askThisDoctor() throws Exception {
        String dr = doctor(true);
        // private_Ask turns the doctor's own ask row on; the price is stored as the text "20" and
        // comes back on the question as the number 20.
        db("USRS/DATAUSRS/" + dr + "/this/private_Ask").setValue(true);   // as the doctor's profile editor writes it
        db("USRS/DATAUSRS/" + dr + "/this/private_Ask_price").setValue("20");
        String p = patient();
        home();
        // The profile's ask-this-doctor row is what starts AskThisDrActivity.
        profileOf(dr).findViewById(R.id.lyt_askthisdr).performClick();
        AskThisDrActivity ask = open(AskThisDrActivity.class);
        ((EditText) ask.findViewById(R.id.qsntxt)).setText("Is this mole dangerous?");
        ask.findViewById(R.id.askaq).performClick();
        assertShows(ask, R.string.pick_specialty);
        pickSpecialty(ask, 7);
        pickNothing(ask);
        ask.findViewById(R.id.askaq).performClick();
        submit();
        // A question to one doctor is kept under that doctor's own node rather than in the public
        // list.
        Map<String, Object> q = onlyChild("CHTS/DRS_SPECIAL_Q/" + dr);
        assertEquals("Is this mole dangerous?", q.get("qsnTxt"));
        assertEquals(20L, q.get("points"));
        assertEquals(-20L, read("USRS/DATAUSRS/" + p + "/History/Ask__" + q.get("qid")));
        assertTrue(ask.isFinishing());
        switchTo(dr);                                               // the doctor's special list; answering pays the price
        home();
        // The "Special" list shows the questions addressed to this doctor alone.
        rows(openQs("Special")).get(0).findViewById(R.id.qtxt).performClick();
        AnswerAQActivity answer = open(AnswerAQActivity.class);
        ((EditText) answer.findViewById(R.id.anstext)).setText("Show it to a dermatologist within a month.");
        answer.findViewById(R.id.replayb).performClick();
        idle();
        // Once answered, the question leaves the doctor's node and sits in the answered list with
        // this doctor as its answerer.
        assertNull(read("CHTS/DRS_SPECIAL_Q/" + dr));
        assertEquals(dr, read("CHTS/PBLCQA/" + q.get("qid") + "/ansrDr"));
        // The doctor earns the asker's full price of 20, against 5 for a public answer.
        assertEquals(20L, read("USRS/DATAUSRS/" + dr + "/History/answer__" + q.get("qid")));
    }

    @Test
    public void browseQuestions() throws Exception {
        String dr = doctor(true);
        // The ids are stored as a spaced, dash-separated text; the first one, 5, names the
        // unanswered list ("Orthopedics") and filters it.
        db("USRS/DCRS/" + dr + "/specialtyIDs").setValue(" 5 - 6 ");   // as the doctor's profile editor writes it
        patient();
        MainActivity main = home();
        // Specialties 10 and 5: only the second matches the doctor's first specialty, so the
        // filtered list below shows one row.
        ask(main, "Is a daily headache normal?", 10);
        ask(main, "My ankle is swollen after a fall", 5);
        // Row 6 of the actions page is the patient's pending list, which shows both questions
        // whatever their specialty.
        assertEquals(2, rows(actionsRow(main, 6, QsActivity.class)).size());    // the patient's pending ones
        switchTo(dr);
        home();
        QsActivity unanswered = openQs("unans");
        assertEquals("Orthopedics", unanswered.getTitle().toString());   // the doctor's first specialty
        List<View> rows = rows(unanswered);
        assertEquals(1, rows.size());
        assertTrue(texts(rows.get(0)).contains("My ankle is swollen after a fall"));
        // Turning the filter off lists every unanswered question, here both.
        shadowOf(unanswered).clickMenuItem(R.id.nofilter);
        idle();
        assertEquals(2, rows(unanswered).size());
    }

    @Test
    public void answerAQuestion() throws Exception {
        String dr = doctor(true);
        // An unverified doctor, so opening a question must route to verification instead of the
        // answer screen.
        String novice = doctor(false);
        String p = patient();
        ask(home(), "My child has a fever of 39", 2);
        String qid = (String) onlyChild("CHTS/PBLCQ").get("qid");
        switchTo(novice);
        home();
        QsActivity list = openQs("unans");
        rows(list).get(0).findViewById(R.id.qtxt).performClick();
        // The verify text is the action of the message the unverified doctor gets; tapping it must
        // start VerifyActivity.
        tap(list, R.string.verify);                                 // not verified: sent to verification
        open(VerifyActivity.class);
        switchTo(dr);
        home();
        rows(openQs("unans")).get(0).findViewById(R.id.qtxt).performClick();
        AnswerAQActivity answer = open(AnswerAQActivity.class);
        // An empty answer is refused with a message and nothing is written.
        answer.findViewById(R.id.replayb).performClick();
        assertShows(answer, R.string.please_write_an_answer);
        ((EditText) answer.findViewById(R.id.anstext)).setText("Give paracetamol and fluids; see a doctor if it lasts 3 days.");
        answer.findViewById(R.id.replayb).performClick();
        idle();
        // An answered public question leaves the unanswered list and moves to the answered list
        // under the same id.
        assertNull(read("CHTS/PBLCQ/" + qid));
        assertEquals("Give paracetamol and fluids; see a doctor if it lasts 3 days.", read("CHTS/PBLCQA/" + qid + "/ansrTxt"));
        assertEquals(dr, read("CHTS/PBLCQA/" + qid + "/ansrDr"));
        // A public answer pays the doctor 5 points.
        assertEquals(5L, read("USRS/DATAUSRS/" + dr + "/History/answer__" + qid));
        assertTrue(answer.isFinishing());
        // the asker: a message in the app's chat, and the backend's push on this device
        assertTrue(read("CHTS/Chats/Tameny" + p + "/chat").toString().contains("_@@_" + qid));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification arrives asynchronously, so this polls up to 200 times 50 ms, about ten
        // seconds, calling idle each pass so the delivery can reach the shadow manager.
        for (int i = 0; i < 200 && shadowOf(nm).getAllNotifications().isEmpty(); i++) { Thread.sleep(50); idle(); }
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // The notification's PendingIntent must open ChatActivity on the asker's channel.
        Intent opens = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("Tameny" + p, opens.getStringExtra("channel"));
    }

    @Test
    public void viewAQuestion() throws Exception {
        String dr = doctor(true);
        String p = patient();
        ask(home(), "What helps against heartburn?", 14);
        String qid = (String) onlyChild("CHTS/PBLCQ").get("qid");
        switchTo(dr);
        home();
        answer(qid, "Smaller meals, no late dinners.");
        switchTo(p);
        MainActivity main = home();
        // Row 4 of the actions page lists the patient's own questions, and its first row opens the
        // viewer.
        rows(actionsRow(main, 4, QsActivity.class)).get(0).findViewById(R.id.qtxt).performClick();   // my questions
        ViewQActivity view = open(ViewQActivity.class);
        assertTrue(texts(view.getWindow().getDecorView()).contains("Smaller meals, no late dinners."));
        // A like is booked twice: LIK__ on the patient and LIKed__ on the answering doctor; the
        // second tap below removes the doctor's entry and brings the count back to 0.
        view.findViewById(R.id.qlikeicon).performClick();
        idle();
        assertEquals("1", ((TextView) view.findViewById(R.id.qliketxt)).getText().toString());
        assertEquals(1L, read("USRS/DATAUSRS/" + p + "/History/LIK__" + qid));
        assertEquals(1L, read("USRS/DATAUSRS/" + dr + "/History/LIKed__" + qid));   // the doctor's reward
        view.findViewById(R.id.qlikeicon).performClick();            // changed her mind
        idle();
        assertEquals("0", ((TextView) view.findViewById(R.id.qliketxt)).getText().toString());
        assertNull(read("USRS/DATAUSRS/" + dr + "/History/LIKed__" + qid));
        // Copy puts the question, a newline, then the answer on the clipboard.
        shadowOf(view).clickMenuItem(R.id.copy);
        ClipboardManager clip = (ClipboardManager) view.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().startsWith("What helps against heartburn?\nSmaller meals"));
        shadowOf(view).clickMenuItem(R.id.share);
        idle();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Each report is added under REPORT/QSN with its type and the question id, which the check
        // below finds in the map's text.
        shadowOf(view).clickMenuItem(R.id.rp_offensive);
        shadowOf(view).clickMenuItem(R.id.rp_wrong);
        idle();
        String reports = read("REPORT/QSN").toString();
        assertTrue(reports, reports.contains("type=offensive") && reports.contains("type=wrong") && reports.contains("itemId=" + qid));
        switchTo(dr);                                               // the answering doctor edits the answer
        home();
        // Built straight from an intent carrying the qid, without going through a list.
        ViewQActivity mine = build(ViewQActivity.class, new Intent(RuntimeEnvironment.getApplication(), ViewQActivity.class).putExtra("qid", qid));
        assertTrue(shadowOf(mine).getOptionsMenu().findItem(R.id.edit).isVisible());
        shadowOf(mine).clickMenuItem(R.id.edit);
        ((EditText) mine.findViewById(R.id.atxt_edit)).setText("Smaller meals, and no dinner 3 hours before bed.");
        // This count is compared after the answer is saved and the menu rebuilt; an equal count
        // means saving added no listeners for the fragment.
        int listening = listenersOf(com.tallelia.tamenyapp.UI.Fragments.ViewQFragment.class);
        shadowOf(mine).clickMenuItem(R.id.done);
        mine.invalidateOptionsMenu();
        idle();
        assertEquals(listening, listenersOf(com.tallelia.tamenyapp.UI.Fragments.ViewQFragment.class));   // answer changed, menu made again: no more
        assertEquals("Smaller meals, and no dinner 3 hours before bed.", read("CHTS/PBLCQA/" + qid + "/ansrTxt"));
    }

    @Test
    public void editOwnQuestion() throws Exception {
        patient();
        MainActivity main = home();
        // Specialty 11; the question is still pending, so its owner may edit it.
        ask(main, "Is it bad to sleep 5 hours?", 11);
        String qid = (String) onlyChild("CHTS/PBLCQ").get("qid");
        // A pending row opens EditQActivity with the stored text filled in.
        rows(actionsRow(main, 6, QsActivity.class)).get(0).findViewById(R.id.qtxt).performClick();   // pending
        EditQActivity edit = open(EditQActivity.class);
        EditText text = (EditText) edit.findViewById(R.id.qsn_text);
        assertEquals("Is it bad to sleep 5 hours?", text.getText().toString());
        // Clearing the text must be refused with the same message the ask screen uses.
        text.setText("");
        edit.findViewById(R.id.edit).performClick();
        assertShows(edit, R.string.ask_question);
        text.setText("Is it bad to sleep only 5 hours a night?");
        pickNothing(edit);
        attachPicture(edit);
        edit.findViewById(R.id.edit).performClick();
        idle();
        // The edit rewrites the question in place under the same qid and adds the picture.
        assertEquals("Is it bad to sleep only 5 hours a night?", read("CHTS/PBLCQ/" + qid + "/qsnTxt"));
        assertNotNull(read("CHTS/PBLCQ/" + qid + "/qimg"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void doctorsAnswers() throws Exception {
        String dr = doctor(true);
        String p = patient();
        MainActivity main = home();
        // Both questions use specialty 19, so they land in the same unanswered list.
        ask(main, "Does vitamin D help in winter?", 19);
        ask(main, "How much water should I drink?", 19);
        switchTo(dr);
        home();
        // Answers each public question by its key, using the text stored under that key to find
        // its row.
        for (Object qid : ((Map<?, ?>) read("CHTS/PBLCQ")).keySet()) answer((String) qid, "Within limits, yes.");
        switchTo(p);
        home();
        TextView answers = (TextView) profileOf(dr).findViewById(R.id.dranswersbutton);
        // The profile button counts the doctor's answers, here 2.
        assertEquals("(2) answers", answers.getText().toString());
        answers.performClick();
        assertEquals(2, rows(open(DrAnswersActivity.class)).size());
    }

    // ------------------------------------------------------------------------------------------ the rules

    /** A coupon is valid only unexpired, for this service and doctor, not used up; a multi-use one once per user. */
    @Test
    public void couponRules() throws Exception {
        String p = patient();
        // Each coupon below fails one rule: OLD's expiry is moved a second into the past, CHAT5 is
        // for another service, DRX5 for another doctor, and CLUB, a multi-use coupon, is already
        // marked as used by this patient.
        coupon("OLD", "points", 5);
        db("Payment/coupons/OLD/dateExpired").setValue(System.currentTimeMillis() - 1000);
        coupon("CHAT5", "points", 5, "service", "CHAT");
        coupon("DRX5", "points", 5, "drId", "someone@_@mail");
        coupon("TEAM", "percentage", 0.3, "multi", true, "user", "admin");
        coupon("CLUB", "percentage", 0.5, "multi", true, "user", "admin");
        db("Payment/coupons_multi/CLUB/" + p).setValue(1L);          // already used by this patient
        // GIFT, 4 points off for asking, is the only one valid at first.
        coupon("GIFT", "points", 4, "service", "ASK");
        MainActivity main = home();
        AskActivity ask = fill(askScreen(main), "Should I get a flu shot?", 0);
        for (String invalid : new String[]{"OLD", "CHAT5", "DRX5", "CLUB"}) {
            redeem(invalid);
            assertShows(ask, R.string.coupon_not_valid);
        }
        redeem("GIFT");
        // 10 minus 4 gives a total of 6.
        assertShows(ask, ask.getString(R.string.copun_text) + 4 + ask.getString(R.string.total_price) + 6);
        submit();
        // Redeeming a plain coupon zeroes its points and binds it to the user, so the second try
        // below is refused.
        assertEquals(0L, read("Payment/coupons/GIFT/points"));     // a plain coupon: its points spent, bound to the user
        assertEquals(p, read("Payment/coupons/GIFT/user"));
        ask = fill(askScreen(main), "Is a flu shot safe in pregnancy?", 3);
        redeem("GIFT");
        assertShows(ask, R.string.coupon_not_valid);                // used up
        redeem("TEAM");
        // TEAM takes 30 percent: 0.3 of 10 is 3 off, leaving 7.
        assertShows(ask, ask.getString(R.string.copun_text) + 3 + ask.getString(R.string.total_price) + 7);
        submit();
        assertNotNull(read("Payment/coupons_multi/TEAM/" + p));   // recorded for this user; the coupon stays
        assertNotNull(read("Payment/coupons/TEAM"));
        // 100 on sign-up, minus 6 and 7, leaves 87.
        assertEquals(100L - 6 - 7, read("USRS/DATAUSRS/" + p + "/this/points"));
    }

    /** Asking needs a complete profile and the price in points; short of points, the screen offers Get points. */
    @Test
    public void askingPoints() throws Exception {
        // Onboarded but without completeProfile, so asking must be refused first.
        String p = onboard("Mona", R.id.psnt);
        MainActivity main = home();
        main.findViewById(R.id.askanq).performClick();
        assertShows(main, R.string.complete_profile_to_ask);
        completeProfile(p);
        // A history entry of -95 leaves a balance of 5, below the price, so the no-points message
        // appears; the check at the end reads that 5 back.
        db("USRS/DATAUSRS/" + p + "/History/Ask__earlier").setValue(-95L);   // 100 on sign-up, 95 spent
        main = home();
        main.findViewById(R.id.askanq).performClick();
        assertShows(main, R.string.no_points_msg);
        tap(main, R.string.get_points);
        open(GetPointsActivity.class);
        assertEquals(5L, read("USRS/DATAUSRS/" + p + "/this/points"));
    }

    // ------------------------------------------------------------------------------------------ the app's own steps

    /** A patient signed up through the onboarding screens, the profile completed. */
    private String patient() {
        // onboard leaves this patient signed in, so callers can go straight to home().
        String ch = onboard("Mona", R.id.psnt);
        completeProfile(ch);
        return ch;
    }

    /** The fields the patient's profile editor writes, which asking requires. */
    private static void completeProfile(String ch) {
        // Static and keyed by the given string, so a test can give a profile to a key that has no
        // account, as asker2 below.
        DatabaseReference p = db("USRS/PSNT/" + ch);
        p.child("height").setValue("165");
        p.child("weight").setValue("60");
        p.child("birthDate").setValue("3/14/1990");
        p.child("gender").setValue("Female");
        idle();
    }

    /** A doctor signed up through the onboarding screens; verified as an administrator sets it. */
    private String doctor(boolean verified) {
        String ch = onboard("Karim", R.id.doc);
        // Written straight to the database, as no screen here sets it.
        if (verified) db("USRS/DCRS/" + ch + "/verified").setValue(true);
        idle();
        return ch;
    }

    /** Signs up, then Splash → UserTypeActivity (the type tapped) → FrstTimeProfileActivity (name, next). */
    private String onboard(String name, int type) {
        // Lowercased name plus the counter, e.g. the third account made for Mona gives "mona3"
        // before the domain.
        String mail = name.toLowerCase() + (++accounts) + "@mail.test";
        String ch = signIn(mail);
        mails.put(ch, mail);
        // Splash must start UserTypeActivity for a new account; open fails if it did not.
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        // type is R.id.psnt for a patient or R.id.doc for a doctor.
        open(UserTypeActivity.class).findViewById(type).performClick();
        FrstTimeProfileActivity first = open(FrstTimeProfileActivity.class);
        ((EditText) first.findViewById(R.id.usernameedit)).setText(name);
        first.findViewById(R.id.next1).performClick();
        idle();
        return ch;
    }

    /** Signs out as the drawer's sign-out does (stored user dropped) and signs in as that user. */
    private void switchTo(String ch) {
        // The app's stored user and the auth session are both cleared before the sign-in, so the
        // next home() loads the new user.
        TamenyPrefs.get(RuntimeEnvironment.getApplication()).logout();
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(mails.get(ch), "password123");
        idle();
    }

    /** Opens the app as the signed-in user: Splash → MainActivity. */
    private static MainActivity home() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        return open(MainActivity.class);
    }

    private static AskActivity askScreen(MainActivity main) throws InterruptedException {
        // Without this wait, two asks in the same second by the same patient would share an id and
        // the second would overwrite the first.
        Thread.sleep(1000); // a question's id is its asker and the second it is sent in
        main.findViewById(R.id.askanq).performClick();
        return open(AskActivity.class);
    }

    /** Fills the ask form and taps Ask: the confirm dialog opens. */
    private static AskActivity fill(AskActivity ask, String text, int specialty) {
        ((EditText) ask.findViewById(R.id.qsntxt)).setText(text);
        pickSpecialty(ask, specialty);
        // Opens the confirm dialog only when both the text and the specialty are set.
        ask.findViewById(R.id.askaq).performClick();
        idle();
        return ask;
    }

    /** Asks all doctors from the home screen. */
    private static void ask(MainActivity main, String text, int specialty) throws InterruptedException {
        fill(askScreen(main), text, specialty);
        submit();
    }

    /** The doctor's way to an answer: unanswered list → the question's row → the answer screen. */
    private static void answer(String qid, String text) {
        // The text is read before answering because answering moves the question out of the list.
        Object question = read("CHTS/PBLCQ/" + qid + "/qsnTxt");
        // Every row showing that text is clicked; open then takes the last AnswerAQActivity
        // started.
        for (View row : rows(openQs("unans"))) if (texts(row).contains(question)) row.findViewById(R.id.qtxt).performClick();
        AnswerAQActivity a = open(AnswerAQActivity.class);
        ((EditText) a.findViewById(R.id.anstext)).setText(text);
        a.findViewById(R.id.replayb).performClick();
        idle();
    }

    /** A coupon as an administrator writes it under Payment/coupons, valid for a day. */
    private static void coupon(String code, Object... fields) {
        DatabaseReference c = db("Payment/coupons/" + code);
        // A default expiry of 86,400,000 ms, one day ahead; a test can overwrite it afterwards, as
        // OLD's does.
        c.child("dateExpired").setValue(System.currentTimeMillis() + 86_400_000L);
        // Fields are key/value pairs; an odd count throws ArrayIndexOutOfBoundsException and a
        // non-String key a ClassCastException.
        for (int i = 0; i < fields.length; i += 2) c.child((String) fields[i]).setValue(fields[i + 1]);
        idle();
    }

    /** In the confirm dialog: opens the coupon row, types the code and taps Redeem. */
    private static void redeem(String code) {
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        View toggle = withText(dialog, dialog.getContext().getString(R.string.use_coupon));
        // The toggle label is only found while the coupon row is closed; on a later redeem in the
        // same dialog it is skipped.
        if (toggle != null) toggle.performClick();
        // Every visible EditText in the dialog gets the code.
        for (View v : views(dialog)) if (v instanceof EditText) ((EditText) v).setText(code);
        withText(dialog, dialog.getContext().getString(R.string.redeem)).performClick();
        idle();
    }

    /** Taps Submit on the confirm dialog. */
    private static void submit() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickSpecialty(Activity a, int index) {
        a.findViewById(R.id.spcview).performClick();                // the row "Choose speciality"
        idle();
        // The grid lives in the dialog the specialty row opens, not in the activity.
        RecyclerView grid = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.contactsRecyclerView);
        // Without measure and layout the RecyclerView has no attached holders, and
        // findViewHolderForAdapterPosition returns null.
        layout(grid);
        grid.findViewHolderForAdapterPosition(index).itemView.performClick();
        idle();
    }

    /** Taps the picture button and picks a PNG from the gallery. */
    private static void attachPicture(Activity a) throws Exception {
        a.findViewById(R.id.qimgattach).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        File png = new File(a.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 40×40 PNG is written so the returned Uri points at a readable file.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
    }

    /** Opens a row of the home screen's actions page (4 my questions, 6 pending). */
    private static <T extends Activity> T actionsRow(MainActivity main, int row, Class<T> target) {
        ListView list = (ListView) main.findViewById(R.id.actions_list);
        ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(row, null, list).performClick();
        return open(target);
    }

    /** The lists of the actions page and of its headers: QsActivity with the "dis" they put. */
    private static QsActivity openQs(String dis) {
        // Built straight from the "dis" extra, since the lists are reached from several places.
        return build(QsActivity.class, new Intent(RuntimeEnvironment.getApplication(), QsActivity.class).putExtra("dis", dis));
    }

    /** A user's profile, as the app's lists open it (VoidFun.openProfile). */
    private static Activity profileOf(String ch) {
        // A bare Activity serves only as the context that starts ProfileActivity, which open then
        // builds.
        VoidFun.openProfile(ch, false, Robolectric.buildActivity(Activity.class).get());
        return open(ProfileActivity.class);
    }

    /** Builds the last started activity of that class from the intent it was started with. */
    private static <T extends Activity> T open(Class<T> c) {
        idle();
        Intent found = null;
        // Drains every started intent and keeps the last one for class c; the others are
        // discarded.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) found = i;
        assertNotNull(c.getSimpleName() + " was not started", found);
        return build(c, found);
    }

    private static <T extends Activity> T build(Class<T> c, Intent i) {
        // setup runs create, start and resume, and visible attaches the window so views can be
        // found and laid out.
        T a = Robolectric.buildActivity(c, i).setup().visible().get();
        idle();
        return a;
    }

    /** The rows a list screen shows. */
    private static List<View> rows(Activity a) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.contactsRecyclerView);
        layout(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).getVisibility() == View.VISIBLE && list.getChildAt(i).getHeight() > 0) rows.add(list.getChildAt(i));
        return rows;
    }

    private static void layout(View v) {
        // A fixed 1080×4000 frame; rows beyond 4000 pixels would not be laid out and so not
        // counted.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
    }

    private static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> onlyChild(String path) {
        Map<String, Object> m = (Map<String, Object>) read(path);
        assertNotNull(path, m);
        // The map's text is the failure message, so extra children are shown.
        assertEquals(m.toString(), 1, m.size());
        return (Map<String, Object>) m.values().iterator().next();
    }

    /** The texts on the activity's window and its open dialog (snackbars included). */
    private static List<String> screen(Activity a) {
        idle();
        List<String> texts = texts(a.getWindow().getDecorView());
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog is added only while it is still showing, so a closed one does not
        // satisfy assertShows.
        if (d != null && d.isShowing()) texts.addAll(texts(d.getWindow().getDecorView()));
        return texts;
    }

    private static void assertShows(Activity a, int text) {
        assertShows(a, a.getString(text));
    }

    private static void assertShows(Activity a, String text) {
        // A substring match: any text containing the expected one passes.
        for (String t : screen(a)) if (t.contains(text)) return;
        fail("\"" + text + "\" not on screen: " + screen(a));
    }

    /** Taps the view showing that text (e.g. a snackbar's action). */
    private static void tap(Activity a, int text) {
        idle();
        View v = withText(a.getWindow().getDecorView(), a.getString(text));
        // Fails with the screen's texts when no view shows that exact text.
        assertNotNull(a.getString(text) + " not on screen: " + screen(a), v);
        v.performClick();
    }

    private static View withText(View root, String text) {
        // An exact match; the first one in depth-first order wins.
        for (View v : views(root)) if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        return null;
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Empty TextViews are skipped, so blank fields do not clutter failure messages.
        for (View v : views(root)) if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    /** The visible views under root. */
    private static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        // An invisible or gone view hides its whole subtree; the rest are listed parent first.
        if (root.getVisibility() != View.VISIBLE) return views;
        views.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views.addAll(views(((ViewGroup) root).getChildAt(i)));
        return views;
    }

    // ------------------------------------------------------------------------------------------ the jobs in odd states

    /** A question hidden in a doctor's list moves under CHTS/hidden; the other rows stay and show, and read their askers once. */
    @Test
    public void hiddenQuestionsLeaveTheOthers() throws Exception {
        String dr = doctor(true);
        // A profile for the private asker key, which has no account.
        completeProfile("asker2");
        home();
        for (String list : new String[]{"CHTS/PBLCQ", "CHTS/DRS_SPECIAL_Q/" + dr}) {
            // q0 and q1 come from asker1 in public, q2 from asker2 in private; the loop repeats
            // everything for the public list and for the doctor's node.
            for (int i = 0; i < 3; i++) question(list, "q" + i, i == 2);
            QsActivity screen = openQs(list.endsWith(dr) ? "Special" : "unans");
            assertEquals(3, rows(screen).size());
            // Zero on both asker paths means the rows read their askers once, with no lasting
            // listener there.
            assertEquals(0, listeners("USRS/DATAUSRS/asker") + listeners("USRS/PSNT/asker"));   // the askers read once
            String hidden = list.endsWith(dr) ? "CHTS/hidden/DRS_SPECIAL_Q/q1" : "CHTS/hidden/PBLCQ/q1";
            RecyclerView shown = (RecyclerView) screen.findViewById(R.id.contactsRecyclerView);
            List<RecyclerView.ViewHolder> collapsed = new ArrayList<>();
            // Fires when q1 appears under the hidden node; it then deletes q0 and records every
            // card that collapsed to GONE at that moment.
            db(hidden).addValueEventListener(new com.google.firebase.database.ValueEventListener() {   // another doctor answers q0 meanwhile
                @Override public void onDataChange(com.google.firebase.database.DataSnapshot s) {
                    if (!s.exists()) return;
                    db(list + "/q0").removeValue();
                    for (int i = 0; i < shown.getChildCount(); i++) if (shown.getChildAt(i).getVisibility() == View.GONE) collapsed.add(shown.getChildViewHolder(shown.getChildAt(i)));
                }
                @Override public void onCancelled(com.google.firebase.database.DatabaseError e) { }
            });
            // Marking q1 hidden is what moves it out of the list.
            db(list + "/q1/hidden").setValue(true);
            idle();
            rows(screen);
            idle();
            assertNull(read(list + "/q1"));
            assertEquals("Question q1", read(hidden + "/qsnTxt"));
            assertEquals("Question q2", read(list + "/q2/qsnTxt"));
            ((RecyclerView.Adapter) shown.getAdapter()).bindViewHolder(collapsed.get(0), 0);   // q1's card recycled for q2
            assertEquals(View.VISIBLE, collapsed.get(0).itemView.getVisibility());
        }
    }

    /** With nothing to list the loading dialog closes; my questions' list made again keeps one adapter. */
    @Test
    public void emptyListsCloseTheLoadingDialog() throws Exception {
        patient();
        home();
        // The patient has asked nothing, so this list is empty from the start.
        QsActivity mine = openQs("mine");
        assertFalse(loading());
        int listening = listeners("CHTS/PBLCQA");
        android.support.v4.app.Fragment list = mine.getSupportFragmentManager().findFragmentById(R.id.activity_allq);
        // Detaching and attaching rebuilds the fragment's view; the listener count on the answered
        // list must not grow.
        mine.getSupportFragmentManager().beginTransaction().detach(list).commitNow();   // as the back stack does
        mine.getSupportFragmentManager().beginTransaction().attach(list).commitNow();
        assertFalse(loading());
        assertEquals(listening, listeners("CHTS/PBLCQA"));
        QsActivity all = openQs("all");
        assertFalse(loading());
        shadowOf(all).clickMenuItem(R.id.filter_topic);
        idle();
        RecyclerView topics = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.contactsRecyclerView);
        layout(topics);
        // Position 9 of the topic grid, with no questions asked, leaves the filtered list empty.
        topics.findViewHolderForAdapterPosition(9).itemView.performClick();
        assertFalse(loading());
        // A verified doctor whose only specialty, 5, has no questions, so the unanswered list is
        // empty too.
        String dr = doctor(true);
        db("USRS/DCRS/" + dr + "/specialtyIDs").setValue("5");
        home();
        openQs("unans");
        assertFalse(loading());
    }

    /** The answer screen: a question gone before it was read takes no answer; a picture finishing after leaving is dropped. */
    @Test
    public void answerScreenBeforeAndAfter() throws Exception {
        doctor(true);
        home();
        // The answer screen reads the id from the "qestion" extra; "gone" names no stored
        // question.
        Intent gone = new Intent(RuntimeEnvironment.getApplication(), AnswerAQActivity.class).putExtra("qestion", "gone");
        AnswerAQActivity answer = build(AnswerAQActivity.class, gone);
        ((EditText) answer.findViewById(R.id.anstext)).setText("Rest and fluids.");
        answer.findViewById(R.id.replayb).performClick();
        idle();
        // No answer may be written for a question that was never read.
        assertNull(read("CHTS/PBLCQA/gone"));
        // Kept as a controller so the screen can be torn down right after the picture result
        // arrives.
        org.robolectric.android.controller.ActivityController<AnswerAQActivity> left = Robolectric.buildActivity(AnswerAQActivity.class, gone).setup();
        left.get().findViewById(R.id.qimgattach).performClick();
        Intent pick = shadowOf(left.get()).getNextStartedActivityForResult().intent;
        File png = new File(left.get().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(left.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The test passes if the idle after destroy throws nothing.
        left.pause().stop().destroy();
        idle();
    }

    /** A question as the ask screens write it: asker1 public, asker2 private; ordered by its number. */
    private static void question(String list, String id, boolean askedPrivate) {
        Map<String, Object> q = new HashMap<>();
        q.put("qsnTxt", "Question " + id);
        q.put("qid", id);
        q.put("id", id);
        q.put("askr", askedPrivate ? "asker2" : "asker1");
        q.put("askedPrivate", askedPrivate);
        q.put("specialtyID", 5);
        q.put("qsnDate", "20261217120000");
        // The last character's code orders the questions: "q0" gives 1000 + 48 = 1048, "q1" 1049,
        // "q2" 1050.
        q.put("serverDate", 1000L + id.charAt(id.length() - 1));
        db(list + "/" + id).setValue(q);
        idle();
    }

    /** Whether the app's loading dialog is up. */
    private static boolean loading() throws Exception {
        idle();
        // Reads the private static field by reflection; null means the dialog was never shown.
        java.lang.reflect.Field dialog = com.tallelia.tamenyapp.Utils.MyViews.MyProgressDialog.class.getDeclaredField("mProgressDialog");
        dialog.setAccessible(true);
        Dialog d = (Dialog) dialog.get(null);
        return d != null && d.isShowing();
    }

    /** The gallery gives no picture: OK without an intent, or cancelled with an empty one. */
    private static void pickNothing(Activity a) {
        a.findViewById(R.id.qimgattach).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // Both empty results are delivered to the same request, and neither may attach anything or
        // crash.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, null);
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, new Intent());
        idle();
    }
}
