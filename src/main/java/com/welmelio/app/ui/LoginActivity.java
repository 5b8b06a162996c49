/*
 * Shows a login form, fills it from saved preferences and sends the credentials to the web service
 * on a background task. onCreate restores the three check boxes. When remember-me was saved, it
 * also restores the user name and password, and it calls login() at once if auto-login is on and
 * both fields are filled. login() validates the fields and starts a LoginTask. Its handleResult
 * maps the reply's "ret" code to an alert or, on success, saves preferences, registers a push
 * alias through a Handler and opens MainActivity.
 */
package com.welmelio.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.welmelio.app.AppConstants;
import com.welmelio.app.AsyncNetworkTask;
import com.welmelio.app.R;
import com.welmelio.app.api.WebService;
import com.welmelio.app.api.WebServiceFactory;
import com.welmelio.app.tool.AppDialog;
import com.welmelio.app.tool.AppUtil;
import com.welmelio.app.util.NetworkUtils;
import com.welmelio.app.util.SpUtils;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    private EditText mUser,mPassword;
    private CheckBox rememberMe,employeeLogin,autoLogin;
    String TAG="TAG";
    View loginView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        mUser = (EditText) findViewById(R.id.login_user_edit);
        mPassword = (EditText) findViewById(R.id.login_passwd_edit);

        rememberMe = (CheckBox) findViewById(R.id.remember);
        employeeLogin=(CheckBox)findViewById(R.id.employeeLogin);
        autoLogin = (CheckBox) findViewById(R.id.autoLogin);

        // Resets the shared shop list in AppConstants to null each time this screen is created.
        AppConstants.shopList=null;

        // Saved credentials are put back only when remember-me was saved as true. Otherwise both
        // fields stay empty, which also keeps the auto-login check below from firing.
        boolean isRemember = SpUtils.getBoolean(this, AppConstants.KEY_REMEMBER_ME, false);
        rememberMe.setChecked(isRemember);
        if (isRemember) {
            mUser.setText(SpUtils.getString(this, AppConstants.KEY_USER, ""));
            mPassword.setText(SpUtils.getString(this, AppConstants.KEY_PASSWORD, ""));
        }
        boolean isEmployeeLogin = SpUtils.getBoolean(this, AppConstants.KEY_EMPLOYEE_LOGIN, false);
        employeeLogin.setChecked(isEmployeeLogin);
        boolean isAutoLogin = SpUtils.getBoolean(this, AppConstants.KEY_AUTO_LOGIN, false);
        autoLogin.setChecked(isAutoLogin);

        loginView = findViewById(R.id.login);
        loginView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                LoginActivity.this.login();
			}
		});
        // Ticking auto-login also ticks remember-me, since the automatic login in onCreate needs
        // the user name and password that are restored only when remember-me is saved. Unticking
        // auto-login leaves remember-me unchanged.
        autoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rememberMe.setChecked(true);
                }
            }
        });

        // Auto-login runs straight from onCreate, before the user touches the form, and only when
        // both restored fields are non-empty.
        if(isAutoLogin && !AppUtil.isEmpty(mUser.getText().toString()) && !AppUtil.isEmpty(mPassword.getText().toString())){
            login();
        }
    }

    /**
     * Returns the app's versionName, or null if the package lookup throws; the value is sent along
     * with the login request.
     */
    private String getVersion()
    {
        String s = null;
        try
        {
            PackageManager packageManager = getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
            s = packInfo.versionName;
        }catch(Exception e)
        {

        }
        return s;
    }

    /**
     * The stored session cookie is cleared before validation, so it is cleared even when an alert
     * stops the login. loginType stays null unless the employee box is ticked. The user name is
     * checked before the password, so only one alert shows.
     */
    void login(){
        SpUtils.setString(this, AppConstants.APP_COOKIE, null);
        String user = mUser.getText().toString();
        String pwd = mPassword.getText().toString();
        String loginType=null;
        if(employeeLogin.isChecked()){
            loginType=String.valueOf(AppConstants.USER_TYPE_EMPLOYEE_ACCOUNT);
        }
        if (user.equals(""))
            AppDialog.alert(this, "请输入用户名");
        else if (pwd.equals(""))
            AppDialog.alert(this, "请输入密码");
        else {
            LoginTask task = new LoginTask(this, user, pwd,loginType,getVersion());
            task.execute();
            task.showProgressDialog("正在登录...");
        }
    }

    /**
     * Captures the user name, password, version and login type at the moment login() ran, so later
     * edits to the form do not change what is sent or saved.
     */
    class LoginTask extends AsyncNetworkTask<String> {
        String user, pwd;
        String version;
        String loginType;

        public LoginTask(Context context, String user, String pwd,String loginType,String version) {
            super(context);
            this.user = user;
            this.pwd = pwd;
            this.version=version;
            this.loginType=loginType;
        }

        @Override
        protected String doNetworkTask() {
            WebService ws = WebServiceFactory.getWebService();
            return ws.login(user, pwd,version,loginType);
        }

        @Override
        protected void handleResult(String result) {
            // A null or empty reply shows the failure toast. A reply that is not JSON, or lacks a
            // field read below, ends in the same toast through the catch.
            if (result == null||result.equals("")) {
                Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_LONG).show();
                return;
            }
            Log.d(TAG, result);

            try {
                JSONObject obj = new JSONObject(result);
                int flag = obj.getInt("ret");
                // A "ret" of 0 means success, and 1 to 4 each show an alert. Any other value is
                // ignored with no message.
                switch (flag) {
                    case 0:
                        JSONObject data=obj.getJSONObject("data");
                        String userId=data.getString("userId");
                        // newOrderReadTime is optional. When it is absent, 0 is passed to
                        // MainActivity as the order-check interval in seconds.
                        int seconds = 0;
                        if (data.has("newOrderReadTime")) {
                            seconds = data.getInt("newOrderReadTime");
                        }
                        if(autoLogin.isChecked()){
                            rememberMe.setChecked(true);
                        }
                        // Credentials are written only when remember-me is ticked. Older saved
                        // values stay, but saving KEY_REMEMBER_ME as false keeps onCreate from
                        // restoring them.
                        if(rememberMe.isChecked()){
                            SpUtils.setString(LoginActivity.this, AppConstants.KEY_USER, user);
                            SpUtils.setString(LoginActivity.this, AppConstants.KEY_PASSWORD, pwd);
                        }
                        SpUtils.setBoolean(LoginActivity.this, AppConstants.KEY_REMEMBER_ME, rememberMe.isChecked());
                        SpUtils.setBoolean(LoginActivity.this, AppConstants.KEY_EMPLOYEE_LOGIN, employeeLogin.isChecked());
                        SpUtils.setBoolean(LoginActivity.this, AppConstants.KEY_AUTO_LOGIN, autoLogin.isChecked());
                        SpUtils.setString(LoginActivity.this, AppConstants.KEY_USER_ID, userId);
                        // The alias is "employeeId" plus employeeId for employee logins, otherwise
                        // "userId" plus userId; for example, userId 42 gives "userId42". A missing
                        // employeeId throws after the preferences above have been written.
                        if(String.valueOf(AppConstants.USER_TYPE_EMPLOYEE_ACCOUNT).equals(loginType)){
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS,"employeeId"+data.getString("employeeId")));
                        }else{
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS,"userId"+userId));
                        }
                        // Saves the session id held by NetworkUtils after the login call,
                        // replacing the null written at the start of login().
                        SpUtils.setString(context, AppConstants.APP_COOKIE, NetworkUtils.JSESSIONID);
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.putExtra(AppConstants.KEY_UPDATE_SECONDS, seconds);
                        startActivity(intent);
                        finish();
                        break;
                    case 1:
                        AppDialog.alert(LoginActivity.this, "用户不存在");
                        break;
                    case 2:
                        AppDialog.alert(LoginActivity.this, "密码错误");
                        break;
                    case 3:
                        AppDialog.alert(LoginActivity.this, "用户名已被禁用");
                        break;
                    case 4:
                        AppDialog.alert(LoginActivity.this, "为了您更好的使用，请至官网下载最新版客户端");
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_LONG).show();
            }
        }

        private final static int MSG_SET_ALIAS = 1001;

        /**
         * Code 6002 is treated as a timeout. If the network is connected, the same alias is queued
         * again on mHandler after 1000 * 60 = 60000 ms, and this repeats on each further 6002.
         * With no network, it stops. Other codes are only logged.
         */
        private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

            @Override
            public void gotResult(int code, String alias, Set<String> tags) {
                String logs;
                switch (code) {
                    case 0:
                        logs = "Set tag and alias success";
                        Log.i(TAG, logs);
                        break;

                    case 6002:
                        logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                        Log.i(TAG, logs);
                        if (!NetworkUtils.isConnected(getApplicationContext())) {
                            Log.i(TAG, "No network");
                            break;
                        }
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                        break;

                    default:
                        logs = "Failed with errorCode = " + code;
                        Log.e(TAG, logs);
                }
            }
        };
        /**
         * Built with the no-arg constructor, so it runs messages on the thread that created this
         * LoginTask, which is the UI thread that login() runs on. Both the first alias request and
         * every retry pass through here, with null tags.
         */
        private final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_SET_ALIAS:
                        Log.d(TAG, "Set alias in handler.");
                        JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, mAliasCallback);
                        break;
                }
            }
        };
    }
}
