package com.jalneria.gp.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.jalneria.gp.ui.LoadingDialog;

import java.util.HashMap;

/**
 * POSTs the params as a form in the background. On the main thread, the handler (may be null)
 * gets what 4 with the body, or what 5 when the request failed; the callback (may be null) gets
 * the body, or null.
 */
public class RequestTask extends AsyncTask<String, Void, String> {
	private Context context;
	private HashMap<String, Object> params;
	private boolean showDialog;
	private UICallback callback;
	private String url;
	private Handler handler;
	private Dialog dialog;

	public RequestTask(Context context, HashMap<String, Object> params, boolean showDialog, UICallback callback,
			String url, Handler handler) {
		this.context = context;
		this.params = params;
		this.showDialog = showDialog;
		this.callback = callback;
		this.url = url;
		this.handler = handler;
	}

	@Override
	protected void onPreExecute() {
		if (showDialog) {
			dialog = LoadingDialog.createLoadingDialog(context);
			dialog.show();
		}
	}

	@Override
	protected String doInBackground(String... args) {
		try {
			return ThreadTask.post(url, params);
		} catch (Exception e) {
			LogUtil.e("request " + url + " failed: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String body) {
		if (dialog != null) {
			dialog.dismiss();
		}
		if (handler != null) {
			handler.obtainMessage(body == null ? ThreadTask.FAILURE : ThreadTask.SUCCESS, body).sendToTarget();
		}
		if (callback != null) {
			callback.callback(body);
		}
	}
}
