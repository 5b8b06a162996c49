/*
 * Robolectric tests of the order operations screen. open builds the intent the detail screen would
 * send, carrying the order's current backend status and all five access flags set to one value.
 * Each test clicks a button; answer confirms the question and returns the reply, and status reads
 * the changed order back from Backend. The tests cover each action's status change, button
 * visibility per status and permission, dispatch with and without dispatchers, and printing per
 * shop setting. @Before signs in as owner.
 */
package com.welmelio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.welmelio.app.R;
import com.welmelio.app.Screens;
import com.welmelio.app.backend.Backend;
import com.welmelio.app.bean.Order;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OrderOperationActivityTest {
    /**
     * This order is the column order of the visibility strings in
     * buttonsFollowStatusAndPermissions.
     */
    static final int[] BUTTONS = {R.id.confirmOrderBtn, R.id.disableOrderBtn, R.id.completeOrderBtn, R.id.revertOrderBtn, R.id.deleteOrderBtn, R.id.dispatchOrderBtn};

    @Before
    public void signIn() {
        Screens.signIn(RuntimeEnvironment.getApplication(), "owner", "123456", null);
    }

    /** The operations screen as the detail opens it: the loaded order and the five access flags. */
    static OrderOperationActivity open(int id, boolean access) {
        Order order = new Order();
        order.setId(id);
        // The status is copied from the backend record, so which buttons show follows the stored
        // status.
        order.setStatus(Backend.order(id).get("status").getAsString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderOperationActivity.class).putExtra("KEY_order", order);
        // Every flag gets the same value, so a test checks either all granted or all denied.
        for (String name : new String[] {"deleteOrderAccess", "disableOrderAccess", "confirmOrderAccess", "deliveryOrderAccess", "completeOrderAccess"}) {
            intent.putExtra(name, access);
        }
        return (OrderOperationActivity) Screens.start(intent);
    }

    static int status(int id) {
        return Backend.order(id).get("status").getAsInt();
    }

    /** Confirms the question, waits for the answer and returns its message. */
    static String answer(String question) {
        assertEquals(question, Screens.dialogMessage());
        Screens.confirmDialog();
        Screens.idleUntil(() -> Screens.dialogMessage() != null);
        return Screens.dialogMessage();
    }

    @Test
    public void confirmAsksChangesOrderAndClosesOk() {
        OrderOperationActivity op = open(1, true);
        op.findViewById(R.id.confirmOrderBtn).performClick();
        assertEquals("操作成功", answer("确定要确认此订单吗？"));
        assertEquals(1, status(1));
        // Confirming the success message is what closes the screen with RESULT_OK.
        Screens.confirmDialog();
        assertTrue(op.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(op).getResultCode());
    }

    @Test
    public void otherActionsEachChangeTheirOrder() {
        // Each row is an order id, the button, the question expected and the status afterwards.
        // For example, reverting order 9 ends at status 1 and deleting order 16 ends at 3.
        Object[][] cases = {
            {2, R.id.disableOrderBtn, "确定要设置此订单无效吗？", 2},
            {5, R.id.completeOrderBtn, "确定要完成此订单吗？", 5},
            {9, R.id.revertOrderBtn, "确定要将此订单还原成已确认吗？", 1},
            {16, R.id.deleteOrderBtn, "确定要删除此订单吗？", 3},
        };
        for (Object[] c : cases) {
            OrderOperationActivity op = open((Integer) c[0], true);
            op.findViewById((Integer) c[1]).performClick();
            assertEquals("操作成功", answer((String) c[2]));
            assertEquals(c[3], status((Integer) c[0]));
            // The success dialog is confirmed before the next case, so that case's answer reads
            // its own question.
            Screens.confirmDialog();
        }
    }

    @Test
    public void buttonsFollowStatusAndPermissions() {
        // order id per status 0..5, and the buttons shown with every permission, in BUTTONS order
        int[] orders = {1, 5, 9, 10, 7, 6};
        // Read against BUTTONS, status 0's "110010" shows confirm, disable and delete, and status
        // 5's "000010" shows only delete.
        String[] all = {"110010", "011011", "000110", "000100", "001010", "000010"};
        for (int s = 0; s < 6; s++) {
            OrderOperationActivity op = open(orders[s], true);
            OrderOperationActivity none = open(orders[s], false);
            for (int b = 0; b < BUTTONS.length; b++) {
                assertEquals(all[s].charAt(b) == '1', op.findViewById(BUTTONS[b]).getVisibility() == View.VISIBLE);
                // revert needs no permission
                assertEquals(all[s].charAt(b) == '1' && BUTTONS[b] == R.id.revertOrderBtn, none.findViewById(BUTTONS[b]).getVisibility() == View.VISIBLE);
            }
        }
    }

    @Test
    public void dispatchListsDispatchersAndAssignsThePickedOne() {
        // Order 5 has status 1. Picking list position 1 of the two dispatchers must ask about that
        // person, then leave the order at status 4 with deliveryManId 2.
        OrderOperationActivity op = open(5, true);
        op.findViewById(R.id.dispatchOrderBtn).performClick();
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pop_list) != null);
        ListView men = ShadowDialog.getLatestDialog().findViewById(R.id.pop_list);
        assertEquals(2, men.getCount());
        men.performItemClick(null, 1, 1);
        assertEquals("配送成功", answer("确定刘师傅配送此订单？"));
        assertEquals(4, status(5));
        assertEquals(2, Backend.order(5).get("deliveryManId").getAsInt());
        Screens.confirmDialog();
        assertEquals(Activity.RESULT_OK, shadowOf(op).getResultCode());
    }

    @Test
    public void dispatchAsksAgainInDeliveryAndTellsWhenNoDispatcher() {
        // Empties the dispatcher list. Order 7 has status 4, so dispatch first asks whether to
        // dispatch again, and the reply is then the no-dispatcher message.
        Backend.data().add("dispatchers", new JsonArray());
        OrderOperationActivity op = open(7, true);
        op.findViewById(R.id.dispatchOrderBtn).performClick();
        Screens.idleUntil(() -> Screens.dialogMessage() != null);
        assertEquals("无配送人员", answer("此订单已经是配送状态了，确定需要重新配送吗？"));
    }

    @Test
    public void printAnswersAsTheShopsSettingSays() {
        // Orders 1 and 29 get different replies, set by their shops' print setting.
        for (int id : new int[] {1, 29}) {
            open(id, true).findViewById(R.id.scanOrder).performClick();
            assertEquals(id == 1 ? "打印请求发送成功" : "你没有开启无线打印", answer("确定要将此订单发送无线打印吗？"));
        }
    }
}
