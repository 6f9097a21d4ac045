/*
 * Robolectric tests that drive the points screen, prepaid-card redemption and invites through real
 * activities, starting from a signed-in patient. Each test signs in, walks splash, user type and
 * profile onto the home screen, and opens screens from the drawer or from the intent the previous
 * screen started. Helpers run pending work with idle() after every click or write, so database
 * results are in place before the next assertion reads them. Database paths hang off the key that
 * signIn returns.
 */
package com.tallelia.tamenyapp;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.tallelia.tamenyapp.UI.GetPointsActivity;
import com.tallelia.tamenyapp.UI.MainActivity;
import com.tallelia.tamenyapp.UI.PointsActivity;
import com.tallelia.tamenyapp.UI.SplashActivity;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.models.cardModel;
import com.google.firebase.database.FirebaseDatabase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The points screen, prepaid cards and invites, from a signed-in patient onwards. */
public class PointsJobsTest extends JobTest {

    @Test
    public void pointsScreenShowsBalanceCodeAndBreakdown() {
        String ch = signIn("sara.code@example.com");
        // Drawer position 1 leads to the points screen.
        PointsActivity points = open(drawerItem(onboard(splash(), "Sara Ali"), 1));

        String code = (String) read("USRS/CODES/" + ch);
        // The invite code is the lowercased first name, a dash, and two to four digits. It is
        // stored both ways, by user and by code.
        assertTrue(code, code.matches("sara-\\d{2,4}"));
        assertEquals(ch, read("USRS/CODES_R/" + code));
        // Rows whose kind is still zero are hidden, so shown() skips them. Only the balance, the
        // welcome grant, invites (even at 0) and the code remain.
        assertEquals(Arrays.asList("100", "Tameny gave you: 100 points", "Earned from invites: 0 points", "Your invite code: " + code),
                shown(points, R.id.points_view, R.id.likeview, R.id.askview, R.id.ansview, R.id.prflview, R.id.callview,
                        R.id.baseview, R.id.refview, R.id.code_view));
        points.findViewById(R.id.code_view).performLongClick();
        assertEquals(code, ((ClipboardManager) points.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("Copied", lastSnack(points));

        // Opening the screen a second time must keep the existing code, not make a new one.
        open(new Intent(points, PointsActivity.class));
        assertEquals(code, read("USRS/CODES/" + ch));
    }

    @Test
    public void ledgerSumsEachKindIntoItsRow() {
        String ch = signIn("sara.ledger@example.com");
        MainActivity main = onboard(splash(), "Sara Ali");
        Myfun.addPoint("LIK", "post1", 3);
        Myfun.addPoint("answer", "q1", 10);
        Myfun.addPoint("Prfl", "sara", 15);
        Myfun.addPoint("Ask", "q2", -20);
        Myfun.addPoint("Call_20170101", "dr@_@example", -30);
        Myfun.addPoint("Ref", "friend@_@example", 20);
        Myfun.addPoint("card", "GIFT-1", 50);
        idle();
        PointsActivity points = open(drawerItem(main, 1));

        // 100 granted + 3 + 10 + 15 − 20 − 30 + 20 + 50 = 148. Negative amounts are spending, and
        // card points count toward the balance without having a row here.
        assertEquals(148L, read("USRS/DATAUSRS/" + ch + "/this/points"));
        assertEquals(Arrays.asList("148", "Earned from likes: 3 points", "Spent on asking: 20 points", "Earned from answering: 10 points",
                        "Earned from completing your profile: 15 points", "Spent on calls: 30 points", "Tameny gave you: 100 points",
                        "Earned from invites: 20 points"),
                shown(points, R.id.points_view, R.id.likeview, R.id.askview, R.id.ansview, R.id.prflview, R.id.callview,
                        R.id.baseview, R.id.refview));
    }

    @Test
    public void validCardAddsItsPointsOnce() {
        String ch = signIn("sara.card@example.com");
        PointsActivity points = open(drawerItem(onboard(splash(), "Sara Ali"), 1));
        card("GIFT-50", System.currentTimeMillis() + 86_400_000L, 50);
        points.findViewById(R.id.btn_getpoints).performClick();
        GetPointsActivity get = open(next(points));

        // The surrounding spaces are trimmed before lookup, because the stored card key has none.
        redeem(get, " GIFT-50 ");
        assertEquals("50 points were added to your balance", lastSnack(get));
        assertEquals("", ((TextView) get.findViewById(R.id.edt_card)).getText().toString());
        // Each redemption is logged in History under the kind and the code joined by a double
        // underscore.
        assertEquals(50L, read("USRS/DATAUSRS/" + ch + "/History/card__GIFT-50"));
        assertEquals(150L, read("USRS/DATAUSRS/" + ch + "/this/points"));
        assertEquals("150", ((TextView) points.findViewById(R.id.points_view)).getText().toString());
        Map<?, ?> used = (Map<?, ?>) read("Payment/cards_history/GIFT-50");
        assertEquals(ch, used.get("user"));
        assertTrue(used.get("dateRedeam") instanceof Long);
        // A redeemed card moves from cards to cards_history, so the second attempt below finds
        // nothing.
        assertNull(read("Payment/cards/GIFT-50"));

        redeem(get, "GIFT-50");
        assertEquals("This code does not exist", lastSnack(get));
        assertEquals(150L, read("USRS/DATAUSRS/" + ch + "/this/points"));
    }

    @Test
    public void cardChecksRefuseBadCodesAndShowArabicText() {
        String ch = signIn("sara.checks@example.com");
        onboard(splash(), "Sara Ali");
        card("OLD-30", System.currentTimeMillis() - 1000, 30);
        GetPointsActivity get = open(new Intent(RuntimeEnvironment.getApplication(), GetPointsActivity.class));
        assertTrue(((TextView) get.findViewById(R.id.txt)).getText().toString().contains("Earn points by inviting"));

        for (String[] input : new String[][]{{"a", "Please enter a valid code"}, {"ab.c", "Please enter a valid code"},
                {"zz99", "This code does not exist"}, {"OLD-30", "This code has expired"}}) {
            redeem(get, input[0]);
            assertEquals(input[0], input[1], lastSnack(get));
        }
        assertEquals(100L, read("USRS/DATAUSRS/" + ch + "/this/points"));
        // A refused expired card stays in place and leaves the balance at the 100-point grant.
        assertTrue(read("Payment/cards/OLD-30") != null);

        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ar"));
            get = open(new Intent(RuntimeEnvironment.getApplication(), GetPointsActivity.class));
            assertTrue(((TextView) get.findViewById(R.id.txt)).getText().toString().contains("اكسب النقاط"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void invitesShareTheLinkAndRewardTheInviter() {
        String inviter = signIn("sara.invite@example.com");
        MainActivity main = onboard(splash(), "Sara Ali");
        PointsActivity points = open(drawerItem(main, 1));
        String code = (String) read("USRS/CODES/" + inviter);

        points.findViewById(R.id.share).performClick();
        idle();
        // The share button starts a chooser whose wrapped send intent carries the short link in
        // its text.
        String shared = next(points).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        Matcher link = Pattern.compile("https://sample\\.app\\.goo\\.gl/\\S+").matcher(shared);
        assertTrue(shared, link.find());
        // The short link's "link" query parameter holds the invite URL ending in this user's code.
        assertEquals("https://app.pointsapp.example/invite/" + code, Uri.parse(link.group()).getQueryParameter("link"));

        points.findViewById(R.id.googleinvite).performClick();
        Intent invite = next(points);
        assertEquals("appinvite.INVITE", invite.getAction());
        assertEquals(Uri.parse("https://app.pointsapp.example/invite/" + code), invite.getParcelableExtra("deep_link"));
        // A cancelled invite result is reported as a failure snackbar.
        shadowOf(points).receiveResult(invite, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Something failed, please try again", lastSnack(points));

        points.findViewById(R.id.shf).performClick();
        idle();
        // This button must leave the screen open and only show an error.
        assertFalse(points.isFinishing());
        assertEquals("Something went wrong", lastSnack(points));

        // The inviter signs out; a friend signs up on this phone, the login screen given the shared link (a pending dynamic link).
        Intent login = drawerItem(main, 10).setData(Uri.parse(link.group()));
        Activity loginScreen = open(login);
        ((EditText) loginScreen.findViewById(R.id.emaillogintxtview)).setText("omar.invite@example.com");
        ((EditText) loginScreen.findViewById(R.id.passlogintxtview)).setText("secret123");
        loginScreen.findViewById(R.id.emailsignup).performClick();
        idle();
        ((EditText) loginScreen.findViewById(R.id.passlogintxtview)).setText("secret123");
        loginScreen.findViewById(R.id.emailsignin).performClick();
        idle();
        Intent toSplash = next(loginScreen);
        // The code from the pending link travels to the splash as the "ref" extra.
        assertEquals(code, toSplash.getStringExtra("ref"));
        onboard(toSplash, "Omar");
        String friend = App.mChannel();

        // Onboarding the friend credits the inviter 20 points keyed by the friend, and records the
        // inviter on the friend's side.
        assertEquals(20L, read("USRS/DATAUSRS/" + inviter + "/History/Ref__" + friend));
        assertEquals(inviter, read("USRS/DATAUSRS/" + friend + "/this/SignUp_ref"));
    }

    @Test
    public void dottedNameGetsACodeAndPointsAreSummedByOneRead() throws Exception {
        String ch = signIn("dot.code@example.com");
        MainActivity main = onboard(splash(), "Dr.Sara Ali");
        open(drawerItem(main, 1));
        // The dot is dropped from "Dr.Sara", so the prefix becomes "drsara".
        assertTrue(((String) read("USRS/CODES/" + ch)).matches("drsara-\\d{2,4}"));
        int before = listening();
        Myfun.addPoint("LIK", "post1", 3);
        Myfun.calcPoints();
        idle();
        // The listener count is unchanged, so calcPoints reads once and leaves no listener
        // attached. The balance is 100 + 3 = 103.
        assertEquals(before, listening());
        assertEquals(103L, read("USRS/DATAUSRS/" + ch + "/this/points"));
    }

    /** A prepaid card as the payment side (an administrator) stores it. */
    private static void card(String code, long expires, int points) {
        // idle() lets the write land before any screen looks the card up.
        FirebaseDatabase.getInstance().getReference().child("Payment/cards/" + code).setValue(new cardModel(expires, points));
        idle();
    }

    /**
     * Types the code, presses redeem and waits for the lookup and writes to finish, so the
     * snackbar and database can be checked right after.
     */
    private static void redeem(GetPointsActivity get, String code) {
        ((EditText) get.findViewById(R.id.edt_card)).setText(code);
        get.findViewById(R.id.btn_redeme).performClick();
        idle();
    }

    static Intent splash() {
        return new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
    }

    /** From the splash: picks "patient", fills the first profile, and from the splash again to the home screen. */
    static MainActivity onboard(Intent splash, String name) {
        // The splash starts the user-type screen, and the patient button opens the profile form.
        Activity userType = open(next(open(splash)));
        userType.findViewById(R.id.psnt).performClick();
        Activity profile = open(next(userType));
        ((EditText) profile.findViewById(R.id.usernameedit)).setText(name);
        profile.findViewById(R.id.next1).performClick();
        idle();
        // With a profile saved, a fresh splash now leads to the home screen, which is returned.
        return open(next(open(splash())));
    }

    static Intent drawerItem(MainActivity main, int position) {
        // Passing true fires the drawer's click listener, which starts the screen read back by
        // next().
        main.getMdrawer().setSelectionAtPosition(position, true);
        idle();
        return next(main);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            T a = (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            idle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Intent next(Activity a) {
        // Takes the oldest started intent off the shadow's queue, or null when none is left, so
        // each call consumes one intent.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The texts of those views that are shown. */
    private static List<String> shown(Activity a, int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) {
            TextView v = a.findViewById(id);
            if (v.getVisibility() == View.VISIBLE) out.add(v.getText().toString());
        }
        return out;
    }

    /** The text of the snackbar shown last on this screen. */
    static String lastSnack(Activity a) {
        List<String> out = new ArrayList<>();
        snacks(a.getWindow().getDecorView(), out);
        return out.isEmpty() ? null : out.get(out.size() - 1);
    }

    private static void snacks(View v, List<String> out) {
        // Text views from both snackbar libraries are collected, then children are visited in
        // index order.
        if (v.getId() == com.nispok.snackbar.R.id.sb__text || v.getId() == android.support.design.R.id.snackbar_text) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) snacks(((ViewGroup) v).getChildAt(i), out);
    }

    /** A kind at zero when the screen opened shows its row once earned; the closed screen stops listening. */
    @Test
    public void laterEarningsShowAndTheClosedScreenStopsListening() throws Exception {
        signIn("sara.later@example.com");
        // The controller is kept so the activity can be taken through pause, stop and destroy at
        // the end.
        ActivityController<PointsActivity> points = Robolectric.buildActivity(PointsActivity.class,
                drawerItem(onboard(splash(), "Sara Ali"), 1)).setup();
        idle();
        assertEquals(Arrays.asList(), shown(points.get(), R.id.likeview));
        Myfun.addPoint("LIK", "post1", 3);
        idle();
        assertEquals(Arrays.asList("Earned from likes: 3 points"), shown(points.get(), R.id.likeview));
        points.pause().stop().destroy();
        // After destroy, no database listener registered by the points screen may remain.
        assertEquals(0, listenersOf(PointsActivity.class));
    }
}
