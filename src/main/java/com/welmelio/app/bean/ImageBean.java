package com.welmelio.app.bean;

import android.graphics.Bitmap;

/**
 * One picture of the gallery: its file path, its thumbnail once loaded, and whether it is picked.
 */
public class ImageBean {
    String path;
    /**
     * Null until the thumbnail is loaded; the path alone names the picture.
     */
    Bitmap bitmap;
    boolean checked;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Named getChecked, not isChecked, so callers use this name.
     */
    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
