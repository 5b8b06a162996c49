package com.welmelio.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {
    private static final String TAG = "TAG";
    /**
     * 15 seconds, applied to connecting and to each read separately.
     */
    private static final int TIMEOUT = 15000;

    /**
     * The session cookie as "JSESSIONID=value", taken from the last answer that set one (the
     * login answer); null before login. Every request sends it back.
     */
    public static String JSESSIONID = null;

    /**
     * A GET of the path. Returns the body as UTF-8 text, or null when the request fails or the
     * answer is not 200.
     */
    public static String request(String path) {
        return request(path, null);
    }

    /**
     * As request(path), but a POST of the form (name=value pairs joined by '&', values already
     * URL-encoded) when form is not null, so what it holds stays out of the URL.
     */
    public static String request(String path, String form) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(path).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Only the session pair is sent; other cookies the server sets are not kept.
            if (JSESSIONID != null) {
                conn.setRequestProperty("Cookie", JSESSIONID);
            }
            if (form != null) {
                // setDoOutput makes the request a POST.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                // Writing the body starts the request, so every header must be set before this.
                os.write(form.getBytes("UTF-8"));
                os.close();
            }
            // Any answer other than 200, even another 2xx, gives null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "response code " + conn.getResponseCode() + " for " + path);
                return null;
            }
            // Only a successful answer can replace the session, so a failed request leaves it as
            // it was.
            keepSessionCookie(conn);
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            is.close();
            // The body is decoded as UTF-8, whatever charset the answer names.
            return bos.toString("UTF-8");
        } catch (IOException e) {
            Log.d(TAG, "request error:" + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Takes "JSESSIONID=value" (the part before ';') from a Set-Cookie header of the answer.
     */
    private static void keepSessionCookie(HttpURLConnection conn) {
        // Index 0 holds the status line, whose key is null, so the scan starts at 1 and stops at
        // the first null key.
        for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {
            if ("Set-Cookie".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
                String cookie = conn.getHeaderField(i).split(";")[0].trim();
                if (cookie.startsWith("JSESSIONID=")) {
                    // When one answer sets JSESSIONID more than once, the last one wins.
                    JSESSIONID = cookie;
                }
            }
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives false, and so does one still connecting.
        return info != null && info.isConnected();
    }

    /**
     * Downloads and decodes an image; null when the request fails or the bytes are no image.
     */
    public static Bitmap getBitmap(String path) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(path).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // No session cookie is sent here.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = conn.getInputStream();
            // Null when the bytes are no image.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        } catch (IOException e) {
            Log.d(TAG, "image error:" + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
