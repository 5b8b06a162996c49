/*
 * Checks whether external storage is mounted and returns its directory, or the system root
 * directory when it is not.
 */
package com.welmelio.app.util;

import android.os.Environment;

import java.io.File;

public final class SdCardUtils {

    private SdCardUtils() {
        // 禁止实例化
    }

    /**
     * 判断SD卡是否存在
     */
    public static boolean exists() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static File getRootPath() {
        return exists() ? Environment.getExternalStorageDirectory() : Environment.getRootDirectory();
    }
}
