/*
 * Drives the post, video and test features end to end under Robolectric: helpers sign up and
 * onboard a doctor or a patient, click through the composer screens, then read back what was
 * stored at database paths and check what the Explore, post, video and test screens show. The
 * helpers chain: onboard ends on MainActivity, next builds whichever screen the previous one
 * started, composer and testComposer open the composers from it, and explore, tab and card find
 * list cards. App.mChannel() follows whoever was onboarded last, so a test reads it right after
 * doctor() or patient(). Each click is followed by idle() so queued work and database callbacks
 * run before anything is checked. The listening and field helpers use reflection on database
 * internals to count active listeners.
 */
package com.tallelia.tamenyapp;

import org.robolectric.android.controller.ActivityController;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.tallelia.tamenyapp.UI.EActivity.PostsActivity;
import com.tallelia.tamenyapp.UI.EActivity.ProfileActivity;
import com.tallelia.tamenyapp.UI.EActivity.TestActivity;
import com.tallelia.tamenyapp.UI.ExploreActivity;
import com.tallelia.tamenyapp.UI.Fragments.AllPostsFragment;
import com.tallelia.tamenyapp.UI.Fragments.AllVidsFragment;
import com.tallelia.tamenyapp.UI.FrstTimeProfileActivity;
import com.tallelia.tamenyapp.UI.MainActivity;
import com.tallelia.tamenyapp.UI.PostAPostActivity;
import com.tallelia.tamenyapp.UI.PostATestActivity;
import com.tallelia.tamenyapp.UI.PostActivity;
import com.tallelia.tamenyapp.UI.SplashActivity;
import com.tallelia.tamenyapp.UI.VerifyActivity;
import com.tallelia.tamenyapp.UI.VideoActivity;
import com.tallelia.tamenyapp.UI.ViewImgActivity;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.models.PostModel;
import com.tallelia.tamenyapp.Utils.models.TestModel;
import com.tallelia.tamenyapp.Utils.models.VideoModel;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Posts, videos and tests: a verified doctor posts them, a patient reads, watches and takes them. */
public class PostJobsTest extends JobTest {

    /** The video cards load YouTube's still image: its address is sent to a closed port here. */
    @BeforeClass
    public static void noInternet() {
        // Both schemes get the same proxy because the still image's address may use either.
        for (String p : new String[]{"http", "https"}) {
            System.setProperty(p + ".proxyHost", "127.0.0.1");
            System.setProperty(p + ".proxyPort", "9");
        }
    }

    @AfterClass
    public static void internetSettingsBack() {
        // Removing the keys keeps classes that run later in the same JVM from inheriting the
        // closed proxy.
        for (String p : new String[]{"http", "https"}) {
            System.clearProperty(p + ".proxyHost");
            System.clearProperty(p + ".proxyPort");
        }
    }

    // ---- the users, as the onboarding writes them, on the main screen ----

    private static int accounts; // Auth accounts live for the whole JVM: each test signs up new ones

    /** Signs up and onboards ("doc" or "psnt") through FrstTimeProfileActivity, then Splash → Main. */
    private static MainActivity onboard(String email, String type, String name, boolean verifiedByAdmin) {
        TamenyPrefs.get(RuntimeEnvironment.getApplication()).logout(); // the one before signed out on this phone
        // The returned value is the new user's channel, which serves as the database key under
        // USRS/DCRS below.
        String ch = signIn(email);
        // The "type" extra, "doc" or "psnt", decides which kind of user the profile screen saves;
        // setup() takes the screen through create, start and resume.
        FrstTimeProfileActivity profile = Robolectric.buildActivity(FrstTimeProfileActivity.class,
                new Intent().putExtra("type", type)).setup().get();
        ((EditText) profile.findViewById(R.id.usernameedit)).setText(name);
        profile.findViewById(R.id.next1).performClick();
        idle();
        shadowOf(profile).clearNextStartedActivities();  // the intro, which leads to Splash
        // This is written after the profile save has been idled, so the Splash screen built next
        // already sees the doctor as verified.
        if (verifiedByAdmin) App.mFirebaseDatabaseReference().child("USRS/DCRS/" + ch + "/verified").setValue(true);
        // next fails unless Splash goes on to MainActivity, so a user whose onboarding didn't
        // complete is caught here.
        return next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
    }

    private static MainActivity doctor() {
        // The pre-increment gives each call an account number one higher than any before, because
        // accounts outlive a single test.
        return onboard("posts.doctor" + ++accounts + "@example.com", "doc", "Dr One", true);
    }

    private static MainActivity patient() {
        return onboard("posts.reader" + ++accounts + "@example.com", "psnt", "Sara", false);
    }

    /** Builds the screen that `from` started last. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // The idle comes first so the click's queued work has actually started the activity before
        // its intent is taken.
        idle();
        // Taking the intent removes it from the queue, so a second next() on the same start would
        // get null and fail.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // visible() attaches the window so the views are laid out; without it RecyclerViews have
        // no children for card() to find.
        T screen = Robolectric.buildActivity(type, next).setup().visible().get();
        idle();
        return screen;
    }

    // ---- what the doctor posts, through the post screens ----

    private static PostAPostActivity composer(MainActivity main) {
        // For a verified doctor this button opens the composer; for an unverified one it shows a
        // message instead (see unverifiedDoctorIsSentToVerification).
        main.findViewById(R.id.askanq).performClick();
        return next(main, PostAPostActivity.class);
    }

    /**
     * The index is a row of the topic dialog's list and is saved as the topic id, for example
     * index 2 gives topicId "2", shown as "Pediatrics", and 5 gives "Orthopedics".
     */
    private static void pickSpecialty(Activity screen, int index) {
        screen.findViewById(R.id.spcview).performClick();
        idle();
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.contactsRecyclerView)).getChildAt(index).performClick();
        idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** A picture chosen in the gallery that the screen's picture button opens. */
    private static void pickPicture(Activity screen) throws Exception {
        // A real PNG is written so the screen can decode the picture from the file Uri, as it
        // would one from the gallery.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "xray.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.findViewById(R.id.imgit).performClick();
        // The result is delivered for the same request intent the button started, which is how the
        // screen matches it to its gallery pick.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /**
     * The specialty is chosen before the text, the order the composer checks them in.
     */
    private static void postAPost(MainActivity main, int specialty, String text, boolean picture) throws Exception {
        Thread.sleep(1000); // a post's id is its author and the second it is sent in
        PostAPostActivity post = composer(main);
        pickSpecialty(post, specialty);
        type(post, R.id.post, text);
        if (picture) pickPicture(post);
        post.findViewById(R.id.postit).performClick();
        idle();
    }

    /** The link goes in through the screen's YouTube dialog, the title in the text. */
    private static void postAVideo(MainActivity main) {
        // Topic 5 is used, so the card shows "Orthopedics".
        PostAPostActivity post = composer(main);
        pickSpecialty(post, 5);
        type(post, R.id.post, "Knee exercises");
        post.findViewById(R.id.youtube).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog has only one EditText, so it is found by type rather than by id.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("https://youtu.be/dQw4w9WgXcQ");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        post.findViewById(R.id.postit).performClick();
        idle();
    }

    /**
     * If right is -1, no answer is marked, which the screen rejects; hint may be null to leave
     * that field empty.
     */
    private static void addQuiz(Activity screen, String question, String[] answers, int right, String hint) {
        screen.findViewById(R.id.btn_add_quiz).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_quiz_q)).setText(question);
        // A two-answer quiz is switched to true/false before the fields are filled, so only the
        // first two answer texts are typed.
        if (answers.length == 2) dialog.findViewById(R.id.switch_true_false).performClick();
        int[] texts = {R.id.edt_ans1, R.id.edt_ans2, R.id.edt_ans3, R.id.edt_ans4};
        for (int i = 0; i < answers.length; i++) ((EditText) dialog.findViewById(texts[i])).setText(answers[i]);
        // right picks the radio button in the same position as its answer, for example 0 marks the
        // first answer.
        if (right >= 0) dialog.findViewById(new int[]{R.id.rd_ans1, R.id.rd_ans2, R.id.rd_ans3, R.id.rd_ans4}[right]).performClick();
        if (hint != null) ((EditText) dialog.findViewById(R.id.edt_quiz_hint)).setText(hint);
        // Dialog.findViewById searches only inside the dialog, so this reaches the dialog's add
        // button and not the screen's button with the same id.
        dialog.findViewById(R.id.btn_add_quiz).performClick();
        idle();
    }

    private static PostATestActivity testComposer(MainActivity main) {
        PostAPostActivity post = composer(main);
        // The exam button on the post composer leads to the test composer.
        post.findViewById(R.id.exam).performClick();
        return next(post, PostATestActivity.class);
    }

    /**
     * The first entry is the right answer in both tests that use this array.
     */
    private static final String[] HEART_RATES = {"60-100", "20-40", "120-160", "200"};

    /** Two quizzes: four answers (the first right, with a hint) and true/false (false right); returns the test id. */
    private static String postATest(PostATestActivity test) {
        type(test, R.id.edt_descr, "Heart health basics");
        addQuiz(test, "Normal resting heart rate?", HEART_RATES, 0, "beats a minute");
        addQuiz(test, "Aspirin raises blood pressure.", new String[]{"True", "False"}, 1, null);
        pickSpecialty(test, 1);
        test.findViewById(R.id.postit).performClick();
        idle();
        // The first key of the Tests map is the new test only while no other test is stored.
        return ((Map<?, ?>) read("CHTS/QuizsData/Tests")).keySet().iterator().next().toString();
    }

    // ---- what the patient sees ----

    /** Explore, from its row on the Actions page of the main screen. */
    private static ExploreActivity explore(MainActivity main) {
        // The label is matched by its exact text; the loop below climbs from it to the nearest
        // ancestor that has a click listener, because the label itself has none.
        View row = findText(main.getWindow().getDecorView(), main.getString(R.string.explore));
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        return next(main, ExploreActivity.class);
    }

    /** The list of Explore's tab (0 posts, 1 videos), shown. */
    private static RecyclerView tab(ExploreActivity explore, int page) {
        ((ViewPager) explore.findViewById(R.id.pager_explore)).setCurrentItem(page);
        idle();
        // The two tabs are told apart by their fragment classes, since the pager's fragments come
        // back unordered.
        Class<?> type = page == 0 ? AllPostsFragment.class : AllVidsFragment.class;
        for (Fragment list : explore.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(list)) return (RecyclerView) list.getView().findViewById(R.id.contactsRecyclerView);
        }
        throw new AssertionError(type + " not shown");
    }

    /** The card of the list showing this text. */
    private static View card(RecyclerView list, String text) {
        // Only attached children are searched, so a card scrolled out of view counts as absent;
        // the long-list tests depend on this to check which items come first.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    private static PostActivity openPost(MainActivity patient) {
        ExploreActivity explore = explore(patient);
        card(tab(explore, 0), "Drink water every day").findViewById(R.id.moreview).performClick();
        return next(explore, PostActivity.class);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Hidden or gone subtrees are skipped, so a message that is set but not shown does not
        // count as shown.
        if (v.getVisibility() != View.VISIBLE) return out;
        // Empty texts are left out so the lists hold only words a user would see.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static List<String> texts(Activity screen) {
        return texts(screen.getWindow().getDecorView());
    }

    /**
     * The search is depth-first in child order and includes the root itself; it returns null when
     * nothing matches.
     */
    private static <V extends View> V find(View v, Class<V> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            V found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static View findText(View v, String text) {
        // contentEquals compares characters with any CharSequence, so styled text still matches a
        // plain string.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    // ---- the jobs ----

    @Test
    public void verifiedDoctorPostsAPostWithAPicture() throws Exception {
        MainActivity main = doctor();
        String dr = App.mChannel();
        PostAPostActivity post = composer(main);
        // Posting before choosing a topic must only show the pick_specialty message; after a topic
        // is chosen, an empty text shows Write_post, so topic is checked first.
        post.findViewById(R.id.postit).performClick();
        assertTrue(texts(post).contains(post.getString(R.string.pick_specialty)));
        pickSpecialty(post, 2);
        post.findViewById(R.id.postit).performClick();
        assertTrue(texts(post).contains(post.getString(R.string.Write_post)));
        type(post, R.id.post, "Drink water every day");
        pickPicture(post);
        // The preview appears only after the picked file has been received.
        assertEquals(View.VISIBLE, post.findViewById(R.id.img).getVisibility());
        post.findViewById(R.id.postit).performClick();
        idle();
        assertTrue(post.isFinishing());

        // CHTS/POSTS is read as a map keyed by post id, and its first key is this post because it
        // is the only one stored.
        Map<?, ?> posts = (Map<?, ?>) read("CHTS/POSTS");
        String id = posts.keySet().iterator().next().toString();
        Map<?, ?> saved = (Map<?, ?>) posts.get(id);
        assertEquals("Drink water every day", saved.get("post"));
        assertEquals("2", saved.get("topicId"));
        assertEquals(dr, saved.get("user"));
        // The picture is stored as the local file Uri string, so the saved value starts with
        // "file:".
        assertTrue(saved.get("picId").toString().startsWith("file:"));
        // Every post is also indexed by year under POSTSBYDATE, using the same id.
        assertNotNull(read("CHTS/POSTSBYDATE/Year/" + Calendar.getInstance().get(Calendar.YEAR) + "/" + id));
        View card = card(tab(explore(main), 0), "Drink water every day");
        // The card resolves the author's name and topic "2" to "Dr One" and "Pediatrics".
        assertTrue(texts(card).containsAll(List.of("Dr One", "Pediatrics")));
    }

    @Test
    public void unverifiedDoctorIsSentToVerification() {
        // This doctor is onboarded with verifiedByAdmin false, so the verified flag is never
        // written.
        MainActivity main = onboard("posts.unverified" + ++accounts + "@example.com", "doc", "Dr Two", false);
        main.findViewById(R.id.askanq).performClick();
        idle();
        // No screen is started; the not-verified message is shown instead, and its verify link
        // opens VerifyActivity.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(texts(main).contains(main.getString(R.string.drnotverified)));
        findText(main.getWindow().getDecorView(), main.getString(R.string.verify)).performClick();
        assertEquals(VerifyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void verifiedDoctorPostsAVideo() {
        MainActivity main = doctor();
        postAVideo(main);
        Map<?, ?> videos = (Map<?, ?>) read("CHTS/VIDS");
        String id = videos.keySet().iterator().next().toString();
        Map<?, ?> saved = (Map<?, ?>) videos.get(id);
        assertEquals("https://youtu.be/dQw4w9WgXcQ", saved.get("url"));
        // The link is stored whole, and its video id, the last path part of the short link, is
        // stored on its own as ytid.
        assertEquals("dQw4w9WgXcQ", saved.get("ytid"));
        assertEquals("Knee exercises", saved.get("title"));
        // Videos keep their topic under "topicID", while posts use "topicId".
        assertEquals("5", saved.get("topicID"));
        // A link in the composer makes a video entry and no post entry.
        assertNull(read("CHTS/POSTS"));
        assertNotNull(read("CHTS/VIDSBYDATE/Year/" + Calendar.getInstance().get(Calendar.YEAR) + "/" + id));
        assertTrue(texts(card(tab(explore(main), 1), "Knee exercises")).contains("Orthopedics"));
    }

    @Test
    public void patientReadsLikesSharesAndReportsAPost() throws Exception {
        postAPost(doctor(), 2, "Drink water every day", false);
        // The doctor's channel is read before patient() signs in someone else and changes
        // App.mChannel().
        String dr = App.mChannel();
        MainActivity main = patient();
        String me = App.mChannel();
        PostActivity post = openPost(main);
        String id = post.getIntent().getStringExtra("id");
        assertTrue(texts(post).containsAll(List.of("Dr One", "Pediatrics", "Drink water every day")));
        // The post was made without a picture, so its picture view is gone.
        assertEquals(View.GONE, post.findViewById(R.id.ppic).getVisibility());

        post.findViewById(R.id.lik_fab).performClick();
        idle();
        // A like is recorded three times: a per-user flag under LKS, the post's lks counter, and
        // an entry in the author's History keyed "LIKed__" plus the post id.
        assertEquals(true, read("CHTS/LKS/" + id + "/" + me));
        assertEquals(1L, read("CHTS/POSTS/" + id + "/lks"));
        assertEquals(1L, read("USRS/DATAUSRS/" + dr + "/History/LIKed__" + id));

        shadowOf(post).clickMenuItem(R.id.share);
        idle();
        Intent share = shadowOf(post).getNextStartedActivity();
        // Sharing wraps the send intent in a chooser; the text to share sits in the inner intent.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Drink water every day"));

        shadowOf(post).clickMenuItem(R.id.rp_wrong);
        idle();
        // Reports are stored under generated keys, so the only value under REPORT/Posts is this
        // report.
        Map<?, ?> report = (Map<?, ?>) ((Map<?, ?>) read("REPORT/Posts")).values().iterator().next();
        assertEquals(id, report.get("itemId"));
        assertEquals(me, report.get("user"));

        post.findViewById(R.id.username).performClick();
        Intent profile = shadowOf(post).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Tapping the author's name opens their profile, passing their channel as "scnduser".
        assertEquals(dr, profile.getStringExtra("scnduser"));
    }

    @Test
    public void postsAndVideosListWithTheirFilters() throws Exception {
        MainActivity doctor = doctor();
        postAPost(doctor, 2, "Drink water every day", false);
        postAPost(doctor, 4, "Sleep eight hours", false);
        postAVideo(doctor);
        MainActivity main = patient();
        ExploreActivity explore = explore(main);

        RecyclerView posts = tab(explore, 0);
        // The video is not counted here: the posts list shows only the two posts.
        assertEquals(2, posts.getChildCount());
        shadowOf(explore).clickMenuItem(R.id.filter_topic);
        idle();
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.contactsRecyclerView)).getChildAt(4).performClick();
        idle();
        assertEquals(1, posts.getChildCount());
        card(posts, "Sleep eight hours");

        // the videos' period menu: "All" lists every video
        RecyclerView videos = tab(explore, 1);
        shadowOf(explore).clickMenuItem(R.id.filter_time);
        idle();
        ListView periods = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // The item at position 4 is the menu's "All" entry.
        periods.performItemClick(periods.getChildAt(4), 4, 4);
        idle();
        card(videos, "Knee exercises");

        // A link to all posts opens PostsActivity, which lists both posts.
        Myfun.openDeepLink("https://links.example/post/all", main);
        PostsActivity all = next(main, PostsActivity.class);
        assertTrue(texts(all).containsAll(List.of("Drink water every day", "Sleep eight hours")));
    }

    @Test
    public void patientWatchesAVideo() throws Exception {
        postAVideo(doctor());
        MainActivity main = patient();
        ExploreActivity explore = explore(main);
        // The video card opens its player screen when its thumbnail is tapped.
        card(tab(explore, 1), "Knee exercises").findViewById(R.id.thumbnail).performClick();
        VideoActivity video = next(explore, VideoActivity.class);
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_box).getVisibility());
        // the player of the YouTube stand-in keeps the video it was given
        Object fragment = video.getFragmentManager().findFragmentById(R.id.video_fragment_container);
        assertEquals("dQw4w9WgXcQ", field(field(fragment, "player"), "videoId"));
        // The player screen's grid also lists the video being watched.
        card((RecyclerView) video.findViewById(R.id.grid), "Knee exercises");
    }

    private static Object field(Object of, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = of.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    @Test
    public void verifiedDoctorPostsATest() {
        MainActivity main = doctor();
        PostATestActivity test = testComposer(main);
        // The checks come in a fixed order: a description first, then at least one quiz, then a
        // chosen answer in each quiz.
        test.findViewById(R.id.postit).performClick();
        assertTrue(texts(test).contains(test.getString(R.string.pls_add_test_descr)));
        type(test, R.id.edt_descr, "Heart health basics");
        test.findViewById(R.id.postit).performClick();
        assertTrue(texts(test).contains(test.getString(R.string.pls_add_quiz)));
        addQuiz(test, "Normal resting heart rate?", HEART_RATES, -1, null);
        // A quiz with no answer marked gets a toast and is not added; its dialog stays open, so it
        // is dismissed here by hand.
        assertEquals(test.getString(R.string.pls_choose_answer), ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(0, ((ListView) test.findViewById(R.id.lst_quizes)).getCount());

        // postATest types the description again and adds two valid quizzes.
        String id = postATest(test);
        assertTrue(test.isFinishing());
        assertEquals("Heart health basics", read("CHTS/QuizsData/Tests/" + id + "/description"));
        assertEquals("1", read("CHTS/QuizsData/Tests/" + id + "/topicID"));
        // TestQuizs maps the test id to its quiz ids, and each quiz's text is stored separately
        // under Quizs.
        Map<?, ?> quizzes = (Map<?, ?>) read("CHTS/QuizsData/TestQuizs/" + id);
        assertEquals(2, quizzes.size());
        List<Object> questions = new ArrayList<>();
        for (Object quiz : quizzes.keySet()) questions.add(read("CHTS/QuizsData/Quizs/" + quiz + "/question"));
        assertTrue(questions.containsAll(List.of("Normal resting heart rate?", "Aspirin raises blood pressure.")));
    }

    @Test
    public void patientTakesATest() throws Exception {
        String id = postATest(testComposer(doctor()));
        MainActivity main = patient();
        String me = App.mChannel();
        TestModel test = new TestModel();
        test.setId(id);
        // The model carries only the id, so the screen has to load the author, description and
        // quizzes by that id.
        ExtensionsKt.openTest(test, main);  // what a test card of the feed does
        TestActivity screen = next(main, TestActivity.class);
        assertTrue(texts(screen).containsAll(List.of("Dr One", "Heart health basics", "Normal resting heart rate?")));

        RecyclerView quizzes = (RecyclerView) screen.findViewById(R.id.RecyclerView);
        // ans_1 of the first quiz is HEART_RATES[0], the right answer.
        quizzes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ans_1).performClick();  // right
        quizzes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ans_1).performClick();  // again before the list moves on
        // The list moves on to the next quiz after a delay; idling one second lets that delayed
        // step run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        quizzes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ans_1).performClick();  // wrong: "True"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The double tap is counted once and "True" is wrong, so the score is one of two, stored
        // as 0.5 both under the test and under the patient.
        assertEquals("1/2", ((TextView) screen.findViewById(R.id.text_result)).getText().toString());
        assertEquals(0.5, (Double) read("CHTS/QuizsData/TestResults/" + id + "/" + me), 0.001);
        assertEquals(0.5, (Double) read("USRS/DATAUSRS/" + me + "/TestResults/" + id), 0.001);
        View wrong = card((RecyclerView) screen.findViewById(R.id.result), "Aspirin raises blood pressure.");
        // In the results, the answer chosen wrongly is red and the right answer, "False" in ans_2,
        // is green.
        assertEquals(Color.RED, ((ColorDrawable) wrong.findViewById(R.id.ans_1).getBackground()).getColor());
        assertEquals(Color.GREEN, ((ColorDrawable) wrong.findViewById(R.id.ans_2).getBackground()).getColor());
        // cards made again for the other quiz, as the lists recycle them: all its answers, none of the earlier marks
        RecyclerView.ViewHolder card = ((RecyclerView) screen.findViewById(R.id.result)).getChildViewHolder(wrong);
        ((RecyclerView.Adapter) ((RecyclerView) screen.findViewById(R.id.result)).getAdapter()).bindViewHolder(card, 1 - card.getAdapterPosition());
        RecyclerView.ViewHolder quiz = quizzes.findViewHolderForAdapterPosition(1);
        ((RecyclerView.Adapter) quizzes.getAdapter()).bindViewHolder(quiz, 0);
        idle();
        assertEquals(View.VISIBLE, wrong.findViewById(R.id.ans_3).getVisibility());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) wrong.findViewById(R.id.ans_2).getBackground()).getColor());
        assertEquals(View.VISIBLE, quiz.itemView.findViewById(R.id.ans_3).getVisibility());
        // the test liked while a second screen of it is open, then that screen closed: none of its listeners stay
        int listening = listeners("CHTS/QuizsData") + listeners("USRS/DATAUSRS");
        org.robolectric.android.controller.ActivityController<TestActivity> again = Robolectric.buildActivity(TestActivity.class, screen.getIntent()).setup();
        idle();
        // The like is written straight to the database while the second screen is listening, so
        // its listeners fire before it closes.
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("CHTS/QuizsData/Tests/" + id + "/lks").setValue(1L);   // a like from another phone
        idle();
        again.pause().stop().destroy();
        idle();
        assertEquals(listening, listeners("CHTS/QuizsData") + listeners("USRS/DATAUSRS"));
    }

    @Test
    public void pictureOfAPostOpensFullScreen() throws Exception {
        // This post is made with a picture, so its picture view is shown and can be tapped.
        postAPost(doctor(), 2, "Drink water every day", true);
        MainActivity main = patient();
        PostActivity post = openPost(main);
        post.findViewById(R.id.ppic).performClick();
        ViewImgActivity picture = next(post, ViewImgActivity.class);
        // The full-screen viewer is given the same picture address that the post stored.
        assertEquals(read("CHTS/POSTS/" + post.getIntent().getStringExtra("id") + "/picId"), picture.getIntent().getStringExtra("theurl"));
        ImageView view = (ImageView) picture.findViewById(R.id.img_view);
        // The wait tops out at 100 rounds of 50 ms, five seconds, and each idle lets the decoded
        // image reach the main thread.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {  // Glide decodes on its own threads
            Thread.sleep(50);
            idle();
        }
        assertNotNull(view.getDrawable());
    }

    /** 21 posts and videos, one more than recycler_items_limit, and a newest one in the other topic by a second
     *  doctor whose code sorts first, all on one day of this year; Explore, for a patient. */
    private static ExploreActivity aFullFeed() {
        // Posts 0 to 20 come from this doctor; the second doctor is onboarded at i == 21, which
        // changes App.mChannel() for that item only.
        doctor();
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        for (int i = 0; i <= 21; i++) {
            if (i == 21) onboard("another.doctor" + ++accounts + "@example.com", "doc", "Dr Two", true);
            // The date adds i as two digits to a fixed prefix, for example i = 7 gives the year
            // followed by "0101000007", so each item is one step newer than the last.
            String date = year + "01010000" + String.format("%02d", i);
            // At i == 21 the topics swap: that post goes to topic "5" and that video to topic "2".
            Myfun.PostAPost(new PostModel("Tip " + i, date, App.mChannel(), i == 21 ? "5" : "2"));
            VideoModel video = new VideoModel("https://youtu.be/dQw4w9WgXcQ", App.mChannel(), date, i == 21 ? "2" : "5");
            video.setTitle("Clip " + i);
            Myfun.PostVid(video);
        }
        // Myfun writes straight to the database without going through any screen, so the idle lets
        // those writes land before Explore opens.
        idle();
        return explore(patient());
    }

    @Test
    public void listsLongerThanTheLimitStartWithTheNewest() {
        ExploreActivity explore = aFullFeed();
        RecyclerView posts = tab(explore, 0);
        // With more items than the limit, only the newest are loaded, so "Tip 21" being found
        // shows the list starts from the newest.
        card(posts, "Tip 21");
        filter(explore, R.id.filter_time, 3);  // this year
        card(posts, "Tip 21");
        filter(explore, R.id.filter_topic, 2);
        // Topic 2 leaves out "Tip 21", which is in topic 5, so "Tip 20" is the newest left.
        card(posts, "Tip 20");
        RecyclerView videos = tab(explore, 1);
        card(videos, "Clip 21");
        filter(explore, R.id.filter_time, 3);
        card(videos, "Clip 21");
    }

    @Test
    public void aFilterWithNothingLiftsTheLoadingCircle() {
        ExploreActivity explore = aFullFeed();
        tab(explore, 0);
        // Topic 3 has no items, so the loading dialog has to close even though no rows arrive.
        filter(explore, R.id.filter_topic, 3);  // a topic without posts or videos
        assertFalse(loading());
        tab(explore, 1);
        filter(explore, R.id.filter_topic, 3);
        assertFalse(loading());
    }

    @Test
    public void filtersChosenAgainLeaveNoListenersOfTheListsBefore() throws Exception {
        ExploreActivity explore = aFullFeed();
        tab(explore, 0);
        // The counts are taken once the posts tab is showing, which is the state the loop below
        // ends in.
        int posts = listening("CHTS/POSTS"), videos = listening("CHTS/VIDS");
        for (int tab : new int[]{0, 1}) {
            tab(explore, tab);
            // The same period is chosen twice in a row to check that repeating a filter doesn't
            // stack listeners.
            filter(explore, R.id.filter_time, 3);
            filter(explore, R.id.filter_time, 3);
            filter(explore, R.id.filter_topic, 2);
            filter(explore, R.id.filter_time, 4);  // all
        }
        assertEquals(posts, listening("CHTS/POSTS"));
        assertEquals(videos, listening("CHTS/VIDS"));
    }

    /** Picks an entry of a list's filter: a topic of the topic dialog, or a period of the period menu. */
    private static void filter(ExploreActivity explore, int menuItem, int index) {
        shadowOf(explore).clickMenuItem(menuItem);
        idle();
        // Topics are rows of a dialog's list and periods are rows of a popup menu; in both, index
        // counts laid-out rows.
        if (menuItem == R.id.filter_topic) {
            ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.contactsRecyclerView)).getChildAt(index).performClick();
        } else {
            ListView periods = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
            periods.performItemClick(periods.getChildAt(index), index, index);
        }
        idle();
    }

    private static boolean loading() {
        // Only a ProgressDialog that is still showing counts; ones that were shown and later
        // dismissed do not.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    /** The database listeners on paths under this one. */
    private static int listening(String path) throws Exception {
        int n = 0;
        // The database instance's private "listens" list holds one entry per active listen, each
        // with its query.
        for (Object listen : (List<?>) field(FirebaseDatabase.getInstance(), "listens")) {
            Object query = field(listen, "query");
            Field at = Query.class.getDeclaredField("path");
            at.setAccessible(true);
            // The match is a substring test, so "CHTS/POSTS" also counts listeners under paths
            // such as CHTS/POSTSBYDATE.
            if (at.get(query).toString().contains(path)) n++;
        }
        return n;
    }

    /** A link deleted from the text is not posted; a gallery answer without a picture, and a screen gone before its upload ends. */
    @Test
    public void composersKeepOnlyWhatIsLeftInThem() throws Exception {
        MainActivity main = doctor();
        PostAPostActivity post = composer(main);
        pickSpecialty(post, 5);
        String text = "Knee exercises https://youtu.be/dQw4w9WgXcQ";
        type(post, R.id.post, text);
        while (text.length() > "Knee exercises".length()) type(post, R.id.post, text = text.substring(0, text.length() - 1)); // backspace
        post.findViewById(R.id.postit).performClick();
        idle();
        // With the link erased, the text is posted as a plain post and no video is made.
        assertNull(read("CHTS/VIDS"));
        assertEquals("Knee exercises", ((Map<?, ?>) ((Map<?, ?>) read("CHTS/POSTS")).values().iterator().next()).get("post"));
        for (Class<? extends Activity> type : List.of(PostAPostActivity.class, PostATestActivity.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
            screen.get().findViewById(R.id.imgit).performClick();
            Intent asked = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
            // Three answers arrive in a row: an OK with no data, a cancel, then a real picture;
            // none of them may make the screen throw.
            shadowOf(screen.get()).receiveResult(asked, Activity.RESULT_OK, null);
            shadowOf(screen.get()).receiveResult(asked, Activity.RESULT_CANCELED, new Intent());
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "xray.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            shadowOf(screen.get()).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            // The screen is destroyed before idling, so the upload started by the last answer
            // finishes after its screen is gone.
            screen.pause().stop().destroy();
            idle(); // the upload ends
        }
    }

    /** Share and bookmark before the post is read, or of a post that is gone; the closed screen stops listening. */
    @Test
    public void postScreenBeforeItsPostAndAfterItCloses() throws Exception {
        postAPost(doctor(), 2, "Drink water every day", false);
        patient();
        String id = ((Map<?, ?>) read("CHTS/POSTS")).keySet().iterator().next().toString();
        // "gone" is an id with no post behind it; the real id runs the same steps against a stored
        // post.
        for (String post : new String[]{"gone", id}) {
            ActivityController<PostActivity> screen = Robolectric.buildActivity(PostActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("id", post)).setup();
            // Share and bookmark are clicked before any idle, so the post's data hasn't arrived
            // yet.
            shadowOf(screen.get()).clickMenuItem(R.id.share);
            shadowOf(screen.get()).clickMenuItem(R.id.bookmark);
            idle();
            screen.pause().stop().destroy();
            // After each screen closes, no PostActivity listener may remain.
            assertEquals(0, listenersOf(PostActivity.class));
        }
    }
}
