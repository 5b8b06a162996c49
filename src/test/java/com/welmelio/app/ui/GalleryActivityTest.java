/*
 * Tests GalleryActivity over four pictures placed in Robolectric's media store: picks from the
 * product form come back as paths, a second click on a cell clears its pick, and with one photo
 * already on the form a third pick is refused.
 */
package com.welmelio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.welmelio.app.R;
import com.welmelio.app.Screens;
import com.welmelio.app.bean.ImageBean;
import com.welmelio.app.util.MenuUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /** Four pictures in the media store, added as a camera app adds them. */
    @Before
    public void takePictures() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Drops a bottom menu left in the static by an earlier test, so MenuUtils.dialog below is
        // the one this test opens.
        MenuUtils.dialog = null;
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (int i = 0; i < 4; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + i + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // A 200 by 150 picture, so the square check below can only pass for a cut thumbnail.
            Bitmap picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
            // Each picture gets its own color, 0x101010 apart: for i = 3 the color is 0xff5070b0.
            picture.eraseColor(0xff204080 + i * 0x101010);
            try (OutputStream out = resolver.openOutputStream(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
    }

    @Test
    public void picksPicturesForTheForm() {
        Activity add = Robolectric.buildActivity(AddProductActivity.class).setup().get();
        add.findViewById(R.id.select_image_btn).performClick();
        MenuUtils.dialog.findViewById(R.id.menu_item_two).performClick();
        GalleryActivity gallery = (GalleryActivity) Screens.next(add);
        GridView grid = gallery.findViewById(R.id.mGridView);
        // Each cell shows the loading picture until its thumbnail, cut square, is decoded.
        Screens.idleUntil(() -> grid.getChildCount() == 4 && IntStream.range(0, 4).allMatch(i -> {
            Bitmap thumbnail = bitmap(grid.getChildAt(i), R.id.iv);
            // Compared by identity with defaultBitmap, the loading picture the gallery exposes.
            return thumbnail != null && thumbnail != gallery.defaultBitmap && thumbnail.getWidth() == thumbnail.getHeight();
        }));
        click(grid, 0);
        click(grid, 2);
        gallery.findViewById(R.id.finish).performClick();
        // Finishing returns RESULT_OK and the chosen paths in the "images" extra, the name
        // AddProductActivityTest also uses.
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals(Arrays.asList(path(grid, 0), path(grid, 2)), shadowOf(gallery).getResultIntent().getStringArrayListExtra("images"));
    }

    @Test
    public void picksToggleAndAFourthIsRefused() throws Exception {
        ActivityController<GalleryActivity> screen = Robolectric.buildActivity(GalleryActivity.class,
                new Intent().putExtra("KEY_upload_imgcount", 1)).create();
        GalleryActivity gallery = screen.get();
        GridView grid = gallery.findViewById(R.id.mGridView);
        // Until the main thread takes the pictures found, the adapter counts what the grid counts.
        for (int i = 0; i < 500 && !gallery.handler.hasMessages(1); i++) {
            // The wait gives up after 500 sleeps of 10 ms; message 1 stays queued because the
            // paused main looper is not idled here.
            Thread.sleep(10);
        }
        // GridView's count is what it saw at its last data change, so equality shows the adapter
        // has not changed underneath it.
        assertEquals(grid.getCount(), grid.getAdapter().getCount());
        screen.start().resume().visible();
        Screens.idleUntil(() -> grid.getChildCount() == 4);
        click(grid, 3);
        // A check mark drawable on the cell marks it picked; the second click removes it.
        assertNotNull(bitmap(grid.getChildAt(3), R.id.check));
        click(grid, 3);
        assertNull(bitmap(grid.getChildAt(3), R.id.check));
        click(grid, 0);
        click(grid, 1);
        click(grid, 2);
        // With one photo counted already, picks at 0 and 1 make three, and the pick at 2 is
        // refused with this toast.
        assertEquals("已选择了3张图片", ShadowToast.getTextOfLatestToast());
        assertNull(bitmap(grid.getChildAt(2), R.id.check));
        // A view freshly made by the adapter has no mark either, so the refusal is kept in the
        // data, not only in the visible cell.
        assertNull(bitmap(grid.getAdapter().getView(2, null, grid), R.id.check));
        gallery.findViewById(R.id.finish).performClick();
        assertEquals(new ArrayList<>(Arrays.asList(path(grid, 0), path(grid, 1))),
                shadowOf(gallery).getResultIntent().getStringArrayListExtra("images"));
    }

    private static Bitmap bitmap(View cell, int id) {
        Drawable drawable = ((ImageView) cell.findViewById(id)).getDrawable();
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    private static void click(GridView grid, int position) {
        // The child index doubles as position and id, which holds only while the first visible
        // cell is position 0.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private static String path(GridView grid, int position) {
        return ((ImageBean) grid.getAdapter().getItem(position)).getPath();
    }
}
