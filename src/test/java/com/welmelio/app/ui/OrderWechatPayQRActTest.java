/*
 * Drives the WeChat Pay QR screen, opened by Screens.start with an Order that carries only an id,
 * and checks what the screen does with the backend's answer for that id. For a payable order it
 * draws a QR image and tags the push client. For orders it cannot pay it shows a message dialog. A
 * pay-success broadcast makes it show the success dialog. The @Before method signs in as the
 * owner, so every test opens the screen as that account, and the tests wait with Screens.idleUntil
 * for the image or dialog before reading anything.
 */
package com.welmelio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welmelio.app.R;
import com.welmelio.app.Screens;
import com.welmelio.app.bean.Order;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrderWechatPayQRActTest {

    @Before
    public void signIn() {
        Screens.signIn(RuntimeEnvironment.getApplication(), "owner", "123456", null);
    }

    /** The WeChat Pay screen as the detail's pay choice opens it. */
    static OrderWechatPayQRAct open(int id) {
        // Only the id is set on the Order passed under KEY_order; the ids the tests use (1, 5, 12,
        // 29) choose which answer the screen gets.
        Order order = new Order();
        order.setId(id);
        return (OrderWechatPayQRAct) Screens.start(new Intent(RuntimeEnvironment.getApplication(), OrderWechatPayQRAct.class).putExtra("KEY_order", order));
    }

    @Test
    public void qrImageDecodesToTheServersCodeUrl() throws Exception {
        ImageView image = open(1).findViewById(R.id.qr_image);
        // The image is filled only after the screen's load finishes, so reading the drawable
        // before this wait would see null.
        Screens.idleUntil(() -> image.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Copies the bitmap's ARGB pixels row by row, with the stride equal to the width, into one
        // flat array that RGBLuminanceSource can read; a 200 by 200 image gives a 40000-entry
        // array.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer turns luminance into black and white and QRCodeReader decodes the
        // result, so this checks that the drawn code carries exactly the code URL the backend gave
        // for order 1.
        assertEquals("weixin://wxpay/bizpayurl?pr=1001", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void paidUnconfiguredAndRefusedOrdersShowTheirMessages() {
        // ret 1 (order 5 paid), 2 (order 29: its shop has no WeChat Pay), 3 with the server's text (order 12)
        int[] orders = {5, 29, 12};
        String[] messages = {"此订单已支付", "商户没有配置微信支付，无法支付", "已通过其它方式生成订单，无法扫码支付！"};
        // The two arrays are read in step by index, so the expected text for orders[i] sits at
        // messages[i].
        for (int i = 0; i < 3; i++) {
            OrderWechatPayQRAct act = open(orders[i]);
            Screens.idleUntil(() -> Screens.dialogMessage() != null);
            assertEquals(messages[i], Screens.dialogMessage());
            Screens.confirmDialog();
            // Confirming the dialog starts another screen with the order under KEY_order;
            // comparing ids proves it is this round's order and not the previous round's.
            assertEquals(orders[i], ((Order) shadowOf(act).getNextStartedActivity().getSerializableExtra("KEY_order")).getId());
        }
    }

    @Test
    public void paySuccessBroadcastShowsSuccessAndOrderTagIsSet() {
        // The static tags field is cleared first, so the assertion below can only see tags set by
        // this screen and not by an earlier test.
        JPushInterface.tags = null;
        OrderWechatPayQRAct act = open(1);
        Screens.idleUntil(() -> ((ImageView) act.findViewById(R.id.qr_image)).getDrawable() != null);
        // Once the QR image shows, the push client has been tagged with pay_callback_ followed by
        // the order id, here 1.
        assertEquals(Set.of("pay_callback_1"), JPushInterface.tags);
        // The broadcast is sent through the application, so it reaches the screen's receiver,
        // which answers with the success dialog.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ACTION_notify_pay_success"));
        Screens.idleUntil(() -> Screens.dialogMessage() != null);
        assertEquals("支付成功！", Screens.dialogMessage());
    }
}
