/*
 * Drives the product detail screen. It loads a product's fields, categories and images, and lets
 * the user edit text, pick the sale state and categories, and remove or add images. It then saves
 * with a progress dialog or deletes, and in both cases finishes with KEY_is_refresh in its result.
 * Refusals (oversized file, test account, missing rights, bad price) must end in a toast or
 * dialog, and several tests also check the backend record is unchanged. open() builds the screen
 * for one product id and waits until the category field is filled, which the tests take as the end
 * of loading. form() joins every field with a bar so one assertion covers the whole form, and
 * jpeg() writes noisy pictures whose side length sets how large the upload is.
 */
package com.welmelio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.welmelio.app.R;
import com.welmelio.app.Screens;
import com.welmelio.app.backend.Backend;
import com.welmelio.app.bean.IdName;
import com.welmelio.app.util.MenuUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailActivityTest {

    @Before
    public void signIn() {
        // External storage is reported as mounted for every test, so the image steps run against a
        // mounted state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screens.signIn(RuntimeEnvironment.getApplication(), "owner", "123456", null);
    }

    @Test
    public void editsAndSavesProduct() throws Exception {
        Activity products = Robolectric.buildActivity(ProductActivity.class).setup().get();
        ListView list = products.findViewById(R.id.product_lv);
        // More than 2 rows means position 1 holds product 1 and can be clicked.
        Screens.idleUntil(() -> list.getCount() > 2);
        list.performItemClick(null, 1, 0);
        // Screens.next gives the activity the click started, here the detail screen for product 1.
        Activity detail = Screens.next(products);
        LinearLayout images = detail.findViewById(R.id.images_layout);
        // The two images and the category text both arrive after the screen starts, so the form is
        // read only once both are there.
        Screens.idleUntil(() -> images.getChildCount() == 2 && text(detail, R.id.product_type_tv).length() > 0);
        assertEquals("1|宫保鸡丁|28|份|50|微辣香脆|王记小厨(中山路店)|热菜|已上架", form(detail));
        // Each image view's tag holds its server path, which is the value that ends up in menuLogo
        // after saving.
        assertEquals("/upload/menu/1-1.jpg", images.getChildAt(0).getTag());

        ((EditText) detail.findViewById(R.id.product_name_et)).setText("宫保鸡丁(大)");
        detail.findViewById(R.id.product_sell_tv).performClick();
        // Position 1 of the sale list takes the product off sale, which the backend later shows as
        // isOnself 0.
        pick(1);
        // A pick list closed without a choice keeps the pick.
        detail.findViewById(R.id.product_sell_tv).performClick();
        // Cancelling the dialog without clicking an item must leave the sale text at the choice
        // just made.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals("未上架", text(detail, R.id.product_sell_tv));
        // The product's category shows ticked; ticking another adds it.
        Screens.idleUntil(() -> detail.findViewById(R.id.product_type_tv).isEnabled());
        detail.findViewById(R.id.product_type_tv).performClick();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.pop_list);
        // Item 1 is the product's existing category, shown selected; clicking item 2's view adds a
        // second one, giving [1,2] after saving.
        assertTrue(((IdName) types.getAdapter().getItem(1)).isSelected());
        types.getAdapter().getView(2, null, types).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // Clicking an image asks to delete it, and after confirming, 1 of the 2 images is left.
        images.getChildAt(0).performClick();
        assertEquals("确定删除？", Screens.dialogMessage());
        Screens.confirmDialog();
        assertEquals(1, images.getChildCount());
        detail.findViewById(R.id.select_image_btn).performClick();
        // Item two of the picture menu opens the gallery screen, which is asked for 1 picture.
        MenuUtils.dialog.findViewById(R.id.menu_item_two).performClick();
        Intent gallery = shadowOf(detail).getNextStartedActivity();
        assertEquals(1, gallery.getIntExtra("KEY_upload_imgcount", 0));
        // The gallery result returns the 40 by 40 JPEG's path under images, which adds a second
        // image view.
        shadowOf(detail).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("images", jpeg(40)));
        assertEquals(2, images.getChildCount());

        detail.findViewById(R.id.submit_info_btn).performClick();
        Screens.idleUntil(() -> "保存成功".equals(Screens.dialogMessage()));
        // The progress dialog may already be gone when the save ends, so every dialog shown is
        // searched for one that reached 100%.
        boolean progress = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            progress |= d instanceof ProgressDialog && "正在保存100%".equals(shadowOf((ProgressDialog) d).getMessage());
        }
        assertTrue(progress);
        Screens.confirmDialog();
        // Confirming the saved dialog finishes the screen with KEY_is_refresh true, the flag the
        // list screen reloads on.
        assertTrue(detail.isFinishing());
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("KEY_is_refresh", false));
        JsonObject menu = Backend.menu(1);
        assertEquals("宫保鸡丁(大)", menu.get("menuName").getAsString());
        assertEquals(0, menu.get("isOnself").getAsInt());
        assertEquals("[1,2]", menu.get("categoryIds").toString());
        // menuLogo joins the kept image and the uploaded one with a comma, the kept one first.
        assertEquals("/upload/menu/1-2.png,/upload/menu/1-u1.jpg", menu.get("menuLogo").getAsString());
    }

    @Test
    public void serverRefusalsShowTheirMessages() throws Exception {
        // Product 3 gets an 800 by 800 noisy picture, large enough that the server refuses the
        // upload with a toast.
        Activity detail = open(3);
        detail.findViewById(R.id.select_image_btn).performClick();
        MenuUtils.dialog.findViewById(R.id.menu_item_two).performClick();
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("images", jpeg(800)));
        detail.findViewById(R.id.submit_info_btn).performClick();
        Screens.idleUntil(() -> "文件大小超过500KB".equals(ShadowToast.getTextOfLatestToast()));
        // The refused picture is still there for the next try.
        ShadowToast.reset();
        detail.findViewById(R.id.submit_info_btn).performClick();
        Screens.idleUntil(() -> "文件大小超过500KB".equals(ShadowToast.getTextOfLatestToast()));

        // The test account may read but not change data: both save and delete are refused, and
        // menu 16 still exists afterwards.
        Screens.signIn(RuntimeEnvironment.getApplication(), "test", "test123", null);
        detail = open(16);
        detail.findViewById(R.id.submit_info_btn).performClick();
        Screens.idleUntil(() -> "测试帐号不允许修改数据".equals(ShadowToast.getTextOfLatestToast()));
        detail.findViewById(R.id.delete_info_btn).performClick();
        Screens.confirmDialog();
        Screens.idleUntil(() -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(Backend.menu(16));
    }

    @Test
    public void badPriceStopsTheSave() throws Exception {
        Activity detail = open(1);
        ((EditText) detail.findViewById(R.id.product_price_et)).setText("2八");
        // A price containing a non-digit character stops the save with a toast.
        detail.findViewById(R.id.submit_info_btn).performClick();
        Screens.idleUntil(() -> "价格输入错误".equals(ShadowToast.getTextOfLatestToast()));
        // Sleeping and idling give any late save work time to run, so a null dialog and the
        // unchanged price 28 show that nothing was saved.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Screens.dialogMessage());
        assertEquals(28, Backend.menu(1).get("price").getAsInt());
    }

    @Test
    public void deleteAsksRemovesAndAsksForRefresh() {
        Activity detail = open(1);
        detail.findViewById(R.id.delete_info_btn).performClick();
        assertEquals("确定要删除此商品吗？", Screens.dialogMessage());
        Screens.confirmDialog();
        Screens.idleUntil(() -> "删除成功".equals(Screens.dialogMessage()));
        Screens.confirmDialog();
        assertNull(Backend.menu(1));
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("KEY_is_refresh", false));
    }

    @Test
    public void withoutRightsSaveIsRefusedAndDeleteHides() {
        // Two auth entries are removed from the first user's data before the screen opens, so it
        // loads without them: delete hides and save shows the no-edit-rights dialog.
        JsonArray auths = Backend.data().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("auths");
        auths.remove(new JsonPrimitive("3-3"));
        auths.remove(new JsonPrimitive("3-3-3"));
        Activity detail = open(1);
        Screens.idleUntil(() -> detail.findViewById(R.id.delete_info_btn).getVisibility() == View.GONE);
        detail.findViewById(R.id.submit_info_btn).performClick();
        Screens.idleUntil(() -> "您暂时没有商品编辑权限".equals(Screens.dialogMessage()));
    }

    private static Activity open(int id) {
        Activity detail = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent().putExtra("KEY_product_id", id)).setup().get();
        // The category text is filled only once loading ends, so its length serves as the ready
        // signal.
        Screens.idleUntil(() -> text(detail, R.id.product_type_tv).length() > 0);
        return detail;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String form(Activity a) {
        return String.join("|", text(a, R.id.product_id_et), text(a, R.id.product_name_et), text(a, R.id.product_price_et),
                text(a, R.id.product_unit_et), text(a, R.id.product_amount_et), text(a, R.id.product_feature_et),
                text(a, R.id.product_shop_tv), text(a, R.id.product_type_tv), text(a, R.id.product_sell_tv));
    }

    /** Picks the item at position in the pick list showing now. */
    static void pick(int position) {
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.pop_list)).performItemClick(null, position, position);
    }

    /** A picture of size x size noisy pixels, written as a JPEG file. */
    static ArrayList<String> jpeg(int size) throws Exception {
        // Random is seeded with the size, so the same size always gives the same pixels and file.
        int[] pixels = new int[size * size];
        Random random = new Random(size);
        for (int i = 0; i < pixels.length; i++) {
            // OR-ing in 0xff000000 makes every pixel fully opaque while the other bits stay
            // random, and random noise compresses poorly, so the file stays large.
            pixels[i] = 0xff000000 | random.nextInt();
        }
        // A temp file is used, and its path is what the gallery result carries back to the screen.
        File file = File.createTempFile("picture", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getPath());
        return paths;
    }
}
