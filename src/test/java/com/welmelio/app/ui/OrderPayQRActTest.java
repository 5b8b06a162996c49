package com.welmelio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.welmelio.app.R;
import com.welmelio.app.Screens;
import com.welmelio.app.bean.Order;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrderPayQRActTest {

    /** The Alipay screen as the detail's pay choice opens it. */
    static OrderPayQRAct open(int id) {
        // The screen reads the order only from the "KEY_order" extra, so the id set here is the
        // one the page URL and the detail screen carry.
        Order order = new Order();
        order.setId(id);
        return (OrderPayQRAct) Screens.start(new Intent(RuntimeEnvironment.getApplication(), OrderPayQRAct.class).putExtra("KEY_order", order));
    }

    /**
     * Robolectric's WebView runs no script, so this does what the page's script does through the
     * WebView: it loads the page the WebView was pointed at and makes its call on the object the
     * activity handed to the page, which since SDK 17 reaches only methods marked
     * {@code @JavascriptInterface}.
     */
    static void runPage(OrderPayQRAct act) throws Exception {
        WebView web = act.findViewById(R.id.webView);
        String page;
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Finds the page's first call of the form name.method("arg"). The argument may hold only
        // word characters, and only that first call is run.
        Matcher call = Pattern.compile("(\\w+)\\.(\\w+)\\(\"(\\w*)\"\\)").matcher(page);
        assertTrue(call.find());
        Object bridge = shadowOf(web).getJavascriptInterface(call.group(1));
        Method method = bridge.getClass().getMethod(call.group(2), String.class);
        // Without the annotation the page could not reach the method on SDK 17 and later, so a
        // plain reflective call would pass where the real WebView fails.
        assertTrue(method.isAnnotationPresent(JavascriptInterface.class));
        method.invoke(bridge, call.group(3));
    }

    @Test
    public void webViewShowsTheOrdersPayPage() {
        Screens.signIn(RuntimeEnvironment.getApplication(), "owner", "123456", null);
        WebView web = open(1).findViewById(R.id.webView);
        // The order id from the extra ends up as the id query parameter.
        assertEquals("http://app.vendor.example/app/order/pay/qr.jhtml?id=1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageCallbackShowsItsAnswerAndPaidLeadsBackToDetail() throws Exception {
        Screens.signIn(RuntimeEnvironment.getApplication(), "owner", "123456", null);
        // payState 1 (order 5), 3 (order 12) and 2 (order 7) as the page reports them
        runPage(open(5));
        assertEquals("此订单无需支付或者已支付！", Screens.dialogMessage());
        runPage(open(12));
        assertEquals("已通过其它方式生成订单，无法扫码支付！", Screens.dialogMessage());
        OrderPayQRAct act = open(7);
        runPage(act);
        assertEquals("支付成功！", Screens.dialogMessage());
        // Only the paid answer is confirmed here. Confirming it starts the detail screen for the
        // same order, 7.
        Screens.confirmDialog();
        Intent detail = shadowOf(act).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(7, ((Order) detail.getSerializableExtra("KEY_order")).getId());
    }
}
