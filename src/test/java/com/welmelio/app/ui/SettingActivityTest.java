package com.welmelio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.welmelio.app.R;
import com.welmelio.app.util.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void pickersShowTheStoredChoiceAndStoreAPickAsItsIndex() {
        Application app = RuntimeEnvironment.getApplication();
        SpUtils.setInteger(app, "KEY_notify_type", 2);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        EditText notify = setting.findViewById(R.id.notify_type_et);
        EditText remember = setting.findViewById(R.id.remember_deliverman_et);
        assertEquals("声音", notify.getText().toString());
        assertEquals("否", remember.getText().toString());

        notify.performClick();
        pick(0);
        remember.performClick();
        pick(0);
        assertEquals("指示灯", notify.getText().toString());
        assertEquals("是", remember.getText().toString());
        assertEquals(0, SpUtils.getInteger(app, "KEY_notify_type", -1));
        assertEquals(0, SpUtils.getInteger(app, "KEY_REMEMBER_DELIVERMAN", -1));
    }

    private static void pick(int position) {
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = pop.getContentView().findViewById(R.id.pop_list);
        list.performItemClick(null, position, position);
        assertFalse(pop.isShowing());
    }
}
