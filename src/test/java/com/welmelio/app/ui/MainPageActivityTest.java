/*
 * Robolectric tests of the home page shown inside the main tabs. They check which summary panel
 * appears for an owner or an employee and the figures it holds, and the refresh button. They also
 * check the new-order shortcut, which reopens the orders tab filtered to unconfirmed orders, and
 * the logout and back prompts. home signs in and waits until the user name is filled, and text
 * reads a TextView's text by id.
 */
package com.welmelio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.welmelio.app.R;
import com.welmelio.app.Screens;
import com.welmelio.app.backend.Backend;
import com.welmelio.app.bean.Order;
import com.welmelio.app.util.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest {

    @Test
    public void newOrderPanelOpensOrdersTabWithUnconfirmedOrders() {
        // Login type "2" is the one under which employeeSeesTheEmployeePanel sees the employee
        // panel.
        Screens.signIn(RuntimeEnvironment.getApplication(), "clerk", "123456", "2");
        MainPageActivity page = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        Screens.idleUntil(() -> page.employeeIndexInfo.getVisibility() == View.VISIBLE);
        // The shortcut must start MainActivity with exactly CLEAR_TOP and SINGLE_TOP and no other
        // flag, so an existing top MainActivity receives it through onNewIntent instead of a new
        // instance.
        page.forwardToNewOrder.performClick();
        Intent tap = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());

        // The orders tab is opened first so its list loads the unfiltered 10 orders. The view then
        // switches back to home before the shortcut's intent arrives.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().radioGroup.check(R.id.radio_button1);
        OrdersActivity orders = (OrdersActivity) Screens.currentTab(main.get());
        Screens.idleUntil(() -> orders.list != null && orders.list.size() == 10);
        main.get().radioGroup.check(R.id.radio_button0);
        main.newIntent(tap);
        assertEquals(1, main.get().getTabHost().getCurrentTab());
        // The same OrdersActivity must reload down to 4 orders, each with status 0. That is the
        // same count of 4 the employee panel shows as employee_undo_order.
        Screens.idleUntil(() -> orders.list.size() == 4);
        for (Order order : orders.list) {
            assertEquals(0, order.getStatusInt());
        }
    }

    @Test
    public void refreshReloadsTheSummary() {
        Screens.signIn(RuntimeEnvironment.getApplication(), "owner", "123456", null);
        MainPageActivity page = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        TextView sms = page.findViewById(R.id.surplus_msg);
        // The test waits for the first value, 88, before changing the backend, so the later 87 can
        // only come from the refresh.
        Screens.idleUntil(() -> "88".equals(sms.getText().toString()));
        Backend.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("remainSmsCount", 87);
        page.findViewById(R.id.refresh).performClick();
        Screens.idleUntil(() -> "87".equals(sms.getText().toString()));
    }

    private static MainPageActivity home(String user, String loginType) {
        Screens.signIn(RuntimeEnvironment.getApplication(), user, "123456", loginType);
        MainPageActivity home = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        // A non-empty user name is taken as the sign that the page has loaded its summary.
        Screens.idleUntil(() -> !((TextView) home.findViewById(R.id.userName)).getText().toString().isEmpty());
        return home;
    }

    private static String text(MainPageActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void ownerSeesTheRegularPanel() {
        MainPageActivity home = home("owner", null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.commonUserIndexInfo).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.employeeIndexInfo).getVisibility());
        assertEquals("王老板", text(home, R.id.userName));
        assertEquals("2027-12-31", text(home, R.id.ser_time));
        assertEquals("88", text(home, R.id.surplus_msg));
        assertEquals("6", text(home, R.id.undo_order));
    }

    @Test
    public void employeeSeesTheEmployeePanel() {
        MainPageActivity home = home("clerk", "2");
        assertEquals(View.VISIBLE, home.findViewById(R.id.employeeIndexInfo).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.commonUserIndexInfo).getVisibility());
        assertEquals("2024-03-15", text(home, R.id.employeeCreatedAt));
        assertEquals("王记小厨(中山路店)", text(home, R.id.manage_shop_names));
        assertEquals("4", text(home, R.id.employee_undo_order));
    }

    @Test
    public void logoutAsksThenClearsAutoLoginAndReturnsToLogin() {
        MainPageActivity home = home("owner", null);
        // The value is read back below with a default of true, so logout must write false; simply
        // removing the key would fail.
        SpUtils.setBoolean(home, "KEY_auto_login", true);
        home.findViewById(R.id.logout).performClick();
        assertEquals("确认要注销吗？", Screens.dialogMessage());
        Screens.confirmDialog();
        assertFalse(SpUtils.getBoolean(home, "KEY_auto_login", true));
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void backAsksBeforeExiting() {
        MainPageActivity home = home("owner", null);
        // Back only raises the prompt; the page must not be finishing before it is answered.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("退出后,您将收不到新订单.确定要退出吗？", Screens.dialogMessage());
        assertFalse(home.isFinishing());
    }
}
