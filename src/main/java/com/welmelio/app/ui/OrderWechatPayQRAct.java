/*
 * Shows a payment QR code for an order and reacts to the payment's outcome. onCreate reads the
 * Order extra and starts WechatPayTask, whose JSON reply is either drawn as a QR bitmap by
 * createImage or answered with a dialog chosen by its ret value. At the same time it registers
 * PaySuccessReciver for the pay-success broadcast and posts MSG_SET_TAGS, so mHandler tags the
 * device in JPush with PAY_CALLBACK plus the order id; mTagsCallback reposts that message after a
 * minute on code 6002. The back button, the back key and every dialog's confirm all call back().
 */
package com.welmelio.app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welmelio.app.AppConstants;
import com.welmelio.app.AsyncNetworkTask;
import com.welmelio.app.R;
import com.welmelio.app.api.WebService;
import com.welmelio.app.api.WebServiceFactory;
import com.welmelio.app.bean.AppDialogWrap;
import com.welmelio.app.bean.Order;
import com.welmelio.app.tool.AppDialog;
import com.welmelio.app.util.NetworkUtils;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderWechatPayQRAct extends Activity implements View.OnClickListener {
	private Order order;
	private ImageView qrImage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_wechat_pay_qr);
		
		// The order extra must be present, since its id is read right away here and again whenever
		// MSG_SET_TAGS is handled.
		order = (Order) getIntent().getSerializableExtra(AppConstants.KEY_ORDER);
		qrImage = (ImageView) findViewById(R.id.qr_image);

		WechatPayTask wechatPayTask = new WechatPayTask(this, order.getId());
		wechatPayTask.showProgressDialog("正在加载...");
		wechatPayTask.execute();
		
		findViewById(R.id.back).setOnClickListener(this);
		registerReceivers();
		// Tagging goes through the handler rather than a direct call, so the first attempt and the
		// delayed retries take the same path.
		mHandler.sendEmptyMessage(MSG_SET_TAGS);
		
	}
	
  private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.ACTION_NOTIFY_PAY_SUCCESS);
        appReceiver = new PaySuccessReciver();
        registerReceiver(appReceiver, filter);
     }
	
	private void createImage(String content) {
        try
        {
        	  //得到窗口管理器
        	  WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        	  // The code is square and 100 px narrower than the screen; for example, a 1080 px
        	  // wide display gives a 980 by 980 bitmap.
        	  int QR_WIDTH = wm.getDefaultDisplay().getWidth() - 100;
        	  int QR_HEIGHT = QR_WIDTH;
        	  
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            // The UTF-8 hint makes the encoder use that character set for the URL text.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(content,
                    BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
            
            // Pixels are stored row by row at index y * QR_WIDTH + x: an opaque black pixel where
            // the matrix has a dark module and opaque white elsewhere.
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
                    Bitmap.Config.ARGB_8888);
            // The stride is QR_WIDTH, which matches the row-by-row layout of the array filled
            // above.
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            qrImage.setImageBitmap(bitmap);
        } catch (WriterException e)
        {
            // If encoding fails, the image view is left unchanged and the user sees no message.
            e.printStackTrace();
        }
    }

	private static final int MSG_SET_TAGS = 0;
	private PaySuccessReciver appReceiver;
    
    private final TagAliasCallback mTagsCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            // Code 0 needs no action, and codes other than 6002 are ignored.
            switch (code) {
            case 0:
                break;
            case 6002:
                if (NetworkUtils.isConnected(getApplicationContext())) {
                    // Retries after 60,000 ms, but only while the network is connected; otherwise
                    // tagging is not attempted again.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_TAGS), 1000 * 60);
                }
                break;
            }
        }
        
    };
    
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_SET_TAGS:
                Set<String> tagSet = new HashSet<String>();
                // The tag joins PAY_CALLBACK with this order's id, so it is tied to a single
                // order.
                tagSet.add(AppConstants.PAY_CALLBACK + order.getId());
                JPushInterface.setTags(OrderWechatPayQRAct.this, tagSet, mTagsCallback);
                
                break;

            default:
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            back();
        }
        // Every key, the back key included, is reported as not handled.
        return false;
    }
	
	class WechatPayTask extends AsyncNetworkTask<String> {
		int orderId;
		public WechatPayTask(Context context, int orderId) {
			super(context);
			this.orderId = orderId;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			// The reply string from the web service is passed unchanged to handleResult.
			return ws.retrieveWechatPayQr(orderId);
		}

		@Override
		protected void handleResult(String result) {
			// A null or empty reply only shows a toast, and no QR code is drawn.
			if (result == null || result.equals("")) {
				Toast.makeText(OrderWechatPayQRAct.this, "数据异常", Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					// ret 0 draws code_url, 1 means already paid, 2 means the merchant has no
					// WeChat Pay set up, and 3 shows the server's error text; any other value does
					// nothing. A missing key throws JSONException and leads to the parse-error
					// toast.
					int ret = jo.getInt("ret");
					if (ret == 0) {
						String url = jo.getString("code_url");
						createImage(url);
					} else if (ret == 1) {
						AppDialogWrap alertDialog = new AppDialogWrap() {

							@Override
							public void confirm() {
								back();
							}

							@Override
							public void cancel() {
							}
						};
						alertDialog.setMessage("此订单已支付");
						AppDialog.alert(OrderWechatPayQRAct.this, alertDialog);
					} else if (ret == 2) {
						AppDialogWrap alertDialog = new AppDialogWrap() {

							@Override
							public void confirm() {
								back();
							}

							@Override
							public void cancel() {
							}
						};
						alertDialog.setMessage("商户没有配置微信支付，无法支付");
						AppDialog.alert(OrderWechatPayQRAct.this, alertDialog);
					} else if (ret == 3) {
						AppDialogWrap alertDialog = new AppDialogWrap() {

							@Override
							public void confirm() {
								back();
							}

							@Override
							public void cancel() {
							}
						};
						alertDialog.setMessage(jo.getString("error"));
						AppDialog.alert(OrderWechatPayQRAct.this, alertDialog);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(OrderWechatPayQRAct.this, "数据解析异常", Toast.LENGTH_LONG).show();
				}
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			back();
			break;
		default:
			break;
		}
	}

	private void back() {
		// Starts a new detail screen carrying the same order and does not finish this activity.
		Intent i = new Intent(this, OrderDetailActivity.class);
		i.putExtra(AppConstants.KEY_ORDER, order);
		startActivity(i);
	}
	
	class PaySuccessReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AppConstants.ACTION_NOTIFY_PAY_SUCCESS)) {
				// The dialog only returns to the detail screen when confirmed; cancelling keeps
				// the QR screen open.
				AppDialogWrap alertDialog = new AppDialogWrap() {

					@Override
					public void confirm() {
						back();
					}

					@Override
					public void cancel() {
					}
				};
				alertDialog.setMessage("支付成功！");
				AppDialog.alert(OrderWechatPayQRAct.this, alertDialog);
			}
		}
	}
}
