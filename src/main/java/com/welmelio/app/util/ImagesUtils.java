package com.welmelio.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

/**
 * Decodes local image files.
 */
public class ImagesUtils {

    /**
     * The image file at its full size; null when the file is missing or no image.
     */
    public static Bitmap getBitmapFromUrl(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The image file as a width x height thumbnail: decoded at a reduced sample size first, then
     * scaled and cropped to the centre. Null when the file is missing or no image.
     */
    public static Bitmap getBitmapFromUrl(String path, int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // Reads only the size; no pixels are decoded.
        BitmapFactory.decodeFile(path, opts);
        // width and height must be above 0. Example: a 4000x3000 file for 200x200 gives min(20,
        // 15) = 15, which the decoder rounds down to a power of two, 8.
        int sampleSize = Math.min(opts.outWidth / width, opts.outHeight / height);
        // A file smaller than the target gives 0, and a file that cannot be read gives less. Both
        // decode at full size.
        opts.inSampleSize = sampleSize < 1 ? 1 : sampleSize;
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        // The sampled bitmap is recycled as the centre crop is made.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
}
