/*
 * Tests the add-product form against the test backend after a fresh sign-in: a full save with a
 * camera photo, a camera result reaching a recreated form, the validation toasts that stop a save,
 * and the photo strip's storage check, three-photo limit and removal. Pickers are driven through
 * dialogs and ProductDetailActivityTest's pick, jpeg supplies picture paths, and camera and
 * gallery are played by handing results to the form with receiveResult.
 */
package com.welmelio.app.ui;

import static com.welmelio.app.ui.ProductDetailActivityTest.jpeg;
import static com.welmelio.app.ui.ProductDetailActivityTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welmelio.app.AppConstants;
import com.welmelio.app.R;
import com.welmelio.app.Screens;
import com.welmelio.app.backend.Backend;
import com.welmelio.app.util.MenuUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddProductActivityTest {

    @Before
    public void signIn() {
        // Mounted storage is needed for taking or picking photos;
        // photosNeedStorageAreThreeAtMostAndRemovable removes it first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screens.signIn(RuntimeEnvironment.getApplication(), "owner", "123456", null);
    }

    /** Robolectric's media provider answers no scan call: the scanner leaves the camera's file uri as it is. */
    @Implements(MediaStore.class)
    public static class ShadowScanlessMediaStore extends ShadowMediaStore {
        @Implementation
        protected static Uri scanFile(ContentResolver resolver, File file) {
            return Uri.fromFile(file);
        }
    }

    @Test
    @Config(shadows = ShadowScanlessMediaStore.class)
    public void addsProductWithCameraPhoto() throws Exception {
        Activity products = Robolectric.buildActivity(ProductActivity.class).setup().get();
        // signIn set AppConstants.shopList to null, so this waits for the product screen to load
        // the shops again before the form opens.
        Screens.idleUntil(() -> AppConstants.shopList != null);
        products.findViewById(R.id.add).performClick();
        Activity add = Screens.next(products);
        // The form enables its type field only later, so the test waits for that before filling
        // and picking.
        Screens.idleUntil(() -> add.findViewById(R.id.product_type_tv).isEnabled());
        // Fields in form order: number 13, name, price 9.5, unit, stock 20, feature; the saved
        // record below carries the same values.
        fill(add, "13|蛋炒饭|9.5|份|20|香");
        add.findViewById(R.id.product_shop_tv).performClick();
        pick(1);
        add.findViewById(R.id.product_type_tv).performClick();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.pop_list);
        // Clicks the row at position 3 of the type list; the saved record's categoryIds is [3].
        types.getAdapter().getView(3, null, types).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        add.findViewById(R.id.product_sell_tv).performClick();
        // The on-shelf choice at position 0 shows as listed and is saved as isOnself 1.
        pick(0);
        assertEquals("王记小厨(人民路店)|主食|已上架", text(add, R.id.product_shop_tv) + "|"
                + text(add, R.id.product_type_tv) + "|" + text(add, R.id.product_sell_tv));

        add.findViewById(R.id.select_image_btn).performClick();
        MenuUtils.dialog.findViewById(R.id.menu_item_one).performClick();
        Intent camera = shadowOf(add).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Playing the camera, the test writes a JPEG to the output path the form named.
        Files.copy(new File(jpeg(40).get(0)).toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The result carries no data, as a capture with EXTRA_OUTPUT does, so the one thumbnail
        // that appears comes from the file the form named.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(1, ((LinearLayout) add.findViewById(R.id.images_layout)).getChildCount());

        add.findViewById(R.id.submit_info_btn).performClick();
        Screens.idleUntil(() -> "保存成功".equals(Screens.dialogMessage()));
        Screens.confirmDialog();
        assertTrue(shadowOf(add).getResultIntent().getBooleanExtra("KEY_is_refresh", false));
        JsonObject menu = Backend.menu(18);
        // The stored record combines the typed fields, the three picks and the uploaded photo's
        // path in menuLogo.
        assertEquals("{\"id\":18,\"isOnself\":1,\"feature\":\"香\",\"shopId\":2,\"indexNumber\":13,\"menuName\":\"蛋炒饭\","
                + "\"price\":9.5,\"unit\":\"份\",\"todayAmount\":20,\"categoryIds\":[3],\"menuLogo\":\"/upload/menu/18-u1.jpg\"}",
                menu.toString());
    }

    @Test
    @Config(shadows = ShadowScanlessMediaStore.class)
    public void cameraPhotoArrivesAfterTheFormIsRecreated() throws Exception {
        ActivityController<AddProductActivity> form = Robolectric.buildActivity(AddProductActivity.class).setup();
        form.get().findViewById(R.id.select_image_btn).performClick();
        MenuUtils.dialog.findViewById(R.id.menu_item_one).performClick();
        Intent camera = shadowOf(form.get()).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(new File(jpeg(40).get(0)).toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // recreate destroys the form and builds a new instance from its saved state, so the new
        // instance must still know the camera's output uri for the result below to add a
        // thumbnail.
        Activity add = form.recreate().get();
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(1, ((LinearLayout) add.findViewById(R.id.images_layout)).getChildCount());
    }

    @Test
    public void validationMessagesStopTheSave() {
        Activity add = Robolectric.buildActivity(AddProductActivity.class).setup().get();
        Screens.idleUntil(() -> add.findViewById(R.id.product_shop_tv).isEnabled());
        // Each case fills all six fields and breaks one rule, or in the last case none, leaving
        // the shop unpicked; over-long values are one past the limit, 5 characters for unit and
        // feature and 33 for the name.
        String[][] cases = {
            {"|饺子|9|份|1|", "编号输入错误"},
            {"1|饺子|九|份|1|", "价格输入错误"},
            {"1|饺子|9|份|-1|", "库存输入错误"},
            {"1|饺子|9||1|", "请输入商品单位"},
            {"1||9|份|1|", "请输入商品名称"},
            {"1|饺子|9|一二三四五|1|", "商品单位不能大于4个字"},
            {"1|" + "饺".repeat(33) + "|9|份|1|", "商品名称不能大于32个字"},
            {"1|饺子|9|份|1|一二三四五", "商品特性不能大于4个字"},
            {"1|饺子|9|份|1|", "请选择店铺"},
        };
        for (String[] c : cases) {
            fill(add, c[0]);
            add.findViewById(R.id.submit_info_btn).performClick();
            // c[0] is the assertion message, so a failure names the input that produced the wrong
            // toast.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        add.findViewById(R.id.product_shop_tv).performClick();
        pick(0);
        add.findViewById(R.id.submit_info_btn).performClick();
        // With a shop picked, the still unset on-shelf choice is the next rule to fail.
        assertEquals("请选择是否上架", ShadowToast.getTextOfLatestToast());
        // Validation stopped each attempt before any progress dialog appeared.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog);
        }
    }

    @Test
    public void photosNeedStorageAreThreeAtMostAndRemovable() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity add = Robolectric.buildActivity(AddProductActivity.class).setup().get();
        View select = add.findViewById(R.id.select_image_btn);
        select.performClick();
        MenuUtils.dialog.findViewById(R.id.menu_item_one).performClick();
        // With storage removed, choosing the camera shows the insert-SD-card toast.
        assertEquals("请插入SD卡", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the bottom menu closes

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        select.performClick();
        MenuUtils.dialog.findViewById(R.id.menu_item_two).performClick();
        Intent gallery = shadowOf(add).getNextStartedActivity();
        // The gallery is told how many photos the form already holds, here none.
        assertEquals(0, gallery.getIntExtra("KEY_upload_imgcount", -1));
        ArrayList<String> three = jpeg(20);
        three.addAll(jpeg(21));
        three.addAll(jpeg(22));
        // Three paths from three jpeg calls, handed back as the gallery's "images" extra.
        shadowOf(add).receiveResult(gallery, Activity.RESULT_OK, new Intent().putStringArrayListExtra("images", three));
        LinearLayout images = add.findViewById(R.id.images_layout);
        assertEquals(3, images.getChildCount());
        // With three photos the add button hides, which is how the form caps the count at three.
        assertEquals(View.GONE, select.getVisibility());
        images.getChildAt(1).performClick();
        // Clicking a thumbnail asks for confirmation; confirming removes it and the add button
        // shows again.
        Screens.confirmDialog();
        assertEquals(2, images.getChildCount());
        assertEquals(View.VISIBLE, select.getVisibility());
    }

    private static void fill(Activity a, String fields) {
        // The -1 limit keeps trailing empty fields: "1|饺子|9|份|1|" splits into six parts with an
        // empty feature, where a plain split would drop it and f[5] would throw
        // ArrayIndexOutOfBoundsException.
        String[] f = fields.split("\\|", -1);
        int[] ids = {R.id.product_id_et, R.id.product_name_et, R.id.product_price_et, R.id.product_unit_et,
                R.id.product_amount_et, R.id.product_feature_et};
        // Every field is set on each call, so nothing from an earlier case stays behind.
        for (int i = 0; i < ids.length; i++) {
            ((EditText) a.findViewById(ids[i])).setText(f[i]);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
