/*
 * Shows an order's payment QR page in a WebView with JavaScript and DOM storage enabled, exposing
 * this activity to the page as orderBrigde so the page reports the payment outcome through
 * payCallback. The order comes from the launching intent and its id is appended to the page
 * address. Back, from the button or the key, steps back in web history when possible and otherwise
 * opens OrderDetailActivity with the same order.
 */
package com.welmelio.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.welmelio.app.AppConstants;
import com.welmelio.app.R;
import com.welmelio.app.bean.AppDialogWrap;
import com.welmelio.app.bean.Order;
import com.welmelio.app.tool.AppDialog;
import com.welmelio.app.tool.AppWebChromeClient;
import com.welmelio.app.tool.AppWebViewClient;

public class OrderPayQRAct extends Activity implements View.OnClickListener {

	private WebView webView;
	private Order order;



	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_pay_qr);
		webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();      
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);    
		webView.setVerticalScrollBarEnabled(false); 
		webView.setHorizontalScrollBarEnabled(false); 
		webView.requestFocus();
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebViewClient(new AppWebViewClient(this));
		webView.setWebChromeClient(new AppWebChromeClient());	
		// Consuming ACTION_MOVE keeps drags from reaching the WebView, so the page cannot be
		// scrolled, while taps still pass through.
		webView.setOnTouchListener(new View.OnTouchListener() { 
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() ==MotionEvent.ACTION_MOVE) { 
					return true; 
				}
				return false;
			}
		});
		// The page calls payCallback through this name; only methods marked @JavascriptInterface
		// are reachable from script.
		webView.addJavascriptInterface(this, "orderBrigde");
		order = (Order) super.getIntent().getSerializableExtra(AppConstants.KEY_ORDER);
		webView.loadUrl("http://app.vendor.example/app/order/pay/qr.jhtml?id=" + order.getId());
		super.findViewById(R.id.back).setOnClickListener(this);
	}

	/**
	 * "1" and "3" show plain alerts, "2" shows a success alert whose confirm opens the order
	 * detail, and any other value is ignored.
	 */
	@JavascriptInterface
	public void payCallback(String result) {
		if ("1".equals(result)) {
			AppDialog.alert(this, "此订单无需支付或者已支付！");
		} else if ("2".equals(result)) {
			AppDialogWrap wrap = new AppDialogWrap() {
				@Override
				public void confirm() {
					OrderPayQRAct.this.back();
				}
				@Override
				public void cancel() {
				}
			};
			wrap.setMessage("支付成功！");
			AppDialog.alert(this, wrap);
		} else if ("3".equals(result)) {
			AppDialog.alert(this, "已通过其它方式生成订单，无法扫码支付！");
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With web history, the page goes back through a javascript: URL instead of leaving;
			// otherwise back opens the detail screen.
			if (webView.canGoBack()) {
				webView.loadUrl("javascript:history.back();");
			} else {
				back();
			}
		}
		return false ;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			back();
			break;
		}
	}


	/**
	 * Opens OrderDetailActivity carrying the same order under KEY_ORDER.
	 */
	private void back() {
		Intent intent = new Intent(this, OrderDetailActivity.class);
		intent.putExtra(AppConstants.KEY_ORDER, order);
		startActivity(intent);
	}
}
