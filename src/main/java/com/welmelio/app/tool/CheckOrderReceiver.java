/*
 * On every broadcast it receives, asks the web service through a network task how many new orders
 * there are and rebroadcasts that count.
 */
package com.welmelio.app.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welmelio.app.AppConstants;
import com.welmelio.app.AsyncNetworkTask;
import com.welmelio.app.api.WebService;
import com.welmelio.app.api.WebServiceFactory;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *收到广播时检查是否有新的订单
 */
public class CheckOrderReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		CheckUpdateTask checkUpdateTask = new CheckUpdateTask(context);
		checkUpdateTask.showNetworkSetting(false);
		checkUpdateTask.execute();
	}
	class CheckUpdateTask extends AsyncNetworkTask<String> {
		private Context context;

		public CheckUpdateTask(Context context) {
			super(context);
			// Kept so that handleResult can send the follow-up broadcast after the network call.
			this.context = context;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.checkNewOrder();
		}

		@Override
		protected void handleResult(String result) {
			// Null or empty replies are ignored. A reply such as {"newOrder":3} becomes an
			// ACTION_NEW_ORDER broadcast carrying 3 under KEY_NEW_ORDER. A missing or non-integer
			// newOrder is only logged.
			if (result == null || result.equals("")) {

			} else {
				try {
					JSONObject obj = new JSONObject(result);
					int orderNum = obj.getInt("newOrder");
					//广播新订单数
					Intent intent =new Intent();
					intent.setAction(AppConstants.ACTION_NEW_ORDER);
					intent.putExtra(AppConstants.KEY_NEW_ORDER, orderNum);
					context.sendBroadcast(intent);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("TAG","数据异常");
				}
			}
		}

	}


}
