/*
 * Robolectric tests of the main tab screen once a session exists. They cover tab switching by
 * radio buttons and the back key, and the repeating alarm that polls for new orders. They also
 * cover notifications built from broadcasts under each stored notify type, the reminder
 * notification whose tap reopens the orders tab, and the menu key's bottom menu. @Before signs in
 * as owner, and notifications() gives the shadow of the app's NotificationManager, which the tests
 * read after broadcasts or alarms.
 */
package com.welmelio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welmelio.app.R;
import com.welmelio.app.Screens;
import com.welmelio.app.util.MenuUtils;
import com.welmelio.app.util.SpUtils;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The shared application, used to reach system services, preferences and sent broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        Screens.signIn(app, "owner", "123456", null);
    }

    private ShadowNotificationManager notifications() {
        // getNotification(0) on this shadow returns the notification posted with id 0. Each
        // broadcast in the notify-type loop is read back from that same id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void radioButtonsSwitchTabsAndATabsBackReturnsHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Radio ids and tab indexes pair by position: radio_button3 selects tab 3 and
        // radio_button2 selects tab 2. The loop therefore ends on tab 2, which holds
        // ManageActivity.
        int[] radios = {R.id.radio_button0, R.id.radio_button1, R.id.radio_button3, R.id.radio_button2};
        int[] tabs = {0, 1, 3, 2};
        for (int i = 0; i < radios.length; i++) {
            main.findViewById(radios[i]).performClick();
            assertEquals(tabs[i], main.getTabHost().getCurrentTab());
        }
        Activity manage = Screens.currentTab(main);
        assertTrue(manage instanceof ManageActivity);
        // The back key goes to the tab's own activity, not to main; the test then waits until
        // main's tab host has returned to tab 0.
        manage.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Screens.idleUntil(() -> main.getTabHost().getCurrentTab() == 0);
    }

    @Test
    public void orderAlarmShowsTheServersNewOrderCountOrHidesTheTip() {
        Intent start = new Intent(app, MainActivity.class).putExtra("KEY_update_seconds", 30);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm is the order poll. Its interval is the 30 seconds from the
        // start extra in milliseconds, 30 × 1000 = 30000.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(30000, alarm.interval);
        // Order detail's back starts Main again with only the tab; the login's interval stays.
        Intent back = new Intent(app, MainActivity.class).putExtra("main_page_tab", R.id.radio_button1);
        Robolectric.buildActivity(MainActivity.class, back).setup();
        assertEquals(30000, alarms.peekNextScheduledAlarm().interval);
        View tipLay = main.findViewById(R.id.msg_tip_lay);
        // Firing the alarm by hand runs one poll. For owner this shows the tip with 6 and posts
        // the matching notification text.
        alarms.fireAlarm(alarm);
        Screens.idleUntil(() -> tipLay.getVisibility() == View.VISIBLE);
        assertEquals("6", ((TextView) main.findViewById(R.id.msg_tip)).getText().toString());
        assertEquals("您有6个未处理订单", shadowOf(notifications().getNotification(0)).getContentText());

        // After the session switches to newshop, the next poll must hide the tip; the wait is for
        // INVISIBLE, not GONE.
        Screens.signIn(app, "newshop", "123456", null);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Screens.idleUntil(() -> tipLay.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void notificationFollowsTheStoredNotifyType() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The expected sound URI is the android.resource scheme, the package name and the raw
        // resource id.
        String stomachy = "android.resource://com.welmelio.app/" + R.raw.stomachy;
        // notify type: defaults, vibrates, sound, ringer mode after
        Object[][] expected = {
            {0, Notification.DEFAULT_LIGHTS, false, null, AudioManager.RINGER_MODE_NORMAL},
            {1, 0, true, null, AudioManager.RINGER_MODE_VIBRATE},
            {2, 0, false, stomachy, AudioManager.RINGER_MODE_NORMAL},
            {3, 0, true, stomachy, AudioManager.RINGER_MODE_NORMAL},
            {4, 0, false, null, AudioManager.RINGER_MODE_NORMAL}};
        // Each row stores a notify type, sends a new-order broadcast, runs the main looper so the
        // receiver handles it, and reads the notification back. Type 1 leaves the ringer in
        // vibrate mode and the next row expects normal mode again, so the rows are checked in this
        // order on purpose.
        for (Object[] e : expected) {
            SpUtils.setInteger(app, "KEY_notify_type", (Integer) e[0]);
            main.sendBroadcast(new Intent("ACTION_new_order").putExtra("KEY_new_order", 2));
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = notifications().getNotification(0);
            assertEquals(e[1], n.defaults);
            assertEquals(e[2], n.vibrate != null);
            assertEquals(e[3], n.sound == null ? null : n.sound.toString());
            assertEquals(e[4], audio.getRingerMode());
        }
    }

    @Test
    public void reminderNotificationTapOpensTheOrder() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.sendBroadcast(new Intent("ACTION_reminder_order").putExtra("KEY_new_order", 7)
                .putExtra("KEY_nofity_title", "催单").putExtra("KEY_notify_content", "订单1001催单"));
        Screens.idleUntil(() -> notifications().size() > 0);
        Notification n = notifications().getNotification(0);
        assertEquals("催单", shadowOf(n).getContentTitle());
        assertEquals("订单1001催单", shadowOf(n).getContentText());
        assertEquals("android.resource://com.welmelio.app/" + R.raw.newmessage, n.sound.toString());

        // The intent saved in the notification's PendingIntent is delivered through newIntent to
        // the running activity, as a tap on the notification would deliver it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        controller.newIntent(tap);
        // Tab 1 is the orders tab. The tap must also send ACTION_forward_order carrying the
        // reminder's order id 7.
        assertEquals(1, main.getTabHost().getCurrentTab());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the latest broadcast is checked, because the list also holds the reminder broadcast
        // sent above.
        Intent forward = sent.get(sent.size() - 1);
        assertEquals("ACTION_forward_order", forward.getAction());
        assertEquals(7, forward.getIntExtra("KEY_is_notify_order_id", 0));
    }

    @Test
    public void menuKeyOpensBottomMenuWhoseButtonOpensSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu key goes through the decor view, so it reaches the activity the same way a real
        // key press would; MenuUtils.dialog is static and read afterwards.
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(MenuUtils.dialog.isShowing());
        assertEquals(View.GONE, MenuUtils.dialog.findViewById(R.id.menu_item_one).getVisibility());
        Button settings = MenuUtils.dialog.findViewById(R.id.menu_item_last);
        assertEquals("设置", settings.getText().toString());
        settings.performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The dialog reference is expected to be null only after the main looper has run for 200
        // ms past the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(MenuUtils.dialog);
    }
}
