/*
 * Main screen shown after login. onCreate binds the views, wires the click handlers, loads the
 * summary through GetMainMsgTask, sends a status update whose answer is ignored, and starts one of
 * two update checkers. The summary's loginType decides which of two ScrollView panels is made
 * visible and filled. The back key and the logout button both go through a confirm dialog: logout
 * returns to the login screen, while exit moves to the home screen and ends the process.
 */
package com.welmelio.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelio.app.AppConstants;
import com.welmelio.app.AsyncNetworkTask;
import com.welmelio.app.R;
import com.welmelio.app.api.WebService;
import com.welmelio.app.api.WebServiceFactory;
import com.welmelio.app.bean.AppDialogWrap;
import com.welmelio.app.tool.AppDialog;
import com.welmelio.app.tool.AppUtil;
import com.welmelio.app.tool.UpdateApp;
import com.welmelio.app.tool.UpdateManager;
import com.welmelio.app.util.SpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MainPageActivity extends Activity {
	/**
	 * Filled by GetMainMsgTask; the employee panel uses employeeCreatedAt, employee_undo_order and
	 * manage_shop_names, the other panel uses serTime, surMsg, undoOrder and guestCount, and both
	 * use userName.
	 */
	TextView serTime, serType, surMsg, guestCount, userName, undoOrder, employeeCreatedAt, manage_shop_names, employee_undo_order;
	View logout, setting;
    /**
     * Two alternative panels; only the one matching loginType is made visible.
     */
    ScrollView commonUserIndexInfo,employeeIndexInfo;
    LinearLayout forwardToNewOrder;
	
	@Override
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for back consumes the key, so the activity is not finished by the default
		// handling; the exit dialog decides instead.
		boolean res = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 退出方法
			confirmExit();
            res = true;
			break;
		default:
			res = super.onKeyDown(keyCode, event);
			break;
		}
		return res;
	}
	
	private void confirmLogout() {
		AppDialogWrap dialog = new AppDialogWrap() {
			@Override
			public void confirm() {
				// Turns off the stored auto-login flag before opening the login screen, then
				// finishes this activity so back cannot return to it.
				SpUtils.setBoolean(MainPageActivity.this, AppConstants.KEY_AUTO_LOGIN, false);
                startActivity(new Intent(MainPageActivity.this, LoginActivity.class));
                MainPageActivity.this.finish();
			}

			@Override
			public void cancel() {
			}
		};
		dialog.setTitle("确认注销");
		dialog.setMessage("确认要注销吗？");
		AppDialog.confirm(MainPageActivity.this, dialog);
	}
	private void confirmExit() {
		AppDialogWrap dialog = new AppDialogWrap() {

			@Override
			public void confirm() {
                // Starting the home intent first moves the user to the launcher, and then the
                // whole process is killed, not just this activity.
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home);
                android.os.Process.killProcess(android.os.Process.myPid());
			}

			@Override
			public void cancel() {
			}
		};
		dialog.setTitle("确认退出");
		dialog.setMessage("退出后,您将收不到新订单.确定要退出吗？");
		AppDialog.confirm(MainPageActivity.this, dialog);
	}
	@Override
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.main_page);
    	
    	serType = (TextView)findViewById(R.id.ser_type);
		serTime = (TextView)findViewById(R.id.ser_time);
		undoOrder = (TextView)findViewById(R.id.undo_order);
		surMsg = (TextView)findViewById(R.id.surplus_msg);
		guestCount = (TextView)findViewById(R.id.guest_count);
		userName = (TextView)findViewById(R.id.userName);
		
		logout = findViewById(R.id.logout);
		logout.setOnClickListener(new OnLogoutClick());
		setting = findViewById(R.id.indexSetting);
        commonUserIndexInfo = (ScrollView) findViewById(R.id.commonUserIndexInfo);
        employeeIndexInfo = (ScrollView) findViewById(R.id.employeeIndexInfo);
        forwardToNewOrder =(LinearLayout)findViewById(R.id.forwardToNewOrder);
        employeeCreatedAt = (TextView)findViewById(R.id.employeeCreatedAt);
        employee_undo_order = (TextView)findViewById(R.id.employee_undo_order);
        manage_shop_names = (TextView)findViewById(R.id.manage_shop_names);
        setting.setOnClickListener(new OnSettingClick());
        forwardToNewOrder.setOnClickListener(new OnNewOrderClick());
        findViewById(R.id.refresh).setOnClickListener(new OnRefreshClick());
		// Reloads the summary each time the activity is created; the refresh button calls the same
		// method again later.
		initIndexData();
        new UpdateUserStatus(this).execute();
        // A numeric app_id string selects UpdateApp, and any other value selects UpdateManager.
        String id = super.getString(R.string.app_id);
		if(AppUtil.isNumeric(id)) {
			new UpdateApp(this).execute();
		} else {
			new UpdateManager(this).execute();
		}
    }
	
	class OnLogoutClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			confirmLogout();
		}
		
	}
	class OnRefreshClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Starts a new summary request with its own progress dialog; it does not reset
			// visibility or text of either panel first.
			initIndexData();
		}
		
	}
	class OnNewOrderClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MainPageActivity.this, MainActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on the stack instead of
			// stacking a new one, and the notify extra is set to true.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(AppConstants.KEY_IS_NOTIFY, true);
			startActivity(intent);
		}
	}
	class OnSettingClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MainPageActivity.this, SettingActivity.class);
			MainPageActivity.this.startActivity(intent);
			
		}
	}
	private void initIndexData() {
		GetMainMsgTask task = new GetMainMsgTask(MainPageActivity.this);
		// The progress dialog is requested before execute, so it is showing while the request
		// runs.
		task.showProgressDialog("正在加载...");
		task.execute();
	}
	class GetMainMsgTask extends AsyncNetworkTask<String> {
		public GetMainMsgTask(Context context) {
			super(context);
		}

		@Override
		protected String doNetworkTask() {
			// The raw response string returned here is what handleResult receives.
			WebService ws = WebServiceFactory.getWebService();
			return ws.getMainMsg();
		}

		@Override
		protected void handleResult(String result) {
			// A null or empty response is shown as a data error and no panel is touched.
			if(result != null && !result.equals("")){
				try {
					JSONObject json = new JSONObject(result);
                    String loginType = json.getString("loginType");//登陆类型, 2 为员工
                    // getString yields text, so the constant is compared in its String.valueOf
                    // form; any other value, including an unknown one, falls to the ordinary-user
                    // branch.
                    if (String.valueOf(AppConstants.USER_TYPE_EMPLOYEE_ACCOUNT).equals(loginType)){//判断类型
                        // The panel becomes visible before its fields are read, so if a later
                        // getString throws on a missing key, the panel stays shown with the fields
                        // set up to that point.
                        employeeIndexInfo.setVisibility(View.VISIBLE);
                        employeeCreatedAt.setText(json.getString("emplyeeCreatedAt"));
                        employee_undo_order.setText(json.getString("newOrderCount"));
                        manage_shop_names.setText(json.getString("manageShopNames"));
                        userName.setText(json.getString("userName"));
                    }else{
                        commonUserIndexInfo.setVisibility(View.VISIBLE);
                        serTime.setText(json.getString("serviceExpiredDate"));
                        surMsg.setText(json.getString("remainSmsCount"));
                        undoOrder.setText(json.getString("newOrderCount"));
                        // The customer count gets a unit suffix appended; the other values are
                        // shown exactly as sent.
                        guestCount.setText(json.getString("customerCount") + "人");
                        userName.setText(json.getString("userName"));
                    }
				}catch(JSONException e) {
					e.printStackTrace();
					Toast.makeText(MainPageActivity.this, "数据解析异常", Toast.LENGTH_LONG).show();
				}
			}else {
				Toast.makeText(MainPageActivity.this, "数据异常", Toast.LENGTH_LONG).show();
			}
		}
	}
    class UpdateUserStatus extends AsyncNetworkTask<String> {
        public UpdateUserStatus(Context context) {
            super(context);
        }

        @Override
        protected String doNetworkTask() {
            WebService ws = WebServiceFactory.getWebService();
            // Fired once from onCreate; handleResult below leaves its response unused.
            return ws.updateUserStatus();
        }

        @Override
        protected void handleResult(String result) {
        }
    }
}
