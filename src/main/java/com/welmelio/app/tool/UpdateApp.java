/*
 * Checks for a new app build and installs it. As a network task it fetches the current version for
 * the app_id resource. If the returned ret string differs from the app_version resource, it keeps
 * the download url and asks the user through AppDialog. Confirming starts DownloadApkThread, which
 * streams the APK to download/<app_name>.apk on external storage. The thread reports through
 * mHandler messages that update progress, install the file or report failure.
 */
package com.welmelio.app.tool;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.welmelio.app.AsyncNetworkTask;
import com.welmelio.app.R;
import com.welmelio.app.api.WebService;
import com.welmelio.app.api.WebServiceFactory;
import com.welmelio.app.bean.AppDialogWrap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateApp extends AsyncNetworkTask<String> {

	private String downloadUrl;
	private Context mContext;
	/**
	 * Bytes downloaded so far. The download thread writes it, and the Handler's thread reads it to
	 * show the count in KB.
	 */
	private int progress;
	/**
	 * Set by the download thread before the file is written; installApk reads it later, so it only
	 * holds a path once a download has started.
	 */
	private String mSavePath;
	private String id;
	private String fileName =null;
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int DOWNLOAD_FAIL = 3;

	public UpdateApp(Context context) {
		super(context);
		this.mContext = context;
		this.id=context.getString(R.string.app_id);
		this.fileName=context.getString(R.string.app_name)+".apk";
	}

	@Override
	protected String doNetworkTask() {
		WebService ws = WebServiceFactory.getWebService();
		return ws.getCurrentVersion(id);
	}

	@Override
	protected void handleResult(String result) {
		// Null or empty replies and malformed JSON leave the app as it is. Any string difference
		// counts as new: a server 1.2 against a local 1.10 still prompts, and so does an older
		// server version.
		if (result == null || result.equals("")) {

		} else {
			try {
				JSONObject obj = new JSONObject(result);
				String newVersion = obj.getString("ret");
				if (!getVersion(mContext).equals(newVersion)) {
					downloadUrl = obj.getString("url");
					showNoticeDialog();
				}
			} catch (JSONException e) {
			}
		}
	}

	private void updateDownLoadProgress() {
		// Integer division truncates, so 5000 bytes shows as 4KB.
		String dialogText = "已下载" + progress / 1024 + "KB";
		super.showProgressDialog(dialogText);
	}

	private String getVersion(Context mContext) {
		return mContext.getString(R.string.app_version);
	}

	private void showNoticeDialog() {
		AppDialogWrap wrap = new AppDialogWrap() {
			@Override
			public void confirm() {
				showDownloadDialog();
			}

			@Override
			public void cancel() {

			}
		};
		wrap.setTitle("软件更新");
		wrap.setMessage("检测到新版本，立即更新吗？");
		AppDialog.confirm(mContext, wrap);
	}

	private void showDownloadDialog() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			super.showProgressDialog("正在下载...");
			progress = 0;
			downloadApk();
		} else {
			AppDialog.alert(mContext, "你的SD卡不存在或者不能写入");
		}
	}

	private void downloadApk() {
		new DownloadApkThread().start();
	}

	private class DownloadApkThread extends Thread {

		@Override
		public void run() {
			try {
				String sdpath = Environment.getExternalStorageDirectory() + "/";
				mSavePath = sdpath + "download";
				URL url = new URL(downloadUrl);

				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();

				File file = new File(mSavePath);
				if (!file.exists()) {
					file.mkdir();
				}
				File apkFile = new File(mSavePath, fileName);
				FileOutputStream fos = new FileOutputStream(apkFile);

				int count = 0;
				byte[] buf = new byte[1024];

				// Each read sends DOWNLOAD to refresh the dialog. A read returning 0 or -1 ends
				// the loop with DOWNLOAD_FINISH. Only an IOException sends DOWNLOAD_FAIL.
				while (true) {
					int numread = is.read(buf);
					count += numread;
					progress = count;
					mHandler.sendEmptyMessage(DOWNLOAD);
					if (numread <= 0) {
						mHandler.sendEmptyMessage(DOWNLOAD_FINISH);

						break;
					}
					fos.write(buf, 0, numread);
				}
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			}
		}

	}

	private void installApk() {
		super.hideProgressDialog();
		// Rebuilds the same path the download thread wrote to, from mSavePath and fileName.
		File apkfile = new File(mSavePath, fileName);
		if (!apkfile.exists()) {
			return;
		}
		// As in UpdateManager: a download without the installed app's signatures is not offered.
		if (!UpdateManager.hasAppSignatures(mContext, apkfile)) {
			apkfile.delete();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);

	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs UpdateApp. The
	 * progress updates, installApk and failure dialogs all run on that thread, so it must have a
	 * Looper.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
					updateDownLoadProgress();
				break;
			case DOWNLOAD_FINISH:
				installApk();
				break;
			case DOWNLOAD_FAIL:
				hideProgressDialog();
				AppDialog.alert(mContext, "下载失败");
				break;
			}
		}
	};

}
