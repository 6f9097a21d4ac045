/*
 * Robolectric tests for how the app is entered from outside: its device token, data pushes with
 * their notifications, incoming calls and shared links. Each test starts from a cleared phone
 * state and signs a user up through the splash and onboarding helpers of PointsJobsTest. content()
 * seeds material owned by the doctor DR, and data messages go to the user's stored token through
 * FirebaseMessaging.sendToDevice. A tap is simulated by taking the saved intent out of a
 * notification's PendingIntent and opening it. Shared links are turned back into view intents and
 * resolved against this app's manifest. A local HTTP server serves the picture for the push that
 * carries one.
 */
package com.tallelia.tamenyapp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;
import com.tallelia.tamenyapp.UI.MainActivity;
import com.tallelia.tamenyapp.UI.OnCommingCallActivity;
import com.tallelia.tamenyapp.UI.SplashActivity;
import com.tallelia.tamenyapp.UI.VideoActivity;
import com.tallelia.tamenyapp.UI.VideosActivity;
import com.tallelia.tamenyapp.Utils.Const;
import com.tallelia.tamenyapp.Utils.Myfun;
import com.tallelia.tamenyapp.Utils.Youtube.Youtube;
import com.tallelia.tamenyapp.Utils.models.PostModel;
import com.tallelia.tamenyapp.Utils.models.QModel;
import com.tallelia.tamenyapp.Utils.models.TestModel;
import com.tallelia.tamenyapp.Utils.models.User;
import com.tallelia.tamenyapp.Utils.models.VideoModel;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static com.tallelia.tamenyapp.PointsJobsTest.drawerItem;
import static com.tallelia.tamenyapp.PointsJobsTest.next;
import static com.tallelia.tamenyapp.PointsJobsTest.onboard;
import static com.tallelia.tamenyapp.PointsJobsTest.open;
import static com.tallelia.tamenyapp.PointsJobsTest.splash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** This device's token, pushes and their notifications, and the links that open the app. */
public class PushJobsTest extends JobTest {
    /**
     * Channel of the doctor who owns all seeded content and sends the second chat.
     */
    private static final String DR = "hoda@_@example";

    @Before
    public void freshPhone() {
        TamenyPrefs prefs = TamenyPrefs.get(RuntimeEnvironment.getApplication());
        // Logged out, stored messages cleared, notifications turned on, and the cached token
        // dropped, so each test sees the token set during that test.
        prefs.logout();
        prefs.clearMessages();
        prefs.disableNotifications(false);
        Const.MY_TOKEN = null;
    }

    @Test
    public void tokenIsStoredUnderTheUser() {
        String ch = signIn("lina.token@example.com");
        onboard(splash(), "Lina");
        // The same token must appear in three places: Const.MY_TOKEN, the user record, and the
        // "user_uid" entry of the "Tameny" preferences.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, Const.MY_TOKEN);
        assertEquals(token, read("USRS/DATAUSRS/" + ch + "/this/token"));
        assertEquals(token, RuntimeEnvironment.getApplication().getSharedPreferences("Tameny", 0).getString("user_uid", null));
    }

    @Test
    public void chatPushOpensTheChat() {
        String ch = signIn("lina.chat@example.com");
        MainActivity main = onboard(splash(), "Lina");
        content(ch);
        String token = (String) read("USRS/DATAUSRS/" + ch + "/this/token");
        chat(token, ch, "omar@_@example", "Omar");
        // Plain pushes post notification id 100; pushes with a picture post id 102.
        Notification n = notification(100);
        assertEquals("Omar", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("sent you messages", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("omar@_@example", tap(n).getStringExtra("mChannel"));

        // A second sender turns the notification into a summary, with the app name as title and
        // counts of messages and chats; its tap opens the latest chat, DR's.
        chat(token, ch, DR, "Hoda Samir");
        n = notification(100);
        assertEquals("Tameny", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You've 2 messages from 2 chats.", n.extras.getString(Notification.EXTRA_TEXT));
        Activity chat = open(tap(n));
        assertEquals(Myfun.chatChannel(ch, DR), chat.getIntent().getStringExtra("channel"));
        assertEquals(DR, chat.getIntent().getStringExtra("mChannel"));
        assertTrue(texts(chat).contains("Hoda Samir"));

        // Drawer item 6 is the settings screen; toggling sw_notifications, which freshPhone turned
        // on, and saving turns notifications off, so the next chat posts nothing.
        Activity settings = open(drawerItem(main, 6));
        settings.findViewById(R.id.sw_notifications).performClick();
        settings.findViewById(R.id.savesetings).performClick();
        idle();
        // Cleared first, so the empty check sees only what the next push posts.
        manager().cancelAll();
        chat(token, ch, "omar@_@example", "Omar");
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
    }

    @Test
    public void typedPushesOpenTheirScreens() throws Exception {
        String ch = signIn("lina.typed@example.com");
        onboard(splash(), "Lina");
        content(ch);
        String token = (String) read("USRS/DATAUSRS/" + ch + "/this/token");
        // Port 0 lets the system pick a free port; the picture URL is built from the port actually
        // bound.
        HttpServer pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pictures.createContext("/p.png", exchange -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // An 8×8 image is encoded as a PNG for the picture push to download.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        pictures.start();
        try {
            String[][] pushes = {  // type, id, title, picture, the screen, what it shows
                    {"question", "q1", "Your question was answered", "", "ViewQActivity", "Not in moderation"},
                    {"profile", DR, "Dr. Hoda Samir", "", "ProfileActivity", "(1) answers"},
                    {"post", "p1", "New post", "http://127.0.0.1:" + pictures.getAddress().getPort() + "/p.png", "PostActivity", "Drink more water"},
                    {"test", "t1", "New test", "", "TestActivity", "Heart quiz"},
                    {"video", "v1", "New video", "", "VideoActivity", "abc123"}};
            for (String[] p : pushes) {
                manager().cancelAll();
                push(token, p[0], p[1], p[2], "Have a look", p[3]);
                // Only the picture push uses id 102.
                Notification n = notification(p[3].isEmpty() ? 100 : 102);
                assertEquals(p[2], n.tickerText);
                assertShows(open(tap(n)), p[4], p[5]);
            }
        } finally {
            // Stopped in finally, so the server goes away even when an assertion fails.
            pictures.stop(0);
        }
        manager().cancelAll();
        // The same post push with no message and no picture posts no notification.
        push(token, "post", "p1", "New post", "", "");
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
    }

    @Test
    public void callPushOpensTheCallScreen() {
        String ch = signIn("lina.call@example.com");
        onboard(splash(), "Lina");
        Map<String, String> data = new HashMap<>();
        data.put("opentokseesion", "session-1");
        data.put("opentoktoken", "token-1");
        data.put("caller", DR);
        data.put("channel", Myfun.chatChannel(ch, DR));
        data.put("date", "20250101120000");
        FirebaseMessaging.sendToDevice((String) read("USRS/DATAUSRS/" + ch + "/this/token"), data);
        idle();
        // A call push starts OnCommingCallActivity from the application at once, with no
        // notification tap; the session and token reach it as sessionid and tokenid.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OnCommingCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("session-1", call.getStringExtra("sessionid"));
        assertEquals("token-1", call.getStringExtra("tokenid"));
        assertTrue(texts(open(call)).contains("Incoming call"));
    }

    @Test
    public void sharedLinksOpenTheirItems() throws Exception {
        String ch = signIn("lina.links@example.com");
        MainActivity main = onboard(splash(), "Lina");
        content(ch);
        String[][] links = {{"https://links.example/question/q1", "ViewQActivity", "Not in moderation"},
                {"https://app.qa-share.example/question/q1", "ViewQActivity", "Not in moderation"},
                {"https://links.example/post/p1", "PostActivity", "Drink more water"},
                {"https://app.postshare.example/post/p1", "PostActivity", "Drink more water"},
                {"https://links.example/test/t1", "TestActivity", "Heart quiz"},
                {"https://links.example/video/abc123", "VideoActivity", "abc123"}};
        // The question and post links are each tried on two hosts; each link must reach its screen
        // showing the seeded text.
        for (String[] link : links) assertShows(openLink(main, link[0]), link[1], link[2]);
        // An invite link does not open an item; MainActivity hands it to SplashActivity instead.
        assertEquals(SplashActivity.class.getName(), next(openLink(main, "https://app.pointsapp.example/invite/lina-23")).getComponent().getClassName());
    }

    /** Shares the link as the app does, opens the shared dynamic link as the system would, and the screen MainActivity hands it to. */
    private static Activity openLink(MainActivity main, String deepLink) {
        ExtensionsKt.shareDynamicLink(main, deepLink, "Look", "", null, false);
        idle();
        String shared = next(main).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The shared link must resolve to MainActivity, which then hands the original deep link on
        // as the intent data.
        MainActivity entry = open(resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(shared.substring(shared.indexOf("https://")).trim()))));
        Intent handed = next(entry);
        assertEquals(Uri.parse(deepLink), handed.getData());
        return open(resolve(handed));
    }

    /** The screen is of that class and shows that text (for the video screen: plays that video). */
    private static void assertShows(Activity screen, String screenClass, String text) throws ReflectiveOperationException {
        // Copied into an Object list, so the video id can be added beside the texts.
        List<Object> seen = new ArrayList<>(texts(screen));
        if (screen instanceof VideoActivity) {
            // The video id is not shown as text, so it is read from the video fragment's videoId
            // field by reflection.
            Field fragment = VideosActivity.class.getDeclaredField("videoFragment");
            Field video = Youtube.VideoFragment.class.getDeclaredField("videoId");
            fragment.setAccessible(true);
            video.setAccessible(true);
            seen.add(video.get(fragment.get(screen)));
            // the player goes full screen: the video box moves to the top left, across the screen
            ((VideoActivity) screen).onFullscreen(true);
            assertEquals(android.view.Gravity.TOP | android.view.Gravity.LEFT,
                    ((android.widget.FrameLayout.LayoutParams) screen.findViewById(R.id.video_box).getLayoutParams()).gravity);
        }
        assertEquals(screenClass, screen.getClass().getSimpleName());
        assertTrue(text + " in " + seen, seen.contains(text));
    }

    /** The activity of this app the system picks for an implicit intent (null if none). */
    private static Intent resolve(Intent intent) {
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // The copy keeps the data and extras and adds the chosen component, so it can be opened
        // explicitly.
        return info == null ? null : new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** What the doctor DR has posted (a user record as the first profile writes it, an answered question, a post, a test, a video). */
    private static void content(String asker) {
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        // User record for DR with its display name set, so screens that show DR find a name.
        User doctor = new User(DR, true);
        doctor.setDisplayname("Hoda Samir");
        db.child("USRS/DATAUSRS/" + DR + "/this").setValue(doctor);
        // Asked by the test user and answered by DR with "Not in moderation", the text the
        // question screen is checked for.
        QModel q = new QModel("Is coffee bad for the heart?", asker, Myfun.getDate(), "Cardiology", false, "q1");
        q.setAnsrTxt("Not in moderation");
        q.setAnsrDr(DR);
        db.child("CHTS/PBLCQA/q1").setValue(q);
        PostModel post = new PostModel("Drink more water", Myfun.getDate(), DR, "3");
        post.setId("p1");
        db.child("CHTS/POSTS/p1").setValue(post);
        TestModel test = new TestModel(DR, "3", "Heart quiz");
        test.setId("t1");
        test.setDate(Myfun.getDate());
        db.child("CHTS/QuizsData/Tests/t1").setValue(test);
        // The v=abc123 in the URL is the id the video screen must play.
        VideoModel video = new VideoModel("https://www.youtube.com/watch?v=abc123", DR, Myfun.getDate(), "3");
        video.setId("v1");
        db.child("CHTS/VIDS/v1").setValue(video);
        idle();
    }

    /**
     * Sends a chat data message from sender to me, carrying the channel both share and the
     * receiver's own token.
     */
    private static void chat(String token, String me, String sender, String name) {
        Map<String, String> data = new HashMap<>();
        data.put("channel", Myfun.chatChannel(me, sender));
        data.put("senderUID", sender);
        data.put("senderName", name);
        data.put("receiverUID", me);
        data.put("messages", "Hello");
        data.put("user2token", token);
        FirebaseMessaging.sendToDevice(token, data);
        idle();
    }

    private static void push(String token, String type, String id, String title, String message, String imageUrl) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("id", id);
        data.put("title", title);
        data.put("message", message);
        data.put("imageUrl", imageUrl);
        FirebaseMessaging.sendToDevice(token, data);
        idle();
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification of this id, waiting a little for one that a picture download shows. */
    private static Notification notification(int id) {
        // Polls up to 50 times, 100 ms apart (about 5 seconds), and returns null if the
        // notification never appears.
        for (int i = 0; i < 50 && shadowOf(manager()).getNotification(id) == null; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupted wait is turned into a test failure.
                throw new AssertionError(e);
            }
        }
        return shadowOf(manager()).getNotification(id);
    }

    private static Intent tap(Notification n) {
        // The intent that a tap on the notification would send.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * Texts are kept as separate list items, unlike ProfileJobsTest.shown, which joins them into
     * one string.
     */
    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Hidden views are skipped along with their children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
