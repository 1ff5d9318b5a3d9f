/*
 * Runs one HTTP request per call on a new thread. executePost sends the params as a UTF-8 form and
 * executeGet fetches the URL; both go through request, which accepts only status 200 bodies. The
 * thread then posts SUCCESS or FAILURE with the body to the handler, and it calls the callback
 * directly on that worker thread with the body or null. RequestTask calls the static post method
 * on its own.
 */
package com.jalneria.gp.utils;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * One request on a thread of its own. The handler (may be null) gets what 4 with the body, or
 * what 5 when the request failed; the callback (may be null) gets the body, or null.
 */
public class ThreadTask {
	/**
	 * RequestTask sends these same what codes, so one handler can serve both classes.
	 */
	public static final int SUCCESS = 4;
	public static final int FAILURE = 5;

	private HashMap<String, Object> params;
	private String url;
	private Handler handler;
	private UICallback callback;

	public ThreadTask(HashMap<String, Object> params, String url, Handler handler, UICallback callback) {
		this.params = params;
		this.url = url;
		this.handler = handler;
		this.callback = callback;
	}

	public ThreadTask(String url, Handler handler) {
		// This leaves params null, so this form suits executeGet. With executePost, post iterates
		// the null map and throws, which is logged and reported as FAILURE.
		this(null, url, handler, null);
	}

	public void executePost() {
		start(true);
	}

	public void executeGet() {
		start(false);
	}

	private void start(final boolean post) {
		new Thread() {
			public void run() {
				String body = null;
				try {
					// Any exception, including a non-200 status, leaves body null, and that is how
					// FAILURE is chosen below. An empty 200 body still counts as SUCCESS.
					body = post ? post(url, params) : request(new HttpGet(url));
				} catch (Exception e) {
					LogUtil.e("request " + url + " failed: " + e);
				}
				if (handler != null) {
					handler.obtainMessage(body == null ? FAILURE : SUCCESS, body).sendToTarget();
				}
				if (callback != null) {
					callback.callback(body);
				}
			}
		}.start();
	}

	/**
	 * POSTs the params as a form.
	 * 
	 * @return the body of a 200 answer
	 */
	public static String post(String url, HashMap<String, Object> params) throws Exception {
		ArrayList<NameValuePair> pair = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// Values are sent as String.valueOf text, so a null value goes out as the text null.
			pair.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(pair, "utf-8"));
		return request(post);
	}

	private static String request(HttpUriRequest request) throws Exception {
		HttpResponse response = new DefaultHttpClient().execute(request);
		// Every other status, even another 2xx such as 204, is thrown as an exception whose
		// message is HTTP plus the code.
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new Exception("HTTP " + response.getStatusLine().getStatusCode());
		}
		return EntityUtils.toString(response.getEntity(), "utf-8");
	}
}
