/*
 * One progress dialog, made on the first page start, serves every load. onPageStarted shows it
 * when it is hidden and onPageFinished dismisses it, so loads that overlap share one dialog, which
 * closes at the first finish.
 */
package com.welmelio.app.tool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every link the page follows inside the WebView, and shows a progress dialog on the
 * activity while a page loads.
 */
public class AppWebViewClient extends WebViewClient {
    private Activity activity;
    private ProgressDialog progressDialog;

    public AppWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The view loads the URL itself and returns true, so the system's own handling of the link
        // is skipped.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("正在加载...");
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
