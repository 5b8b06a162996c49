/*
 * Checks the server's version string against the installed version name and, when they differ,
 * asks the user to update. doNetworkTask fetches the version JSON through the web service, and
 * handleResult parses it and may show the prompt. On confirm, DownloadApkThread streams the
 * package into a download folder on external storage and reports back only through mHandler
 * messages. The handler shows progress, reports failure, or calls installApk, which hands the file
 * to the system installer only if its signatures match the installed app. The thread and the
 * handler share progress and mSavePath, and the thread sets mSavePath before it posts any message.
 */
package com.welmelio.app.tool;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责检查软件版本
 */
public class UpdateManager extends AsyncNetworkTask<String> {

	/**
	 * Message codes that DownloadApkThread posts to mHandler: progress update, install, or failure
	 * alert.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int DOWNLOAD_FAIL = 3;

	/**
	 * Built with the no-argument constructor, so it uses the Looper of the thread that creates
	 * this manager, and the download thread's messages are handled there, where dialogs can be
	 * touched.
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
			default:
				break;
			}
		};
	};

	private String mSavePath;
	/**
	 * Bytes read so far; the download thread writes it and the handler reads it.
	 */
	private int progress;
	
	private Context mContext;

	private String fileName;

	public UpdateManager(Context context) {
		super(context);
		mContext = context;
		// The package is saved as the app's display name plus ".apk" inside mSavePath.
		fileName = mContext.getString(R.string.app_name) + ".apk";
	}

	@Override
	protected String doNetworkTask() {
		WebService ws = WebServiceFactory.getWebService();
		return ws.getCurrentVersion();
	}

	@Override
	protected void handleResult(String result) {
		// A null or empty response shows nothing; malformed JSON or a missing "data" or "version"
		// key is swallowed by the empty catch.
		if (result != null && !result.equals("")) {
			try {
				JSONObject json = new JSONObject(result);
				json = json.getJSONObject("data");
				String version = json.getString("version");
				// Any difference triggers the prompt, not only a newer server version: installed
				// "1.2" against server "1.1" still asks to update.
				if (!getVersionName(mContext).equals(version)) {
					showNoticeDialog();
				}
			} catch (JSONException e) {
			}
		}
	}

	private void updateDownLoadProgress() {
		// Integer division truncates, so 1500 bytes shows 1KB and 5120 bytes shows 5KB.
		super.showProgressDialog("已下载" + progress / 1024 + "KB");
	}

	private String getVersionName(Context context) {
		String versionName = null;
		try {
			// Looks up the fixed package id rather than context.getPackageName(), and leaves null
			// if that package is not found.
			versionName = context.getPackageManager().getPackageInfo("com.welmelio.app", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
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
		// The download thread writes under getExternalStorageDirectory, so it only starts when
		// external storage is mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				super.showProgressDialog("正在下载...");
				// Reset so a later download does not add to an earlier one's byte count.
				progress = 0;
				downloadApk();
		}else{
			AppDialog.alert(mContext, "你的SD卡不存在或者不能写入");
		}

	}

	private void downloadApk() {
		new DownloadApkThread().start();
	}

	private void installApk() {
		super.hideProgressDialog();
		File apkfile = new File(mSavePath, fileName);
		// If the file is missing, nothing happens beyond hiding the progress dialog.
		if (!apkfile.exists()) {
			return;
		}
		// A package whose signatures differ from the installed app is deleted and never offered
		// for install.
		if (!hasAppSignatures(mContext, apkfile)) {
			apkfile.delete();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		mContext.startActivity(i);
	}

	/**
	 * True only if the archive parses, declares package "com.welmelio.app", and carries exactly the
	 * same signature array as the installed copy, in the same order.
	 */
	static boolean hasAppSignatures(Context context, File apkFile) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
		// An archive that cannot be parsed, or that has no signatures, is rejected before the
		// installed app is looked up.
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo("com.welmelio.app", PackageManager.GET_SIGNATURES);
			return "com.welmelio.app".equals(archive.packageName) && installed.signatures != null
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package cannot be found, the check returns false.
			return false;
		}
	}

	private class DownloadApkThread extends Thread {
		@Override
		public void run() {
			try {
				String sdpath = Environment.getExternalStorageDirectory() + "/";
				mSavePath = sdpath + "download";
				URL url = new URL("http://update.example/download/app.apk");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();

				File file = new File(mSavePath);
				if (!file.exists()) {
					file.mkdir();
				}
				File apkFile = new File(mSavePath, fileName);
				FileOutputStream fos = new FileOutputStream(apkFile);
				byte[] buf = new byte[1024];
				int numread;
				// Each read posts a DOWNLOAD message; a read of 0 or -1 ends the loop and posts
				// DOWNLOAD_FINISH.
				do {
					numread = is.read(buf);
					progress += numread;

					// 更新进度
					mHandler.sendEmptyMessage(DOWNLOAD);
					if (numread <= 0) {
						// 下载完成通知安装
						mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
						break;
					}
					fos.write(buf, 0, numread);
				} while (true);
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// Any I/O error during connect, read or write makes the handler hide the dialog
				// and show the failure alert.
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			}
		}
	};

}
