package com.welmelio.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;

import com.welmelio.app.util.NetworkUtils;

/**
 * Base of every network call: doNetworkTask runs on a worker thread and handleResult gets its
 * result on the main thread. One progress dialog belongs to the task; it closes before the result
 * is handled.
 */
public abstract class AsyncNetworkTask<T> extends AsyncTask<Void, Void, T> {
    /**
     * Dialogs are built on this context and settings are started from it, so it must be able to
     * show windows, as an activity can.
     */
    protected Context context;
    private ProgressDialog progressDialog;
    private boolean showNetworkSetting = true;

    public AsyncNetworkTask(Context context) {
        this.context = context;
    }

    protected abstract T doNetworkTask();

    protected abstract void handleResult(T result);

    /**
     * With false, a task started without network does not offer the network settings, as a
     * task run from a broadcast receiver has no screen to show them on.
     */
    public void showNetworkSetting(boolean show) {
        this.showNetworkSetting = show;
    }

    /**
     * Shows the task's progress dialog, or changes its text when it is already showing.
     */
    public void showProgressDialog(String message) {
        // The dialog is made once and reused, so repeated calls change its text instead of
        // stacking a second dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgressDialog() {
        // Does nothing when no dialog was ever made or it is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Without network the settings are offered; the task still runs, so handleResult sees the
     * failed result as callers expect.
     */
    @Override
    protected void onPreExecute() {
        if (showNetworkSetting && !NetworkUtils.isConnected(context)) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.network_dialog_title)
                    .setMessage(R.string.network_dialog_message)
                    .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    @Override
    protected T doInBackground(Void... params) {
        // Runs off the main thread, so doNetworkTask must not touch views.
        return doNetworkTask();
    }

    @Override
    protected void onPostExecute(T result) {
        // The dialog closes first, so handleResult can open its own dialog or leave the screen
        // without the progress dialog staying on top.
        hideProgressDialog();
        handleResult(result);
    }
}
