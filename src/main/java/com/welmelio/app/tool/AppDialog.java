/*
 * Shows one app-styled dialog built from the app_dialog layout and filled from an AppDialogWrap's
 * title, message and button labels. The message-only alert wraps its text in callbacks that do
 * nothing. confirm flags the wrap so the second button shows. All state is static, and each call
 * dismisses any dialog still showing before replacing it.
 */
package com.welmelio.app.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welmelio.app.R;
import com.welmelio.app.bean.AppDialogWrap;

public class AppDialog {

	public static AlertDialog aDialog = null;
	private static Button leftButton = null;
	private static Button rightButton = null;
	private static TextView confirmWindowTitle = null;
	private static TextView confirmWindowMessageContent = null;

	public static void confirm(Context ctx,final AppDialogWrap appDl) {
		appDl.setConfirmDialog(true);
		alert(ctx, appDl);
	}
	public static void alert(Context ctx,String message) {
		AppDialogWrap wrap = new AppDialogWrap() {
			@Override
			public void confirm() {
				
			}
			
			@Override
			public void cancel() {
				
			}
		};
		wrap.setMessage(message);
		alert(ctx, wrap);
	}
	public static void alert(Context ctx, final AppDialogWrap appDl) {

		View view = LayoutInflater.from(ctx).inflate(R.layout.app_dialog, null);

		leftButton = (Button) view.findViewById(R.id.dialogWindowLeftBtn);
		
		rightButton = (Button) view.findViewById(R.id.dialogWindowRightBtn);
		
		leftButton.setText(appDl.getConfirmBtn());
		
		rightButton.setText(appDl.getCancelBtn());

		// The right button is forced visible only for confirm dialogs; otherwise it keeps the
		// visibility the layout gives it.
		if (appDl.isConfirmDialog()) {
			rightButton.setVisibility(View.VISIBLE);
		}

		confirmWindowTitle = (TextView) view.findViewById(R.id.dialogWindowTitle);
		
		confirmWindowTitle.setText(appDl.getTitle());

		confirmWindowMessageContent = (TextView) view.findViewById(R.id.dialogWindowMessageContent);
		
		confirmWindowMessageContent.setText(appDl.getMessage());

		if (aDialog != null && aDialog.isShowing()) {
			aDialog.dismiss();
		}
		aDialog = new AlertDialog.Builder(ctx).create();
		aDialog.show();
		// The custom view is set after show(), so it replaces the content the AlertDialog lays out
		// when shown.
		aDialog.getWindow().setContentView(view);

		// Dismiss runs before the callback because the listener reads the static aDialog. If a
		// callback opened another dialog first, dismissing afterwards would close that new dialog.
		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				aDialog.dismiss();
				appDl.confirm();
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				aDialog.dismiss();
				appDl.cancel();
			}
		});
		aDialog.setCancelable(true);

	}


}
