package com.welmelio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welmelio.app.R;
import com.welmelio.app.Screens;
import com.welmelio.app.backend.Backend;
import com.welmelio.app.bean.Order;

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
        Screens.signIn(RuntimeEnvironment.getApplication(), "clerk", "123456", "2");
        MainPageActivity page = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        Screens.idleUntil(() -> page.employeeIndexInfo.getVisibility() == View.VISIBLE);
        page.forwardToNewOrder.performClick();
        Intent tap = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().radioGroup.check(R.id.radio_button1);
        OrdersActivity orders = (OrdersActivity) Screens.currentTab(main.get());
        Screens.idleUntil(() -> orders.list != null && orders.list.size() == 10);
        main.get().radioGroup.check(R.id.radio_button0);
        main.newIntent(tap);
        assertEquals(1, main.get().getTabHost().getCurrentTab());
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
        Screens.idleUntil(() -> "88".equals(sms.getText().toString()));
        Backend.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("remainSmsCount", 87);
        page.findViewById(R.id.refresh).performClick();
        Screens.idleUntil(() -> "87".equals(sms.getText().toString()));
    }
}
