package com.welmelio.app.tool;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the page's script alerts as the app's own alert dialog.
 */
public class AppWebChromeClient extends WebChromeClient {

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        AppDialog.alert(view.getContext(), message);
        // Confirming at once lets the page's script go on. Returning true keeps the WebView from
        // showing its own alert.
        result.confirm();
        return true;
    }
}
