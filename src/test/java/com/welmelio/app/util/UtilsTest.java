package com.welmelio.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import com.welmelio.app.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sdCardFollowsTheStorageState() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(SdCardUtils.exists());
        assertEquals(Environment.getExternalStorageDirectory(), SdCardUtils.getRootPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(SdCardUtils.exists());
        assertEquals(Environment.getRootDirectory(), SdCardUtils.getRootPath());
    }

    @Test
    public void simCardFollowsTheTelephonyState() {
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
        sim.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(SimCardUtils.isReady(app));
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
        sim.setSubscriberId("460001234567890");
        sim.setLine1Number("13800000000");
        assertTrue(SimCardUtils.isReady(app));
        assertEquals("460001234567890", SimCardUtils.getIMSI(app));
        assertEquals("13800000000", SimCardUtils.getLocalNumber(app));
    }

    @Test
    public void bottomMenuShowsTwoOrThreeButtonsAndClosesOnACallOrAClick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] pressed = new String[1];
        MenuUtils.OnClickListener click = new MenuUtils.OnClickListener() {
            @Override
            protected void onButtonClick(View view) {
                pressed[0] = ((Button) view).getText().toString();
            }
        };
        MenuUtils.setTwoButton(activity, "拍照", click, "从图库中选择", click);
        assertButtons("拍照", "从图库中选择", null);
        MenuUtils.setTwoButton(activity, "拍照", click, "从图库中选择", click);
        closed();
        MenuUtils.setAllButton(activity, "一", click, "二", click, "三", click);
        assertButtons("一", "二", "三");
        button(R.id.menu_item_two).performClick();
        assertEquals("二", pressed[0]);
        closed();
    }

    private static Button button(int id) {
        return MenuUtils.dialog.findViewById(id);
    }

    private static void assertButtons(String... texts) {
        assertTrue(MenuUtils.dialog.isShowing());
        int[] ids = {R.id.menu_item_one, R.id.menu_item_two, R.id.menu_item_last};
        for (int i = 0; i < ids.length; i++) {
            Button button = button(ids[i]);
            assertEquals(texts[i] == null ? View.GONE : View.VISIBLE, button.getVisibility());
            if (texts[i] != null) {
                assertEquals(texts[i], button.getText().toString());
            }
        }
    }

    private static void closed() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(MenuUtils.dialog);
    }
}
