/*
 * Each step is a looper idle, a swipe or a click, and Screens turns the intent an activity asked
 * to start into a built activity, because Robolectric only records started intents and launches
 * nothing by itself.
 */
package com.welmelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.welmelio.app.backend.Backend;
import com.welmelio.app.ui.StartActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does: the manifest's launcher on a fresh install, then each screen
 * that opens, as a user goes through the intro pages and signs in as the data file's owner. Each
 * screen's activity is printed and drawn to target/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Backend.start();
        Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
        show(screen);
        // idle alone runs only tasks already due, so anything the start screen posts with a delay
        // needs the clock moved on before Screens.next can see a started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        screen = Screens.next(screen);
        show(screen);
        View pages = screen.findViewById(R.id.view_slidepage_main);
        Intent login = null;
        // Swipes through the intro pages until one of them starts another activity, at most five
        // times; if none does, login stays null and Screens.start fails on it.
        for (int i = 0; i < 5 && login == null; i++) {
            Screens.swipeLeft(pages);
            login = shadowOf(screen).getNextStartedActivity();
        }
        screen = Screens.start(login);
        show(screen);
        ((EditText) screen.findViewById(R.id.login_user_edit)).setText("owner");
        ((EditText) screen.findViewById(R.id.login_passwd_edit)).setText("123456");
        screen.findViewById(R.id.login).performClick();
        screen = Screens.next(screen);
        screen = Screens.currentTab((TabActivity) screen);
        // A final copy for the lambda below, which cannot capture the reassigned screen variable.
        Activity home = screen;
        // The picture of home is taken only after its user info view has appeared.
        Screens.idleUntil(() -> home.findViewById(R.id.commonUserIndexInfo).getVisibility() == View.VISIBLE);
        show(home);
    }

    private static void show(Activity screen) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String name = screen.getClass().getSimpleName();
        System.out.println("Screen: " + screen.getClass().getName());
        View decor = screen.getWindow().getDecorView();
        // The decor view must already have a nonzero size; Bitmap.createBitmap throws
        // IllegalArgumentException for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
