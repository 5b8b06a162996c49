package com.welmelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welmelio.app.api.WebServiceFactory;
import com.welmelio.app.backend.Backend;
import com.welmelio.app.tool.AppDialog;
import com.welmelio.app.util.MenuUtils;
import com.welmelio.app.util.NetworkUtils;
import com.welmelio.app.util.SpUtils;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTabHost;

/** What the host does between screens: runs the main looper and starts the activities asked for. */
public final class Screens {

    private Screens() {
    }

    /** Idles the main looper until the condition holds, or fails after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        // Wall-clock time, which idling the looper does not move. The sleep below lets background
        // threads progress meanwhile.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs only work already due. Delayed posts stay queued, as the looper clock is
            // not moved here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that holds on the last pass still
            // returns.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one, then starts that one and returns it. */
    public static Activity next(Activity from) {
        // A one-slot array, since the lambda can only assign through an effectively final holder.
        // getNextStartedActivity hands each intent out once, so it must be kept when seen.
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return start(started[0]);
    }

    public static Activity start(Intent intent) {
        try {
            // The intent must name its component. An implicit intent has none and throws
            // NullPointerException here.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Built with the intent so the activity sees its extras.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity of the tab that MainActivity shows now. */
    public static Activity currentTab(TabActivity main) {
        ShadowTabHost host = shadowOf(main.getTabHost());
        return start(shadowOf(host.getCurrentTabSpec()).getContentAsIntent());
    }

    /**
     * Loads the backend's data file afresh and signs in through the app's web service, keeping the
     * cookie as LoginActivity does. What the app keeps in statics from an earlier test (dialogs,
     * the shop list) is dropped, as a new process would not have it.
     */
    public static void signIn(Context context, String user, String password, String loginType) {
        AppDialog.aDialog = null;
        MenuUtils.dialog = null;
        AppConstants.shopList = null;
        // start, then reset, so each test begins from the data file as stored, not as the last
        // test left it.
        Backend.start();
        Backend.reset();
        WebServiceFactory.getWebService().login(user, password, "1.0", loginType);
        // Stored under the key the app reads its cookie from, so later requests count as signed
        // in.
        SpUtils.setString(context, "app_cookie", NetworkUtils.JSESSIONID);
    }

    /** The message of the AppDialog showing now, or null. */
    public static String dialogMessage() {
        if (AppDialog.aDialog == null || !AppDialog.aDialog.isShowing()) {
            return null;
        }
        return ((TextView) AppDialog.aDialog.findViewById(R.id.dialogWindowMessageContent)).getText().toString();
    }

    /** Taps the AppDialog's confirm button. */
    public static void confirmDialog() {
        // Runs pending work first so the dialog is fully shown. Throws NullPointerException if no
        // AppDialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        AppDialog.aDialog.findViewById(R.id.dialogWindowLeftBtn).performClick();
    }

    /** Drags a finger from the right edge of the view to its left edge. */
    public static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // Three events 50 ms apart, across nearly the full width, give the gesture both distance
        // and speed.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() - 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, view.getWidth() / 2f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y, 0));
        // Lets the pager settle, and any activity it starts be recorded, before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
