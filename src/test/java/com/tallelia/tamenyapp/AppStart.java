/*
 * Host-side smoke run. A single Robolectric test starts the backend server, then follows the chain
 * of activities started from the launcher intent, up to twenty deep, and keeps the last one built.
 * collect then walks that screen's view tree depth-first and gathers the non-empty texts of its
 * visible TextViews. Finally the decor view is drawn into a bitmap and written out as a PNG.
 */
package com.tallelia.tamenyapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (see README): the host part only. Robolectric creates the manifest's Application, then this
 * launches the launcher activity and each activity the current screen starts, until none is started;
 * it prints each screen and the texts on the last one, and saves a screenshot of it in target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started before any screen is built, so the server is already up while the screens set
        // themselves up.
        backend.BackendServer.start();
        Intent next = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = null;
        // Stops when a screen starts nothing or after twenty screens, so screens that keep
        // starting each other still end the run.
        for (int i = 0; next != null && i < 20; i++) {
            // An intent without a component is built as a plain Activity.
            screen = Robolectric.buildActivity(next.getComponent() == null ? Activity.class
                    : Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().visible().get();
            // Runs pending main-thread work, so an activity started from it is recorded before the
            // check below.
            ShadowLooper.idleMainLooper();
            System.out.println("screen: " + screen.getClass().getName());
            next = shadowOf(screen).getNextStartedActivity();
        }
        // Without a launch intent no screen was built, so nothing is printed or saved.
        if (screen == null) return;
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("texts: " + texts);
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which at xhdpi on a 360x640 dp screen
        // comes to 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start/" + screen.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    private static void collect(View v, List<String> texts) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // A view's own text is added before its children's texts, so the list follows the tree
        // from the top down.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
