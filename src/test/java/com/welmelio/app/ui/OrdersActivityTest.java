/*
 * Exercises the orders tab inside MainActivity. Opening it loads a first page of 10 orders.
 * Filters picked from popup lists or date dialogs narrow a search. Pulling the list appends or
 * reloads pages, a dispatcher choice survives a new start, and notify intents either reload
 * unconfirmed orders or open one order. The helpers open() and search() return only after the
 * tab's refresh view is enabled again, which the tests treat as the end of a load before reading
 * a.list. The field main is set by open() and is later used to deliver new intents to the same
 * MainActivity.
 */
package com.welmelio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welmelio.app.R;
import com.welmelio.app.Screens;
import com.welmelio.app.backend.Backend;
import com.welmelio.app.bean.Order;
import com.welmelio.app.util.SpUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrdersActivityTest {
    /**
     * Set by each open() call and stays null until then; the notification test uses it to send
     * newIntent to the running MainActivity.
     */
    ActivityController<MainActivity> main;

    @Before
    public void signIn() {
        Screens.signIn(RuntimeEnvironment.getApplication(), "owner", "123456", null);
    }

    /** The orders tab as MainActivity starts it, its first page loaded. */
    OrdersActivity open() {
        // setup() runs create, start and resume, so the tab host exists before the radio button is
        // clicked.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.radio_button1).performClick();
        OrdersActivity a = (OrdersActivity) Screens.currentTab(main.get());
        // Tests treat refresh being enabled as the end of a load, so this returns only after the
        // first page has landed in a.list.
        Screens.idleUntil(() -> a.refresh.isEnabled());
        return a;
    }

    static void search(OrdersActivity a) {
        a.findViewById(R.id.search_btn).performClick();
        Screens.idleUntil(() -> a.refresh.isEnabled());
    }

    static PopupWindow latestPop() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void pick(Activity a, int field, String item) {
        // The popup shown before the click is kept so the wait below can tell a newly shown popup
        // from an old one; when no popup has been shown yet it is null.
        PopupWindow before = latestPop();
        a.findViewById(field).performClick();
        Screens.idleUntil(() -> latestPop() != before);
        ListView list = latestPop().getContentView().findViewById(R.id.pop_list);
        // Every row equal to the item is clicked, so a missing item leaves the field as it was and
        // the assertion after the loop fails.
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        assertEquals(item, text(a, field));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Drags the list by dy in twenty steps, as a finger does, then lifts. */
    static void pull(OrdersActivity a, int dy) {
        // The twenty moves each add dy / 20 with integer division, so dy -1600 moves 80 pixels up
        // per step and ends 1600 above the start y of 200; each move is 50 ms after the last and
        // the lift comes at 1100 ms.
        long t = SystemClock.uptimeMillis();
        int y = 200;
        a.listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int i = 1; i <= 20; i++) {
            a.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 50, y += dy / 20, 0));
        }
        a.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 50, y, 0));
    }

    /** Opens the field's date dialog, moves it to the date given (none keeps its own) and taps OK. */
    static void date(Activity a, int field, int... ymd) {
        a.findViewById(field).performClick();
        // The dialog is read right after the click without idling, so the click must show the
        // DatePickerDialog at once.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // With no date given the dialog keeps its own date, which the dates test expects to be
        // today; updateDate takes a zero-based month, so 2000, 0, 1 gives 2000-01-01.
        if (ymd.length > 0) {
            dialog.updateDate(ymd[0], ymd[1], ymd[2]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the OK handler write the chosen date into the field before
        // the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstPageShowsAndRowOpensDetailThatReloadsOnOk() {
        OrdersActivity a = open();
        assertEquals(10, a.list.size());
        Order first = a.list.get(0);
        View row = a.adapter.getView(0, null, a.listView);
        assertEquals(first.getNum() + "号订单", ((TextView) row.findViewById(R.id.order_id)).getText().toString());
        // List position 1 opens the order held at a.list index 0, so list positions run one ahead
        // of a.list.
        a.listView.performItemClick(null, 1, 1);
        Intent detail = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(first.getId(), ((Order) detail.getSerializableExtra("KEY_order")).getId());
        // The backend record's status is changed before the OK result is sent, so only a real
        // reload can show the row's new status text.
        Backend.order(first.getId()).addProperty("status", 3);
        shadowOf(a).receiveResult(detail, Activity.RESULT_OK, null);
        Screens.idleUntil(() -> a.refresh.isEnabled());
        assertEquals("已删除", a.list.get(0).getStatus());
    }

    @Test
    public void pickersFillFieldsFilterAndResetClearsThem() {
        OrdersActivity a = open();
        a.findViewById(R.id.search).performClick();
        // Picking a menu before any shop only shows a toast asking for a shop.
        a.findViewById(R.id.menu_et).performClick();
        assertEquals("请选择店铺", ShadowToast.getTextOfLatestToast());
        pick(a, R.id.shop_et, "王记小厨(人民路店)");
        pick(a, R.id.menu_et, "酸菜鱼");
        pick(a, R.id.status_et, "未确认");
        pick(a, R.id.type_et, "外送下单");
        search(a);
        assertEquals(1, a.list.size());
        assertEquals("2029", a.list.get(0).getNum());
        a.findViewById(R.id.reset_btn).performClick();
        // Reset must empty every filter field, the dispatcher included, so the next search brings
        // back the full page of 10.
        for (int id : new int[] {R.id.shop_et, R.id.menu_et, R.id.start_time, R.id.end_time, R.id.status_et, R.id.type_et, R.id.dispatch_et}) {
            assertEquals("", text(a, id));
        }
        search(a);
        assertEquals(10, a.list.size());
    }

    @Test
    public void datesFromDialogFilterAndEmptyAnswerAlerts() {
        OrdersActivity a = open();
        // Uses the same pattern the fields show, so the dialog's default date can be compared as
        // text; it uses the JVM's default time zone.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        date(a, R.id.start_time);
        date(a, R.id.end_time);
        assertEquals(today, text(a, R.id.start_time));
        assertEquals(today, text(a, R.id.end_time));
        search(a);
        for (Order order : a.list) {
            assertTrue(order.getTime().startsWith(today));
        }
        // An end date before any order leaves no match, and the empty result must show a dialog
        // rather than only an empty list.
        date(a, R.id.end_time, 2000, 0, 1);
        assertEquals("2000-01-01", text(a, R.id.end_time));
        search(a);
        assertEquals(0, a.list.size());
        assertEquals("暂无订单，请更换查询条件", Screens.dialogMessage());
    }

    @Test
    public void pullUpAppendsNextPageAndPullDownReloadsFirst() {
        OrdersActivity a = open();
        // Dragging up by 1600 loads the next page, and the id set proves that the 20 orders
        // include no repeats.
        pull(a, -1600);
        Screens.idleUntil(() -> a.list.size() == 20);
        HashSet<Integer> ids = new HashSet<>();
        for (Order order : a.list) {
            ids.add(order.getId());
        }
        assertEquals(20, ids.size());
        // Dragging down by 4000 reloads from the first page, so the list drops back to 10.
        pull(a, 4000);
        Screens.idleUntil(() -> a.list.size() == 10);
    }

    @Test
    public void rememberedDispatcherComesBackOnNextStart() {
        // The stored setting is written before the first start, so the run begins from a known
        // value.
        SpUtils.setInteger(RuntimeEnvironment.getApplication(), "KEY_REMEMBER_DELIVERMAN", 0);
        OrdersActivity a = open();
        pick(a, R.id.dispatch_et, "张师傅");
        search(a);
        // A second open() builds a new MainActivity, so the dispatcher shown there can only come
        // from what the first search stored.
        OrdersActivity c = open();
        assertEquals("张师傅", text(c, R.id.dispatch_et));
        assertEquals(10, c.list.size());
        for (Order order : c.list) {
            // Each of the 10 reloaded orders must belong to dispatcher id 1 in the backend data.
            assertEquals(1, Backend.order(order.getId()).get("deliveryManId").getAsInt());
        }
    }

    @Test
    public void notificationBroadcastsReloadUnconfirmedOrOpenOrder() {
        OrdersActivity a = open();
        // A notify intent without an order id sets the status filter and reloads; the backend
        // holds 6 orders with status 0.
        main.newIntent(new Intent().putExtra("KEY_is_notify", true));
        Screens.idleUntil(() -> "未确认".equals(text(a, R.id.status_et)) && a.refresh.isEnabled());
        assertEquals(6, a.list.size());
        for (Order order : a.list) {
            assertEquals(0, order.getStatusInt());
        }
        // With KEY_is_notify_order_id set, the tab opens that order's detail instead of reloading.
        main.newIntent(new Intent().putExtra("KEY_is_notify", true).putExtra("KEY_is_notify_order_id", 7));
        // A one-element array lets the lambda store the started intent, since a lambda can only
        // read effectively final locals.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept here rather than
        // read a second time.
        Screens.idleUntil(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(OrderDetailActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(7, ((Order) started[0].getSerializableExtra("KEY_order")).getId());
    }
}
