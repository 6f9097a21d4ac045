/*
 * Drives the app from SplashActivity into MainActivity under Robolectric and checks the main
 * screen's tabs, drawer, toolbar menu and back handling, the time-line and trend feeds, the
 * actions list, bookmarks, search, topics, settings and the about screen. Most tests seed the
 * database through root, mostly with patient() and feed(), then start() runs the splash and opens
 * the activity it launched. Started intents are taken one at a time with next(), so drain()
 * empties that queue before a click whose intent is checked. frames() and idle() move the paused
 * main Looper forward so that database callbacks and layout finish before any assertion. Several
 * tests count the database's registered listeners by reflection, to check that rebinding rows,
 * rebuilding views or closing screens leaves no extra listener behind.
 */
package com.tallelia.tamenyapp;

import org.robolectric.android.controller.ActivityController;
import java.lang.reflect.Field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.tallelia.tamenyapp.UI.About;
import com.tallelia.tamenyapp.UI.EActivity.TimeLineHolderActivity;
import com.tallelia.tamenyapp.UI.EActivity.ViewQActivity;
import com.tallelia.tamenyapp.UI.MainActivity;
import com.tallelia.tamenyapp.UI.MainFragments.ActionsFragment;
import com.tallelia.tamenyapp.UI.MainFragments.TimeLineFragment;
import com.tallelia.tamenyapp.UI.MainFragments.TrendFragment;
import com.tallelia.tamenyapp.UI.SearchActivity;
import com.tallelia.tamenyapp.UI.SettingsActivity;
import com.tallelia.tamenyapp.UI.SplashActivity;
import com.tallelia.tamenyapp.UI.TopicsActivity;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.models.DrModel;
import com.tallelia.tamenyapp.Utils.models.Model;
import com.tallelia.tamenyapp.Utils.models.PostModel;
import com.tallelia.tamenyapp.Utils.models.PsntModel;
import com.tallelia.tamenyapp.Utils.models.QModel;
import com.tallelia.tamenyapp.Utils.models.User;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, feeds, search, topics, settings and about, each from the start (SplashActivity). */
public class MainJobsTest extends JobTest {
    /**
     * Each test's writes go through this reference and are followed by idle(), so the screens find
     * them already stored when they start and read.
     */
    private final DatabaseReference root = FirebaseDatabase.getInstance().getReference();
    /**
     * Set only by feed(). post() writes it as the author, so post() must follow feed() in the same
     * test, or the post carries a null author.
     */
    private String dr;

    /** A fresh phone holds no token of an earlier test. */
    @Override
    public void freshState() throws Exception {
        // The base reset runs first: prefs singleton, listeners, sign-out and database wipe.
        // Clearing the static token afterwards means each test's screens start without a token
        // left by an earlier test in the same JVM.
        super.freshState();
        Const.MY_TOKEN = null;
    }

    /** A patient as FrstTimeProfileActivity leaves one (user and patient records), body data filled in. */
    private String patient(String email) {
        // signIn leaves a verified user signed in and returns its channel key. That key names both
        // records below and every path the tests read under USRS/DATAUSRS.
        String ch = signIn(email);
        User user = new User(ch, false);
        user.setDisplayname("Pat");
        // Stored under /this, the node whose token, state, lang, txtsz, dark and photourl children
        // the tests read back later.
        root.child("USRS/DATAUSRS/" + ch + "/this").setValue(user);
        PsntModel psnt = new PsntModel(ch);
        psnt.setSignupdate(Myfun.getDate());
        psnt.setHeight("170");
        psnt.setWeight("70");
        psnt.setBirthDate("1/1/1990");
        psnt.setGender("Male");
        root.child("USRS/PSNT/" + ch).setValue(psnt);
        // Marks the database as connected. The single idle() below then delivers all of these
        // writes before any screen is built.
        FirebaseDatabase.getInstance().getReference(".info/connected").setValue(true);
        idle();
        return ch;
    }

    /** Splash, then the screen it starts. */
    private MainActivity start() {
        // setup() takes the splash through create, start and resume. idle() lets its database
        // reads answer, and after that the next started intent must be MainActivity, which open()
        // checks.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        return open(next(), MainActivity.class);
    }

    /** The process ends (statics gone, files kept, the phone's language back) and the launcher starts the app again. */
    private MainActivity restart() throws Exception {
        // Dropping the prefs singleton makes them read anew from the files, as in a new process.
        processStarts();
        // isAdoc is a static the new process would not have, so it is reset by hand. The doctor
        // test then checks that the splash sets it again from the stored user.
        Const.isAdoc = false;
        // Puts the locale back to English, undoing a language the settings test applied, so text
        // seen after the restart can only come from the stored user's settings.
        Configuration phone = new Configuration();
        phone.setLocale(Locale.ENGLISH);
        App.getAppContext().getResources().updateConfiguration(phone, App.getAppContext().getResources().getDisplayMetrics());
        return start();
    }

    /** A feed: an answered question (older) and a post (newer), as Myfun.Answer and Myfun.PostAPost write them. */
    private void feed(String patient) {
        // Set here because post() at the end of this method uses it as the post's author.
        dr = "dr@_@example";
        User doctor = new User(dr, true);
        doctor.setDisplayname("Dr Sam");
        root.child("USRS/DATAUSRS/" + dr + "/this").setValue(doctor);
        // q1 is written before p1 and carries an older date. In the newest-first feed it sits
        // below p1 either way, so the tests address it as rows.get(1). The answer fields make it
        // an answered question.
        QModel q = new QModel("Why do I cough at night?", patient, "20240102030405", "Chest", false, "q1");
        q.setSpecialtyID(2);
        q.setAnsrDr(dr);
        q.setAnsrTxt("Raise your pillow.");
        q.setAnsrDate("20240102040000");
        root.child("CHTS/PBLCQA/q1").setValue(q);
        // Each feed entry is a trend Model holding a type (q or p), the item id and a date. The
        // feeds list trend, and each row then loads the item from PBLCQA or POSTS.
        root.child("CHTS/trend/q1").setValue(new Model("q", "q1", "20240102030405"));
        post("p1", "Wash your hands.", "20240103000000");
    }

    /**
     * Writes a post and its trend entry, then idles, so a feed that is already showing picks both
     * up. Used by feed() and later to add p2 and p3.
     */
    private void post(String id, String text, String date) {
        PostModel p = new PostModel(text, date, dr, "3");
        p.setId(id);
        p.setHead("Hygiene");
        root.child("CHTS/POSTS/" + id).setValue(p);
        root.child("CHTS/trend/" + id).setValue(new Model("p", id, date));
        idle();
    }

    /**
     * Pops the oldest intent the app started that no activity was built for. Returns null when
     * none is queued, which is how a check for no share works.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Empties the queue, so the next next() sees only intents started after this call, in the
     * order of the clicks that follow.
     */
    private static void drain() {
        while (next() != null) ;
    }

    /**
     * Fails unless the intent targets the given type. It then builds that activity with the intent
     * through setup and visible, and runs frames() so its lists are laid out before the caller
     * reads rows.
     */
    private static <T extends Activity> T open(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().visible().get();
        frames();
        return screen;
    }

    /** Lets the main Looper run its queue and a few frames (layout). */
    private static void frames() {
        // Five 20 ms steps, 100 ms of Looper time in all, run queued work, delayed tasks due
        // within that time, and the layout passes they trigger.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Positions count rows of the drawer's RecyclerView adapter. In these tests 1 opens points, 3
     * the intro, 4 the privacy address, 6 settings, 7 about, 8 feedback and 10 signs out.
     */
    private static void clickDrawer(MainActivity main, int position) {
        openDrawer(main);
        assertTrue(main.getMdrawer().isDrawerOpen());
        // findViewHolderForAdapterPosition gives null for a row that has not been laid out, so the
        // drawer must be open and drawn first, as the assert above checks.
        main.getMdrawer().getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
        frames();
    }

    /** Opens the drawer by its button; drawing the frames lets the drawer slide in. */
    private static void openDrawer(MainActivity main) {
        main.findViewById(R.id.opendrawr).performClick();
        // The drawer only slides as the decor is drawn. Each 16 ms Looper step is therefore
        // followed by a draw into an off-screen bitmap the size of the decor.
        View decor = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // At most 40 frames, about 640 ms of Looper time, and the loop stops early once the drawer
        // reports that it is open.
        for (int i = 0; i < 40 && !main.getMdrawer().isDrawerOpen(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /**
     * Finds the pager's page by fragment class among all fragments the manager holds. A missing
     * page fails with the class's simple name.
     */
    private static <F extends Fragment> View page(MainActivity main, Class<F> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        throw new AssertionError(type.getSimpleName());
    }

    /** The rows of a list that show (collapsed rows excluded), in screen order from the top. */
    private static List<View> rows(RecyclerView list) {
        // Only attached children are looked at, so rows scrolled off screen are not returned. A
        // row kept but collapsed, such as a trend entry whose item is gone, is dropped by the
        // visibility and zero-height checks.
        List<View> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE && row.getHeight() > 0) shown.add(row);
        }
        // Sorting by top makes index 0 the row at the top of the list whatever the child order,
        // which matters after scrolling or rebinding.
        shown.sort((a, b) -> a.getTop() - b.getTop());
        return shown;
    }

    /**
     * Throws if id is missing from the row or is not a TextView. Buttons and EditTexts pass,
     * because they are TextViews too.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first walk. A hidden view is skipped along with all its children, and empty texts are
     * left out, so the result holds only text that shows, e.g. the drawer's account and points.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * On the first start the pager shows tab 1 of 4. The toolbar title follows the selected tab,
     * and the device's instance-ID token is stored under the user.
     */
    @Test
    public void mainScreenPagesDrawerMenuAndBack() {
        String ch = patient("main@example.com");
        MainActivity main = start();
        // no feed at all: the loading dialog closes all the same
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The tab and page indexes are the same, so selecting tab 3 moves the pager to item 3.
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabHost);
        assertEquals(4, tabs.getTabCount());
        assertEquals(1, pager.getCurrentItem());
        tabs.getTabAt(3).select();
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Me", ((TextView) main.findViewById(R.id.toolbartext)).getText().toString());
        tabs.getTabAt(0).select();
        assertEquals("Trending", ((TextView) main.findViewById(R.id.toolbartext)).getText().toString());
        // the token of this device under the user
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read("USRS/DATAUSRS/" + ch + "/this/token"));

        // drawer: the header shows the account, the first item the points
        openDrawer(main);
        List<String> drawer = texts(main.getMdrawer().getSlider());
        assertTrue(drawer.contains("main@example.com"));
        assertTrue(drawer.contains("100  points"));

        // menu: search, find a doctor and ask for a patient; the ask button; share
        Toolbar bar = (Toolbar) main.findViewById(R.id.mytoolbar);
        assertTrue(bar.getMenu().findItem(R.id.ask).isVisible());
        // The menu items and the ask button each start one activity. Draining first lets each
        // next() below pair with the click just before it.
        drain();
        shadowOf(main).clickMenuItem(R.id.search);
        assertEquals(SearchActivity.class.getName(), next().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.findadoc);
        assertEquals("com.tallelia.tamenyapp.UI.EActivity.FindADrActivity", next().getComponent().getClassName());
        main.findViewById(R.id.askanq).performClick();
        idle();
        // idle() runs between the ask click and the check, so any queued work on the way to
        // AskActivity runs before the intent is looked for.
        assertEquals("com.tallelia.tamenyapp.UI.AskActivity", next().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.share);
        // Sharing goes through a chooser. The started intent wraps the send intent as
        // EXTRA_INTENT, whose text ends with the app's store address.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.tallelia.tamenyapp"));

        // back: the first press only warns, the second within 2 s leaves
        main.onBackPressed();
        // The first back press only shows the toast and leaves the activity running.
        assertEquals("Tap back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void returningUserSavesThisPhonesToken() {
        String ch = patient("again@example.com");
        start();
        // meanwhile signed in on another phone
        root.child("USRS/DATAUSRS/" + ch + "/this/token").setValue("token-of-another-phone");
        idle();
        // started again here: Splash goes by the user it keeps
        start();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read("USRS/DATAUSRS/" + ch + "/this/token"));
    }

    @Test
    public void drawerItemsOpenTheirScreensAndSignOut() {
        String ch = patient("drawer@example.com");
        MainActivity main = start();
        drain();
        clickDrawer(main, 1);
        assertEquals("com.tallelia.tamenyapp.UI.PointsActivity", next().getComponent().getClassName());
        clickDrawer(main, 3);
        assertEquals("com.tallelia.tamenyapp.UI.MIntroActivity", next().getComponent().getClassName());
        clickDrawer(main, 4);
        // Position 4 opens the privacy policy address from remote config, compared as the started
        // intent's data.
        assertEquals(App.mFirebaseRemoteConfig.getString("privacy_policy"), next().getDataString());
        clickDrawer(main, 7);
        assertEquals(About.class.getName(), next().getComponent().getClassName());
        clickDrawer(main, 10);
        assertEquals("com.tallelia.tamenyapp.UI.LoginActivity", next().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(App.mFirebaseUser());
        assertNull(read("USRS/DATAUSRS/" + ch + "/this/token"));
        assertNull(read("USRS/DATAUSRS/" + ch + "/this/state"));
    }

    @Test
    public void doctorHasNoAskItemAndKeepsTheDoctorFlag() throws Exception {
        String ch = signIn("doc@example.com");
        root.child("USRS/DATAUSRS/" + ch + "/this").setValue(new User(ch, true));
        root.child("USRS/DCRS/" + ch).setValue(new DrModel(ch));
        FirebaseDatabase.getInstance().getReference(".info/connected").setValue(true);
        idle();
        MainActivity main = start();
        // This is the reverse of the patient check in the first test, where the ask item shows.
        assertFalse(((Toolbar) main.findViewById(R.id.mytoolbar)).getMenu().findItem(R.id.ask).isVisible());
        // an unverified doctor's ask button offers the verification
        main.findViewById(R.id.askanq).performClick();
        frames();
        assertTrue(texts(main.getWindow().getDecorView()).contains(main.getString(R.string.drnotverified)));
        // a screen that reads the flag from the preferences keeps it
        assertTrue(Const.isAdoc);
        // qid none points at no question. The screen is opened only to see that it leaves isAdoc
        // true after reading the preferences.
        open(new Intent(main, ViewQActivity.class).putExtra("qid", "none"), ViewQActivity.class);
        assertTrue(Const.isAdoc);
        // and after the process restarts, from the stored user
        restart();
        assertTrue(Const.isAdoc);
    }

    @Test
    public void feedbackFromTheDrawer() {
        // Feedback (drawer 8) is written as a chat message keyed by a push id, so the test checks
        // the size of the chat map and its single value. The contact entry holds the channel under
        // email.
        String ch = patient("feedback@example.com");
        MainActivity main = start();
        clickDrawer(main, 8);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) findEditText(dialog.getWindow().getDecorView())).setText("Great app");
        // The positive button sends whatever the dialog's only EditText holds at that moment.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Map<?, ?> chat = (Map<?, ?>) read("CHTS/Chats/Tameny" + ch + "/chat");
        assertEquals(1, chat.size());
        Map<?, ?> msg = (Map<?, ?>) chat.values().iterator().next();
        assertEquals("Great app", msg.get("text"));
        assertEquals(ch, msg.get("user"));
        // The contact is written under the Tameny user's contacts, keyed by the sender's channel.
        assertEquals(ch, read("USRS/DATAUSRS/Tameny/contacts/" + ch + "/email"));
        // cancel writes nothing
        clickDrawer(main, 8);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, ((Map<?, ?>) read("CHTS/Chats/Tameny" + ch + "/chat")).size());
        // an empty text is sent as it is: the code has no check for it
        clickDrawer(main, 8);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, ((Map<?, ?>) read("CHTS/Chats/Tameny" + ch + "/chat")).size());
    }

    /**
     * Depth-first: returns the first EditText in child order, or null when the tree holds none.
     */
    private static View findEditText(View v) {
        if (v instanceof EditText) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findEditText(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void timeLineFeedLikeBookmarkShareOpen() {
        String ch = patient("feed@example.com");
        feed(ch);
        // A trend entry whose post does not exist, and one with a date but no type. Neither must
        // leave a visible row, so only two rows show.
        root.child("CHTS/trend/gone").setValue(new Model("p", "gone", "20240104000000"));
        root.child("CHTS/trend/untyped/date").setValue("20240101000000");
        MainActivity main = start();
        RecyclerView list = (RecyclerView) page(main, TimeLineFragment.class).findViewById(R.id.contactsRecyclerView);
        List<View> rows = rows(list);
        // newest first; the entry whose post is gone, and the one without a type, are collapsed
        assertEquals(2, rows.size());
        assertEquals("Wash your hands.", text(rows.get(0), R.id.post));
        assertEquals("Dr Sam", text(rows.get(0), R.id.username));
        assertEquals("Why do I cough at night?", text(rows.get(1), R.id.qtxt));
        assertEquals("Raise your pillow.", text(rows.get(1), R.id.atxt));
        // dated by when the server stored them, not by the dates they carry
        assertNotEquals(Myfun.dateinterval("20240103000000"), text(rows.get(0), R.id.date));
        assertNotEquals(Myfun.dateinterval("20240102030405"), text(rows.get(1), R.id.date));
        rows.get(1).findViewById(R.id.likeview).performClick();
        idle();
        // A like records the user under LKS/q1 and raises lks to 1. The database returns whole
        // numbers as Long, hence 1L, and the row shows 1.
        assertEquals(true, read("CHTS/LKS/q1/" + ch));
        assertEquals(1L, read("CHTS/PBLCQA/q1/lks"));
        assertEquals("1", text(rows.get(1), R.id.qliketxt));

        rows.get(0).findViewById(R.id.bookmark).performClick();
        idle();
        // The bookmark is keyed by the item id and stores the item type, p for a post.
        assertEquals("p", ((Map<?, ?>) read("USRS/DATAUSRS/" + ch + "/BOOKMARKS/p1")).get("type"));

        drain();
        rows.get(0).findViewById(R.id.shareview).performClick();
        idle();
        // The chooser's wrapped send intent carries the post text followed by a link.
        String shared = ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains("Wash your hands."));
        assertEquals("https://links.example/post/p1", Uri.parse(shared.substring(shared.indexOf("https://"))).getQueryParameter("link"));
        // the question's doctor has no photo: shared at once with the default picture, and once only
        rows.get(1).findViewById(R.id.shareview).performClick();
        idle();
        assertTrue(((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Why do I cough at night?"));
        // Setting a photo after the question was shared must not start a second share, so the
        // queue stays empty.
        root.child("USRS/DATAUSRS/" + dr + "/this/photourl").setValue("https://example.org/sam.png");
        idle();
        assertNull(next());

        // more opens PostActivity with the post id, and a tap on a question's text opens it by
        // qid.
        rows.get(0).findViewById(R.id.moreview).performClick();
        Intent post = next();
        assertEquals("com.tallelia.tamenyapp.UI.PostActivity", post.getComponent().getClassName());
        assertEquals("p1", post.getStringExtra("id"));
        rows.get(1).findViewById(R.id.qtxt).performClick();
        assertEquals("q1", next().getStringExtra("qid"));

        // new entries join the feed; scrolling down hides the ask button, scrolling up shows it
        post("p2", "Sleep well.", "20240106000000");
        post("p3", "Walk daily.", "20240107000000");
        frames();
        // Scrolling 5000 pixels up brings the list's top into view, so the newest post, p3, is row
        // 0.
        list.scrollBy(0, -5000);
        frames();
        assertEquals("Walk daily.", text(rows(list).get(0), R.id.post));
        View ask = main.findViewById(R.id.askanq);
        // A 300 pixel scroll down followed by one second of Looper time hides the ask button. The
        // same scroll back up shows it again.
        list.scrollBy(0, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, ask.getVisibility());
        list.scrollBy(0, -300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, ask.getVisibility());
    }

    @Test
    public void trendFilters() {
        String ch = patient("trend@example.com");
        feed(ch);
        MainActivity main = start();
        ((TabLayout) main.findViewById(R.id.tabHost)).getTabAt(0).select();
        frames();
        View trend = page(main, TrendFragment.class);
        RecyclerView list = (RecyclerView) trend.findViewById(R.id.contactsRecyclerView);
        assertEquals(2, rows(list).size());
        trend.findViewById(R.id.questions).performClick();
        frames();
        assertEquals(1, rows(list).size());
        assertEquals("Why do I cough at night?", text(rows(list).get(0), R.id.qtxt));
        trend.findViewById(R.id.posts).performClick();
        frames();
        assertEquals(1, rows(list).size());
        assertEquals("Wash your hands.", text(rows(list).get(0), R.id.post));
        trend.findViewById(R.id.vids).performClick();
        frames();
        assertEquals(0, rows(list).size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void actionsRowsOpenTheirScreens() {
        String ch = patient("actions@example.com");
        MainActivity main = start();
        ((TabLayout) main.findViewById(R.id.tabHost)).getTabAt(3).select();
        frames();
        ListView list = (ListView) page(main, ActionsFragment.class).findViewById(R.id.actions_list);
        String[] screens = {"EActivity.ProfileActivity", "ExploreActivity", "EActivity.TimeLineHolderActivity",
                "TopicsActivity", "EActivity.QsActivity", "EActivity.FindADrActivity", "EActivity.QsActivity"};
        String[] dis = {null, null, "bookmarks", null, "mine", null, "pend"};
        // 7 rows plus the header for a patient. The doctor in
        // rebuiltActionsAndDrawerKeepOneListenerEach sees 6 plus the header.
        assertEquals(screens.length + 1, list.getAdapter().getCount());
        drain();
        for (int i = 0; i < screens.length; i++) {
            // getView with a null convertView builds a new row outside the list, and clicking it
            // starts the same screen a shown row would.
            list.getAdapter().getView(i + 1, null, list).performClick();
            Intent started = next();
            assertEquals("com.tallelia.tamenyapp.UI." + screens[i], started.getComponent().getClassName());
            assertEquals(dis[i], started.getStringExtra("dis"));
        }
        // the header asks
        list.getAdapter().getView(0, null, list).findViewById(R.id.header).performClick();
        idle();
        assertEquals("com.tallelia.tamenyapp.UI.AskActivity", next().getComponent().getClassName());
        // Explore opens with its two tabs
        list.getAdapter().getView(2, null, list).performClick();
        Activity explore = open(next(), com.tallelia.tamenyapp.UI.ExploreActivity.class);
        assertFalse(explore.isFinishing());
    }

    @Test
    public void bookmarksListWhatWasBookmarked() {
        String ch = patient("bookmarks@example.com");
        feed(ch);
        MainActivity main = start();
        RecyclerView feed = (RecyclerView) page(main, TimeLineFragment.class).findViewById(R.id.contactsRecyclerView);
        rows(feed).get(1).findViewById(R.id.bookmark).performClick();
        idle();
        ((TabLayout) main.findViewById(R.id.tabHost)).getTabAt(3).select();
        frames();
        ListView actions = (ListView) page(main, ActionsFragment.class).findViewById(R.id.actions_list);
        drain();
        actions.getAdapter().getView(3, null, actions).performClick();
        TimeLineHolderActivity holder = open(next(), TimeLineHolderActivity.class);
        RecyclerView list = (RecyclerView) holder.findViewById(R.id.contactsRecyclerView);
        List<View> rows = rows(list);
        assertEquals(1, rows.size());
        assertEquals("Why do I cough at night?", text(rows.get(0), R.id.qtxt));
        rows.get(0).findViewById(R.id.moreview).performClick();
        assertEquals("q1", next().getStringExtra("qid"));
    }

    @Test
    public void searchQuestions() {
        String ch = patient("search@example.com");
        feed(ch);
        QModel other = new QModel("Is coffee bad for the heart?", ch, "20240105000000", "Heart", false, "q2");
        other.setAnsrDr(dr);
        root.child("CHTS/PBLCQA/q2").setValue(other);
        MainActivity main = start();
        drain();
        shadowOf(main).clickMenuItem(R.id.search);
        SearchActivity search = open(next(), SearchActivity.class);
        RecyclerView list = (RecyclerView) search.findViewById(R.id.contactsRecyclerView);
        // only spaces: nothing is searched
        ((EditText) search.findViewById(R.id.searchtext)).setText("   ");
        // With text of spaces only, the list gets no adapter at all.
        search.findViewById(R.id.searchbutton).performClick();
        frames();
        assertNull(list.getAdapter());
        ((EditText) search.findViewById(R.id.searchtext)).setText("COUGH");
        search.findViewById(R.id.searchbutton).performClick();
        frames();
        List<View> rows = rows(list);
        assertEquals(1, rows.size());
        assertEquals("Why do I cough at night?", text(rows.get(0), R.id.qtxt));
        rows.get(0).findViewById(R.id.qtxt).performClick();
        Intent q = next();
        assertEquals(ViewQActivity.class.getName(), q.getComponent().getClassName());
        assertEquals("q1", q.getStringExtra("qid"));
    }

    @Test
    public void topicsSubscribeAndUnsubscribe() throws Exception {
        String ch = patient("topics@example.com");
        MainActivity main = start();
        ((TabLayout) main.findViewById(R.id.tabHost)).getTabAt(3).select();
        frames();
        ListView actions = (ListView) page(main, ActionsFragment.class).findViewById(R.id.actions_list);
        drain();
        actions.getAdapter().getView(4, null, actions).performClick();
        Intent intent = next();
        TopicsActivity topics = open(intent, TopicsActivity.class);
        RecyclerView grid = (RecyclerView) topics.findViewById(R.id.contactsRecyclerView);
        // getChildAt takes the attached child index, which equals the adapter position here only
        // because the grid opens unscrolled.
        grid.getChildAt(2).performClick();
        frames();
        assertEquals(true, read("USRS/DATAUSRS/" + ch + "/Topics/2"));
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.done).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.done).getVisibility());
        // shown checked next time; a second tap unsubscribes
        topics = open(intent, TopicsActivity.class);
        grid = (RecyclerView) topics.findViewById(R.id.contactsRecyclerView);
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.done).getVisibility());
        grid.getChildAt(2).performClick();
        frames();
        assertNull(read("USRS/DATAUSRS/" + ch + "/Topics/2"));
        assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.done).getVisibility());
        int before = listening();                                   // bound again: one listener per tile still
        grid.getAdapter().notifyDataSetChanged();
        frames();
        assertEquals(before, listening());
        // A second topics screen is built and torn down while the first stays. Since before counts
        // only the first screen's tiles, an equal count after destroy means the closed screen's
        // tiles removed their listeners.
        ActivityController<TopicsActivity> again = Robolectric.buildActivity(TopicsActivity.class, intent).setup().visible();
        frames();
        again.pause().stop().destroy();                             // a closed screen's tiles listen no more
        assertEquals(before, listening());
    }

    @Test
    public void settingsLanguageSizeAndDarkThemeApplyAfterSplash() throws Exception {
        String ch = patient("settings@example.com");
        MainActivity main = start();
        drain();
        clickDrawer(main, 6);
        assertTrue(main.isFinishing());
        SettingsActivity settings = open(next(), SettingsActivity.class);
        settings.findViewById(R.id.setlang).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.radioarabic)).setChecked(true);
        // button1 confirms each radio dialog with the choice checked just before.
        dialog.findViewById(R.id.button1).performClick();
        settings.findViewById(R.id.thetextsize).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.radiolarg)).setChecked(true);
        dialog.findViewById(R.id.button1).performClick();
        ((Switch) settings.findViewById(R.id.sw_darkTheme)).setChecked(true);
        settings.findViewById(R.id.savesetings).performClick();
        idle();
        assertEquals("ar", read("USRS/DATAUSRS/" + ch + "/this/lang"));
        assertEquals(20L, read("USRS/DATAUSRS/" + ch + "/this/txtsz"));
        assertEquals(true, read("USRS/DATAUSRS/" + ch + "/this/dark"));

        // back through Splash: Arabic strings, the large size, and the dark theme on a screen that reads the preferences
        open(next(), SplashActivity.class);
        main = open(next(), MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tabHost)).getTabAt(3).select();
        // The fourth tab's title must now be the Arabic string from the app's resources.
        assertEquals("حسابي", ((TextView) main.findViewById(R.id.toolbartext)).getText().toString());
        // Text size in pixels divided by scaledDensity gives sp. At the xhdpi qualifier density is
        // 2.0, so 40 px gives 20 sp, within 0.01.
        assertEquals(20f, ((TextView) main.findViewById(R.id.toolbartext)).getTextSize() / main.getResources().getDisplayMetrics().scaledDensity, 0.01);
        drain();
        shadowOf(main).clickMenuItem(R.id.search);
        SearchActivity search = open(next(), SearchActivity.class);
        // The dark theme is checked on search, whose field background must use the dark toolbar
        // colour.
        assertEquals(search.getResources().getColor(R.color.mytoolbarcolord),
                ((ColorDrawable) search.findViewById(R.id.searchtext).getBackground()).getColor());
        // and after the process restarts, from the stored user
        main = restart();
        ((TabLayout) main.findViewById(R.id.tabHost)).getTabAt(3).select();
        assertEquals("حسابي", ((TextView) main.findViewById(R.id.toolbartext)).getText().toString());
        Const.Darktheme = false; // a static: it outlives this test
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheSocialLinks() {
        patient("about@example.com");
        MainActivity main = start();
        drain();
        clickDrawer(main, 7);
        About about = open(next(), About.class);
        assertEquals("Tameny V 1.0", ((TextView) about.findViewById(R.id.app_Version)).getText().toString());
        about.findViewById(R.id.twitter).performClick();
        assertEquals("twitter://user?screen_name=examplenet", next().getDataString());
        about.findViewById(R.id.face).performClick();
        assertEquals("https://www.facebook.com/ExamplePage/", next().getDataString());
        about.findViewById(R.id.youtube).performClick();
        Intent youtube = next();
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertEquals("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID", youtube.getDataString());
        about.findViewById(R.id.insta).performClick();
        Intent insta = next();
        assertEquals("com.instagram.android", insta.getPackage());
        assertEquals("http://www.instagram.com/_u/example.page", insta.getDataString());
    }

    @Test
    public void rebuiltActionsAndDrawerKeepOneListenerEach() throws Exception {
        String ch = signIn("docviews@example.com");
        root.child("USRS/DATAUSRS/" + ch + "/this").setValue(new User(ch, true));
        root.child("USRS/DCRS/" + ch).setValue(new DrModel(ch));
        idle();
        MainActivity main = start();
        Fragment actions = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof ActionsFragment) actions = f;
        int listening = listening();
        // the actions page's view is built again: the same rows, and no second counters
        main.getSupportFragmentManager().beginTransaction().detach(actions).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(actions).commitNow();
        frames();
        assertEquals(6 + 1, ((ListView) actions.getView().findViewById(R.id.actions_list)).getAdapter().getCount());
        // the photo changes twice: each new drawer replaces the points listener of the one before
        root.child("USRS/DATAUSRS/" + ch + "/this/photourl").setValue("https://example.org/1.png");
        frames();
        root.child("USRS/DATAUSRS/" + ch + "/this/photourl").setValue("https://example.org/2.png");
        frames();
        // An unchanged total means each new drawer replaced, rather than added to, the points
        // listener.
        assertEquals(listening, listening());
    }

    @Test
    public void feedRowsBoundAgainKeepOneListenerEachAndShowTheAnswerTime() throws Exception {
        feed(patient("rebind@example.com"));
        RecyclerView list = (RecyclerView) page(start(), TimeLineFragment.class).findViewById(R.id.contactsRecyclerView);
        // the answer is dated by when the server stored it, not by the date it carries
        assertNotEquals(Myfun.dateinterval("20240102040000"), text(rows(list).get(1), R.id.adate));
        int before = listening();
        list.getAdapter().notifyDataSetChanged();
        frames();
        assertEquals(before, listening());
    }

    @Test
    public void loadingCancelledWithBackShowsAgainOnTheNextScreen() {
        patient("loading@example.com");
        Intent mine = new Intent(RuntimeEnvironment.getApplication(), com.tallelia.tamenyapp.UI.EActivity.QsActivity.class).putExtra("dis", "mine");
        open(mine, com.tallelia.tamenyapp.UI.EActivity.QsActivity.class);
        Dialog loading = ShadowDialog.getLatestDialog();            // my questions load; the user cancels with back
        loading.onBackPressed();
        frames();
        open(mine, com.tallelia.tamenyapp.UI.EActivity.QsActivity.class);
        assertTrue(loading != ShadowDialog.getLatestDialog());      // the next screen shows its own
    }

    /** Each new search, and the closed screen, stop the earlier search's listening on all questions. */
    @Test
    public void searchesStopListeningToTheQuestions() throws Exception {
        // No MainActivity is started, so only the search screen can listen on the questions path.
        feed(patient("search.again@example.com"));
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup().visible();
        int one = -1; // what one search's list listens with
        for (String words : new String[]{"cough", "pillow", "night"}) {
            ((EditText) search.get().findViewById(R.id.searchtext)).setText(words);
            search.get().findViewById(R.id.searchbutton).performClick();
            frames();
            // The count after the first search is the baseline, and the two later searches must
            // not add to it.
            if (one < 0) one = listeningOn("CHTS/PBLCQA");
        }
        assertEquals(one, listeningOn("CHTS/PBLCQA"));
        search.pause().stop().destroy();
        // Once the screen is destroyed, nothing watches exactly CHTS/PBLCQA any more.
        assertEquals(0, listeningOn("CHTS/PBLCQA"));
    }

    /** How many database listeners watch exactly that path. */
    private static int listeningOn(String path) throws Exception {
        // Unlike listeners() in JobTest, this counts one-time listeners too and needs an exact
        // path, not a prefix. The path field is looked up on the declared type of the query field.
        Field listens = FirebaseDatabase.class.getDeclaredField("listens");
        listens.setAccessible(true);
        int n = 0;
        for (Object l : (List<?>) listens.get(FirebaseDatabase.getInstance())) {
            Field query = l.getClass().getDeclaredField("query");
            query.setAccessible(true);
            Field at = query.getType().getDeclaredField("path");
            at.setAccessible(true);
            // The path string is matched whole, so listeners on a child such as CHTS/PBLCQA/q1 are
            // not counted.
            if (path.equals(at.get(query.get(l)))) n++;
        }
        return n;
    }
}
