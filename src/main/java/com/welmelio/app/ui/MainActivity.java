/*
 * Hosts four tabs, each backed by its own activity, switched by a radio group, and reacts to order
 * broadcasts with a badge and a system notification. onCreate builds the tabs, registers the
 * receiver and picks the starting tab. When the launching intent carries an interval, it also
 * starts a repeating alarm that broadcasts to CheckOrderReceiver. Tapping a notification returns
 * here through onNewIntent, which opens the orders tab and tells it which order to show or to
 * refresh. onDestroy unregisters the receiver, cancels the alarm and clears notifications.
 */
package com.welmelio.app.ui;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.welmelio.app.AppConstants;
import com.welmelio.app.R;
import com.welmelio.app.tool.CheckOrderReceiver;
import com.welmelio.app.util.MenuUtils;
import com.welmelio.app.util.SpUtils;

@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {
	private TabHost tabHost;
	AudioManager audio;
	AppReciver appReceiver;
	NotificationManager notificationManager;
	RadioGroup radioGroup;
	RadioButton radioButton0,radioButton1,radioButton2,radioButton3;
	View tipLay;
	TextView tip;
	String TAG="TAG";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The localized tab titles also serve as the tab tags that the radio listener uses to
		// switch tabs.
		final String mainPage = getResources().getString(R.string.tab0);
		final String orders = getResources().getString(R.string.tab1);
		final String business = getResources().getString(R.string.tab2);
		final String product = getResources().getString(R.string.tab3);

		tipLay = findViewById(R.id.msg_tip_lay);
		tip = (TextView) findViewById(R.id.msg_tip);

		tabHost = getTabHost();
		Intent intent = new Intent().setClass(this, MainPageActivity.class);
		TabHost.TabSpec spec1 = tabHost.newTabSpec(mainPage).setIndicator(mainPage).setContent(intent);
		tabHost.addTab(spec1);
		intent = new Intent().setClass(this, OrdersActivity.class);
		TabHost.TabSpec spec2 = tabHost.newTabSpec(orders).setIndicator(orders).setContent(intent);
		tabHost.addTab(spec2);
		intent = new Intent().setClass(this, ManageActivity.class);
		TabHost.TabSpec spec3 = tabHost.newTabSpec(business).setIndicator(business).setContent(intent);
		tabHost.addTab(spec3);
		intent = new Intent().setClass(this, ProductActivity.class);
		TabHost.TabSpec spec4 = tabHost.newTabSpec(product).setIndicator(product).setContent(intent);
		tabHost.addTab(spec4);

		radioGroup=(RadioGroup)findViewById(R.id.main_radio);
		radioButton0=(RadioButton)findViewById(R.id.radio_button0);
		radioButton1=(RadioButton)findViewById(R.id.radio_button1);
		radioButton2=(RadioButton)findViewById(R.id.radio_button2);
		radioButton3=(RadioButton)findViewById(R.id.radio_button3);

		// Each radio button maps to one tab tag, and any other id falls back to the main page.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.radio_button0:
						tabHost.setCurrentTabByTag(mainPage);
						break;
					case R.id.radio_button1:
						tabHost.setCurrentTabByTag(orders);
						break;
					case R.id.radio_button2:
						tabHost.setCurrentTabByTag(business);
						break;
					case R.id.radio_button3:
						tabHost.setCurrentTabByTag(product);
						break;
					default:
						tabHost.setCurrentTabByTag(mainPage);
						break;
				}
			}
		});

		registerReceivers();
		// The interval is read only when the extra is present, as LoginTask always sets it. A
		// launch without it, such as from a notification tap, starts no alarm.
		if(getIntent().hasExtra(AppConstants.KEY_UPDATE_SECONDS))
			setUpOrderAlarm(getIntent().getIntExtra(AppConstants.KEY_UPDATE_SECONDS, 0));
		// MAIN_PAGE_TAB holds a radio button id, not a tab index. check() fires the listener
		// above, which selects the matching tab, with radio_button0 as the default.
		int currentTab=getIntent().getIntExtra(AppConstants.MAIN_PAGE_TAB,R.id.radio_button0);
		radioGroup.check(currentTab);
	}

	/**
	 * Kept so that a later setup and onDestroy can cancel the same alarm.
	 */
	private PendingIntent pendIntent;

	/**
	 * Cancels any earlier alarm, then schedules a repeating RTC_WAKEUP broadcast starting now. For
	 * example, 30 seconds gives an interval of 30000 ms. Request code 0 with FLAG_UPDATE_CURRENT
	 * reuses one PendingIntent.
	 */
	private void setUpOrderAlarm(int seconds){
		AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);

		if(pendIntent != null){
			alarmMgr.cancel(pendIntent);
		}

		Intent receiverIntent = new Intent(getApplicationContext(), CheckOrderReceiver.class);
		pendIntent =
				PendingIntent.getBroadcast(getApplicationContext(), 0,
						receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		long triggerAtTime = System.currentTimeMillis();
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, seconds*1000, pendIntent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent.getBooleanExtra(AppConstants.KEY_IS_NOTIFY, false)){
			radioGroup.check(R.id.radio_button1);
			int orderId = intent.getIntExtra(AppConstants.KEY_IS_NOTIFY_ORDER_ID,0);
			if(orderId>0){
				Intent intent1 = new Intent();
				intent1.setAction(AppConstants.ACTION_FORWARD_ORDER);
				intent1.putExtra(AppConstants.KEY_IS_NOTIFY_ORDER_ID, orderId);
				sendBroadcast(intent1);
			}else{
				Intent intent1 = new Intent();
				intent1.setAction(AppConstants.ACTION_REFRESH_ORDER);
				sendBroadcast(intent1);
			}
		}
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(AppConstants.ACTION_NEW_ORDER);
		filter.addAction(AppConstants.ACTION_REMINDER_ORDER);
		filter.addAction(AppConstants.ACTION_BACK);
		appReceiver = new AppReciver();
		registerReceiver(appReceiver, filter);
	}

	class AppReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			// A positive count shows the badge and posts a notification with order id 0, so
			// tapping it refreshes the orders list. Zero or a missing extra hides the badge and
			// clears its text.
			if(action.equals(AppConstants.ACTION_NEW_ORDER)){
				int newOrder = intent.getIntExtra(AppConstants.KEY_NEW_ORDER, 0);
				if (newOrder > 0) {
					if(tipLay.getVisibility()==View.INVISIBLE)
						tipLay.setVisibility(View.VISIBLE);
					tip.setText(""+newOrder);
					showNotification("新订单", "您有" + newOrder + "个未处理订单",0);
				}else{
					if(tipLay.getVisibility()==View.VISIBLE)
						tipLay.setVisibility(View.INVISIBLE);
					tip.setText("");
				}
			}else if(action.equals(AppConstants.ACTION_BACK)){
				radioGroup.check(R.id.radio_button0);
			}else if(action.equals(AppConstants.ACTION_REMINDER_ORDER)){
				// In reminders, KEY_NEW_ORDER is used as the order id. For example, 57 makes a tap
				// forward to order 57 and picks the newmessage sound.
				int newOrder = intent.getIntExtra(AppConstants.KEY_NEW_ORDER, 0);
				String title=intent.getStringExtra(AppConstants.KEY_NOTIFY_TITLE);
				String content=intent.getStringExtra(AppConstants.KEY_NOTIFY_CONTENT);
				showNotification(title, content,newOrder);
			}
		}
	}

	/**
	 * These helpers change the device-wide ringer and vibrate settings through the audio field,
	 * which stays null until showNotification sets it; showNotification is their only caller.
	 */
	void ringAndVibrate() {
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
	}

	void ring() {
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
	}

	void vibrate() {
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
	}

	void silent() {
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
	}

	/**
	 * The audio and notification services are fetched on first use. Modes 1 to 3 also change the
	 * device ringer mode when it does not already match. Mode 4, or any unlisted mode, adds no
	 * lights, sound or vibration.
	 */
	private void showNotification(String contentTitle,String contentText,int orderId) {
		if (audio == null)
			audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		Notification notification = new Notification(R.drawable.ic_launcher,getResources().getString(R.string.app_name), System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// 0: lights, 1: vibrate, 2: sound, 3: sound and vibrate
		int id = SpUtils.getInteger(this, AppConstants.KEY_NOTIFY_TYPE, 3);
		switch (id) {
			case 0:
				notification.defaults = Notification.DEFAULT_LIGHTS;
				break;
			case 1:
				// No delay, then a 3000 ms vibration.
				long[] vibrates = { 0, 3000 };
				notification.vibrate = vibrates;
				if(audio.getRingerMode()!=AudioManager.RINGER_MODE_VIBRATE)
					vibrate();
				break;
			case 2:
				// A positive order id picks the newmessage sound, and 0 picks the other raw sound.
				if(orderId>0){
					notification.sound = Uri.parse("android.resource://" + getPackageName() + "/"+R.raw.newmessage);
				}else{
					notification.sound = Uri.parse("android.resource://" + getPackageName() + "/"+R.raw.stomachy);
				}
				if(audio.getRingerMode()!=AudioManager.RINGER_MODE_NORMAL)
					ring();
				break;
			case 3:
				long[] vibrate2 = { 0, 3000 };
				notification.vibrate = vibrate2;
				if(orderId>0){
					notification.sound = Uri.parse("android.resource://" + getPackageName() + "/"+R.raw.newmessage);
				}else{
					notification.sound = Uri.parse("android.resource://" + getPackageName() + "/"+R.raw.stomachy);
				}
				if(audio.getRingerMode()!=AudioManager.RINGER_MODE_NORMAL)
					ringAndVibrate();
				break;
			case 4:
				break;
		}
		// CLEAR_TOP with SINGLE_TOP sends the tap to the running instance's onNewIntent. The
		// extras tell it to open the orders tab and which order id to forward.
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		notificationIntent.putExtra(AppConstants.KEY_IS_NOTIFY,true);
		notificationIntent.putExtra(AppConstants.KEY_IS_NOTIFY_ORDER_ID,orderId);
		// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose order id is
		// replaced by the latest one. Notify id 0 makes each new notification replace the previous
		// one.
		PendingIntent contentItent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, contentTitle,contentText, contentItent);
		notificationManager.notify(0, notification);
	}

	@Override
	protected void onDestroy() {
		// Nulling the field after unregistering prevents a second unregister of the same receiver.
		if(appReceiver!=null){
			unregisterReceiver(appReceiver);
			appReceiver=null;
		}
		if(pendIntent != null){
			AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
			alarmMgr.cancel(pendIntent);
		}
		tipLay.setVisibility(View.INVISIBLE);
		if (notificationManager != null)
			notificationManager.cancelAll();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuUtils.setLastButton(this, "设置", new MenuUtils.OnClickListener() {

			@Override
			public void onButtonClick(View v) {
				Intent intent = new Intent(MainActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});
		return false;
	}
}
