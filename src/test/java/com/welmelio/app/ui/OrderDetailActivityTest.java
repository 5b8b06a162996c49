/*
 * Robolectric tests of the order detail screen. Each test opens the screen with an Order that
 * carries only an id, then waits until the order number is filled or a toast appears. They check
 * the fields, labels and hidden rows for each order type, and the menu and info lists. They also
 * check the permission flags an employee gets and the operations screen those flags lead to, plus
 * the call prompt and the two payment choices. open, text and shown are static helpers in the
 * package.
 */
package com.welmelio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelio.app.R;
import com.welmelio.app.Screens;
import com.welmelio.app.bean.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailActivityTest {

    /** The detail as OrdersActivity opens it for a notified order: the Order carries only its id. */
    static OrderDetailActivity open(int id) {
        // Only the id is set, so every other field shown must come from the screen's own load.
        Order order = new Order();
        order.setId(id);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("KEY_order", order);
        OrderDetailActivity d = (OrderDetailActivity) Screens.start(intent);
        // The wait ends on either a filled order number or any toast, so a load that only shows a
        // toast still returns. Toasts count up within a test, which is why order 35 is opened
        // last.
        Screens.idleUntil(() -> !text(d, R.id.order_id_tv).isEmpty() || ShadowToast.shownToastCount() > 0);
        return d;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void deliveryOrderShowsItsFieldsMenusAndInfos() {
        Screens.signIn(RuntimeEnvironment.getApplication(), "owner", "123456", null);
        // Order 1 is the delivery case: the contact rows show, the book time and people count rows
        // stay hidden, and both lists fill.
        OrderDetailActivity d = open(1);
        assertEquals("1001号订单", text(d, R.id.order_id_tv));
        assertEquals("外送下单", text(d, R.id.type_tv));
        assertEquals("未确认", text(d, R.id.status_tv));
        assertEquals("王记小厨(中山路店)", text(d, R.id.order_shop_name));
        assertEquals("货到付款", text(d, R.id.payType_tv));
        assertEquals("37元", text(d, R.id.total_tv));
        assertEquals("37元", text(d, R.id.pay_amount_tv));
        assertEquals("少放辣", text(d, R.id.remark_tv));
        assertEquals("联系人", text(d, R.id._name_tv));
        assertEquals("张三", text(d, R.id.name_tv));
        assertEquals("联系电话", text(d, R.id._phone_tv));
        assertEquals("送餐地址", text(d, R.id._addr_tv));
        assertEquals("中山路12号3楼", text(d, R.id.addr_tv));
        assertTrue(!shown(d, R.id.order_book_time_layout) && !shown(d, R.id.peopleCount_layout));
        ListView menus = d.findViewById(R.id.menu_lv);
        assertEquals(3, menus.getCount());
        View row = menus.getAdapter().getView(2, null, menus);
        assertEquals("米饭", ((TextView) row.findViewById(R.id.menu_name)).getText().toString());
        assertEquals("2碗", ((TextView) row.findViewById(R.id.menu_count)).getText().toString());
        assertEquals("2.0", ((TextView) row.findViewById(R.id.menu_price)).getText().toString());
        ListView infos = d.findViewById(R.id.menu_info_lv);
        assertTrue(shown(d, R.id.menu_info_lv));
        View info = infos.getAdapter().getView(0, null, infos);
        assertEquals("送达时间", ((TextView) info.findViewById(R.id.info_name)).getText().toString());
        assertEquals("尽快送达", ((TextView) info.findViewById(R.id.info_value)).getText().toString());
    }

    @Test
    public void eachTypeShowsTheRowsItHas() {
        Screens.signIn(RuntimeEnvironment.getApplication(), "owner", "123456", null);
        // type 1, in the shop: seat, name, phone, people count; no customer fields, no book date, no infos
        OrderDetailActivity d = open(2);
        assertEquals("座号", text(d, R.id._addr_tv));
        assertEquals("A3", text(d, R.id.addr_tv));
        assertEquals("姓名", text(d, R.id._name_tv));
        assertEquals("2", text(d, R.id.peopleCount_tv));
        assertTrue(!shown(d, R.id.order_book_time_layout) && !shown(d, R.id.menu_info_lv));
        // type 3, booked in the shop: book date; a blank phone hides its row
        d = open(4);
        assertTrue(shown(d, R.id.order_book_time_layout) && shown(d, R.id.peopleCount_layout));
        assertTrue(!shown(d, R.id.phone_layout) && shown(d, R.id.addr_layout));
        // type 2, booked delivery: book date, customer fields and infos
        d = open(12);
        assertTrue(shown(d, R.id.order_book_time_layout) && shown(d, R.id.menu_info_lv));
        assertEquals("联系电话", text(d, R.id._phone_tv));
        // the shop asks for no telephone (need flag "N"): that row stays hidden
        d = open(29);
        assertTrue(shown(d, R.id.name_layout) && !shown(d, R.id.phone_layout));
        // an order of another user's shop: the answer carries no order
        d = open(35);
        // The failed load shows up only as this toast, and that toast is also what ended the wait
        // in open.
        assertEquals("数据解析异常", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionChecksSetOperationsAndOkClosesDetail() {
        Screens.signIn(RuntimeEnvironment.getApplication(), "clerk", "123456", "2");
        OrderDetailActivity d = open(1);
        // The three flags are awaited together before the operations button is pressed.
        Screens.idleUntil(() -> d.confirmOrderAccess && d.completeOrderAccess && d.deliveryOrderAccess);
        d.findViewById(R.id.order_operate_btn).performClick();
        // The operations screen is started for a result; its intent is then started on its own to
        // see which buttons the flags allow.
        Intent operate = shadowOf(d).getNextStartedActivityForResult().intent;
        Activity op = Screens.start(operate);
        assertTrue(shown(op, R.id.confirmOrderBtn));
        // Confirm shows, while disable and delete stay hidden, because only confirm, complete and
        // delivery access are expected for this employee.
        assertTrue(!shown(op, R.id.disableOrderBtn) && !shown(op, R.id.deleteOrderBtn));
        // Sending RESULT_OK back must make the detail finish with RESULT_OK as well.
        shadowOf(d).receiveResult(operate, Activity.RESULT_OK, null);
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
    }

    @Test
    public void phoneAsksBeforeCallingAndPayOffersBothQrScreens() {
        Screens.signIn(RuntimeEnvironment.getApplication(), "owner", "123456", null);
        OrderDetailActivity d = open(1);
        d.findViewById(R.id.phone_tv).performClick();
        assertEquals("确定要拨打13800000001吗？", Screens.dialogMessage());
        // Nothing may be started before the prompt is confirmed.
        assertNull(shadowOf(d).peekNextStartedActivity());
        Screens.confirmDialog();
        Intent call = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000001", call.getDataString());
        Class<?>[] screens = {OrderPayQRAct.class, OrderWechatPayQRAct.class};
        // Each pass clicks the pay button, checks list entry i, picks it and expects the matching
        // screen for order 1. Position 0 opens OrderPayQRAct and position 1 opens
        // OrderWechatPayQRAct.
        for (int i = 0; i < 2; i++) {
            d.findViewById(R.id.print_btn).performClick();
            ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.pop_list);
            assertEquals(i == 0 ? "支付宝" : "微信支付", choices.getItemAtPosition(i));
            choices.performItemClick(null, i, i);
            Intent pay = shadowOf(d).getNextStartedActivity();
            assertEquals(screens[i].getName(), pay.getComponent().getClassName());
            assertEquals(1, ((Order) pay.getSerializableExtra("KEY_order")).getId());
        }
    }
}
