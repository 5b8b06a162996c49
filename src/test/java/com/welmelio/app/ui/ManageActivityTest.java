/*
 * Robolectric tests of the business figures screen, run with native graphics so that layout and
 * text measuring are real. They cover the table of order, sales and customer counts per period,
 * the shop picker that reloads the figures, and the goods sales list. They also cover the alerts
 * for a user without permission or without a shop. assertFigures checks every cell and goods row
 * against the web service's own answer for a shop and checks that each cell's text fits its width;
 * cell reads one table cell by row and column.
 */
package com.welmelio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.welmelio.app.R;
import com.welmelio.app.Screens;
import com.welmelio.app.api.WebServiceFactory;
import com.welmelio.app.backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstShopsFiguresShowAndAnotherShopReloads() throws Exception {
        Screens.signIn(app, "owner", "123456", null);
        ManageActivity manage = Robolectric.buildActivity(ManageActivity.class).setup().get();
        // A non-null adapter marks the end of the first load.
        Screens.idleUntil(() -> manage.adapter != null);
        assertEquals("王记小厨(中山路店)营业额", manage.title.getText().toString());
        // Under assertFigures' layout, orderCount is row 1 and total is the fifth period, column
        // 5, so this is the first shop's order total.
        assertEquals("19", cell(manage, 1, 5));
        assertFigures(manage, 1);

        manage.more.performClick();
        assertEquals(View.VISIBLE, manage.shopListView.getVisibility());
        // List position 1 is the second shop, checked as shop id 2. Its order total of "4" showing
        // up tells the test that the reload has arrived.
        manage.shopListView.performItemClick(null, 1, 0);
        assertEquals("王记小厨(人民路店)营业额", manage.title.getText().toString());
        Screens.idleUntil(() -> "4".equals(cell(manage, 1, 5)));
        assertFigures(manage, 2);

        // A shop with no counted orders lists no goods, rather than keeping the other shop's.
        Backend.data().getAsJsonArray("orders").forEach(o -> o.getAsJsonObject().addProperty("status", 0));
        manage.more.performClick();
        // Position 0 pairs with shop id 1. After every order's status is set to 0, its order total
        // must read 0.
        manage.shopListView.performItemClick(null, 0, 0);
        Screens.idleUntil(() -> "0".equals(cell(manage, 1, 5)));
        assertFigures(manage, 1);
    }

    @Test
    public void withoutPermissionOrShopAlerts() {
        Screens.signIn(app, "clerk", "123456", "2");
        Robolectric.buildActivity(ManageActivity.class).setup();
        // Both alerts are awaited with idleUntil rather than read straight after setup.
        Screens.idleUntil(() -> "您暂时没有查看权限".equals(Screens.dialogMessage()));
        Screens.signIn(app, "newshop", "123456", null);
        Robolectric.buildActivity(ManageActivity.class).setup();
        Screens.idleUntil(() -> "您还没有店铺，无法查看".equals(Screens.dialogMessage()));
    }

    private static String cell(ManageActivity manage, int row, int column) {
        TableRow tr = (TableRow) manage.shopTable.getChildAt(row);
        // A row with too few children gives null, so a missing cell fails the equality check
        // instead of throwing.
        return tr.getChildCount() > column ? ((TextView) tr.getChildAt(column)).getText().toString() : null;
    }

    /** The table and the goods rows show the server's answer for the shop. */
    private static void assertFigures(ManageActivity manage, int shopId) throws Exception {
        // The expected figures come from asking the web service again with the same shop id, so
        // they follow any change made to the backend data.
        JSONObject data = new JSONObject(WebServiceFactory.getWebService().getBusinessData(shopId));
        String[] types = {"orderCount", "salesAmount", "customerCount"};
        String[] periods = {"today", "yesterday", "thisMonth", "lastMonth", "total"};
        for (int i = 0; i < types.length; i++) {
            for (int j = 0; j < periods.length; j++) {
                // Type i goes to row i + 1 and period j to column j + 1; for example salesAmount
                // yesterday is row 2, column 2, leaving row 0 and column 0 to the headers.
                assertEquals(data.getJSONObject(types[i]).getString(periods[j]), cell(manage, i + 1, j + 1));
            }
        }
        // At the default 320dp the title stays inside its slot and every cell shows its whole text.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manage.title.getLeft() >= 0);
        for (int i = 0; i < manage.shopTable.getChildCount(); i++) {
            TableRow tr = (TableRow) manage.shopTable.getChildAt(i);
            for (int j = 0; j < tr.getChildCount(); j++) {
                TextView tv = (TextView) tr.getChildAt(j);
                // The room is the view width minus the total left and right padding. The measured
                // text must fit inside it, and the text itself is the failure message.
                float room = tv.getWidth() - tv.getTotalPaddingLeft() - tv.getTotalPaddingRight();
                assertTrue(tv.getText().toString(), tv.getPaint().measureText(tv.getText().toString()) <= room);
            }
        }
        JSONArray goods = data.getJSONArray("goodsSales");
        // The adapter count must equal the goods array length, so an empty goodsSales must give an
        // empty list.
        assertEquals(goods.length(), manage.adapter.getCount());
        for (int i = 0; i < goods.length(); i++) {
            // Each row is built fresh with a null convertView and the list as its parent.
            View row = manage.adapter.getView(i, null, manage.comList);
            JSONObject g = goods.getJSONObject(i);
            assertEquals(g.getString("menuName"), ((TextView) row.findViewById(R.id.com_name)).getText().toString());
            assertEquals(g.getString("todaySales"), ((TextView) row.findViewById(R.id.com_today)).getText().toString());
            assertEquals(g.getString("totalSales"), ((TextView) row.findViewById(R.id.com_total)).getText().toString());
        }
    }
}
