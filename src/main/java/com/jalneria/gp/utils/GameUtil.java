package com.jalneria.gp.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.widget.WebDialog;
import com.jalneria.gp.FbNumCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's settings and shared helpers. getInstance loads the settings from the game's resources
 * (res/values/settings.xml).
 */
@SuppressLint("SimpleDateFormat")
public class GameUtil {
	public static String GAME_ID;
	public static String CLIENT_SECRET;
	public static String base64EncodedPublicKey;
	public static String CURRENCY_CODE;
	/** 1 while PayActivity is paying; PayListener then leaves the orders to it. */
	public static int PAY_STATE = 0;
	/** While true, Login signs in with the saved uid without showing its form. */
	public static boolean AUTO_LOGIN = true;

	public static String LOGIN_URL;
	public static String GIFT_URL;
	public static String FACEBOOK_ACTIVITE_QUANTITY;
	public static String VERTIFY_IP;
	public static String GOOGLE_ORDER_CHECK;
	public static String SECOND_REQUEST;
	public static String CHECK_ORDER;
	public static String LOSS_BILL_URL;
	public static String EXCEPTION_LOG_URL;
	public static String MOL_PAY_URL;
	/** The address the MOL payment page returns to when it is done. */
	public static String MOL_RETURN_URL;

	public static void getInstance(Activity activity) {
		GAME_ID = setting(activity, "game_id");
		CLIENT_SECRET = setting(activity, "client_secret");
		base64EncodedPublicKey = setting(activity, "google_public_key");
		CURRENCY_CODE = setting(activity, "currency_code");
		String server = setting(activity, "server_url");
		LOGIN_URL = server + "login";
		GIFT_URL = server + "gift";
		FACEBOOK_ACTIVITE_QUANTITY = server + "facebook/quantity";
		VERTIFY_IP = server + "ip";
		GOOGLE_ORDER_CHECK = server + "google/check";
		SECOND_REQUEST = server + "pay/request";
		CHECK_ORDER = server + "pay/check";
		LOSS_BILL_URL = server + "pay/reissue";
		EXCEPTION_LOG_URL = server + "log";
		MOL_PAY_URL = server + "mol/pay";
		MOL_RETURN_URL = server + "mol/return";
	}

	private static String setting(Activity activity, String name) {
		return activity.getString(MResource.getIdByName(activity, "string", name));
	}

	public static void setAutoLoginStauts(boolean status) {
		AUTO_LOGIN = status;
	}

	/**
	 * @return the time as yyyy-MM-dd HH:mm:ss
	 */
	public static String getPayTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	/**
	 * @return the params as k=v&k=v
	 */
	public static String spliceParam(HashMap<String, String> map) {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (builder.length() > 0) {
				builder.append('&');
			}
			builder.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return builder.toString();
	}

	/**
	 * Opens Facebook's request dialog; the ids it invited go to the callback.
	 * 
	 * @param message the invitation, or null for the SDK's own
	 */
	public static void InviteIntent(Activity activity, String message, final FbNumCallback callback) {
		if (message == null) {
			message = setting(activity, "invite_message");
		}
		new WebDialog.RequestsDialogBuilder(activity).setMessage(message)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (error != null) {
							LogUtil.i("invite: " + error);
							return;
						}
						ArrayList<String> ids = new ArrayList<String>();
						for (int i = 0; values.containsKey("to[" + i + "]"); i++) {
							ids.add(values.getString("to[" + i + "]"));
						}
						callback.onResponse(ids);
					}
				}).build().show();
	}
}
