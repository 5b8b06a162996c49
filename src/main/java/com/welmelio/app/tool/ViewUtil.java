/*
 * Static helpers for long, centred toasts, a progress dialog, a one-button alert, and starting an
 * activity by class.
 */
package com.welmelio.app.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

public class ViewUtil {

	public static void toast(Context context, int messageId) {
		Toast toast = Toast.makeText(context, messageId, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	public static void toast(Context context, String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showProgressDialog(Context context, int messageId) {
		// The dialog is not returned, so callers have no handle to dismiss it.
		ProgressDialog pd = new ProgressDialog(context);
		pd.setMessage(context.getText(messageId));
		pd.show();
	}

	public static void alertDialog(Context context, int messageId, int clickText) {
		// The positive button has a null listener, so pressing it only dismisses the alert.
		new AlertDialog.Builder(context).setMessage(context.getText(messageId)).setPositiveButton(context.getText(clickText), null).show();
	}
	
	public static void startActivity(Context context, Class<?> activityClass) {
		Intent intent = new Intent();
		intent.setClass(context, activityClass);
		context.startActivity(intent);
		// When the caller is an Activity, it is finished, so the new screen replaces it instead of
		// stacking on it.
		if (context instanceof Activity)
			((Activity) context).finish();
	}
}
