/*
 * Checks the products screen. Its list loads the first shop's menus, a pull down reloads and a
 * pull up at the bottom pages on, and a detail result with the refresh flag reloads from page 1.
 * The shop list switches shops, and the add button depends on the user's rights. Tests reach the
 * screen through MainActivity's third tab or by building ProductActivity alone. row() flattens one
 * row's text views into a single string so a whole row is compared at once, and drag() sends a
 * short touch gesture. Product number n sits at list position n, so position 0 holds no product.
 */
package com.welmelio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.welmelio.app.R;
import com.welmelio.app.Screens;
import com.welmelio.app.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {

    @Before
    public void signIn() {
        Screens.signIn(RuntimeEnvironment.getApplication(), "owner", "123456", null);
    }

    @Test
    public void listsFirstShopAndOpensDetailAndNew() {
        TabActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.radio_button3).performClick();
        Activity products = Screens.currentTab(main);
        ListView list = products.findViewById(R.id.product_lv);
        // A count of 12 is the full first page as the list counts it; reading rows before this
        // would see an unloaded adapter.
        Screens.idleUntil(() -> list.getCount() == 12);
        assertEquals("王记小厨(中山路店)", ((TextView) products.findViewById(R.id.title)).getText().toString());
        // row() joins index, name, shop, category, price, unit and sale state with no separators,
        // so the expected text runs them together.
        assertEquals("1号-宫保鸡丁王记小厨(中山路店)-热菜28元/份已上架", row(list, 1));
        assertEquals("5号-凉拌木耳王记小厨(中山路店)-凉菜14元/份未上架", row(list, 5));

        // Position 2 opens product id 2 for a result with request code 3.
        list.performItemClick(null, 2, 0);
        ShadowActivity.IntentForResult detail = shadowOf(products).getNextStartedActivityForResult();
        assertEquals(ProductDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(2, detail.intent.getIntExtra("KEY_product_id", 0));
        assertEquals(3, detail.requestCode);
        products.findViewById(R.id.add).performClick();
        Intent add = shadowOf(products).getNextStartedActivity();
        assertEquals(AddProductActivity.class.getName(), add.getComponent().getClassName());

        // Opened again, the screen offers the shops it already knows.
        Activity again = Robolectric.buildActivity(ProductActivity.class).setup().get();
        // A fresh ProductActivity lists 2 shops as soon as more is clicked, without waiting for a
        // load.
        again.findViewById(R.id.more).performClick();
        assertEquals(2, ((ListView) again.findViewById(R.id.shop_lv)).getCount());
    }

    @Test
    public void pagesReloadsAndSwitchesShop() {
        Activity products = Robolectric.buildActivity(ProductActivity.class).setup().get();
        ListView list = products.findViewById(R.id.product_lv);
        Screens.idleUntil(() -> list.getCount() == 12);
        // Menu 1 is renamed in the backend before the pull, so only a real reload can show the new
        // name in row 1.
        Backend.menu(1).addProperty("menuName", "辣子鸡");
        drag(list, 600);
        Screens.idleUntil(() -> row(list, 1).startsWith("1号-辣子鸡"));
        // Scrolling so that the last row is visible puts the list at its bottom, where the upward
        // drag below loads the next page.
        list.setSelection(list.getCount() - 2);
        Screens.idleUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        drag(list, -600);
        // After paging the count is 14, with product 12 at position 12.
        Screens.idleUntil(() -> list.getCount() == 14);
        assertEquals("12号-柠檬茶王记小厨(中山路店)-饮品12.5元/杯已上架", row(list, 12));

        // A detail screen that changed something asks for a reload from page 1.
        Backend.menu(2).addProperty("menuName", "回锅肉");
        // Menu 2 gets an empty categoryIds array, so its row later has no category to show.
        Backend.menu(2).add("categoryIds", new JsonArray());
        list.performItemClick(null, 2, 0);
        // RESULT_OK with KEY_is_refresh true makes the screen reload from page 1, which shows the
        // renamed product 2.
        shadowOf(products).receiveResult(shadowOf(products).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("KEY_is_refresh", true));
        Screens.idleUntil(() -> list.getCount() == 12 && row(list, 2).startsWith("2号-回锅肉"));
        // A row reused for a product without categories shows none.
        ListAdapter rows = list.getAdapter();
        // Row 1's view is passed as the convertView for row 2, so an empty category text proves
        // the adapter clears the category rather than keeping row 1's.
        View reused = rows.getView(2, rows.getView(1, null, list), list);
        assertEquals("", ((TextView) reused.findViewById(R.id.product_type)).getText().toString());

        products.findViewById(R.id.more).performClick();
        ListView shops = products.findViewById(R.id.shop_lv);
        assertEquals(View.VISIBLE, shops.getVisibility());
        // Choosing shop position 1 hides the shop list and loads that shop's 5-row list under its
        // own title.
        shops.performItemClick(null, 1, 1);
        assertEquals(View.GONE, shops.getVisibility());
        Screens.idleUntil(() -> list.getCount() == 5);
        assertEquals("王记小厨(人民路店)", ((TextView) products.findViewById(R.id.title)).getText().toString());
        assertEquals("1号-酸菜鱼王记小厨(人民路店)-热菜58元/份已上架", row(list, 1));
    }

    @Test
    public void addButtonHidesWithoutTheAddRight() {
        // The clerk account lacks the right to add products, so the button must end up GONE once
        // loading finishes.
        Screens.signIn(RuntimeEnvironment.getApplication(), "clerk", "123456", "2");
        Activity products = Robolectric.buildActivity(ProductActivity.class).setup().get();
        Screens.idleUntil(() -> products.findViewById(R.id.add).getVisibility() == View.GONE);
    }

    private static String row(ListView list, int position) {
        // A new view is built on each call because convertView is null, so the text reflects only
        // this position's data.
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.product_index, R.id.product_name, R.id.product_shop, R.id.product_type,
                R.id.product_price, R.id.product_unit, R.id.product_sell}) {
            text.append(((TextView) row.findViewById(id)).getText());
        }
        return text.toString();
    }

    /** A finger pulling the list down (dy > 0) or up, then letting go. */
    private static void drag(View view, int dy) {
        long t = SystemClock.uptimeMillis();
        // The gesture starts at the view's vertical middle, covers half the distance at 50 ms and
        // all of it at 100 ms, and lifts at 150 ms on the end point; with dy 600 on a 1000-pixel
        // view, y goes 500, 800, 1100.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, y + dy / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, y + dy, 0));
    }
}
