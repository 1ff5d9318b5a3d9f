/*
 * The constructor creates a logger that all later static calls share, so it must run before
 * lanucherEventTrack or payTrack; until then logger is null. onResumeTrack and onPauseTrack only
 * mark the app active or inactive for Facebook's app events.
 */
package com.jalneria.gp.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AppEventsLogger;

/**
 * Tracks launches and payments with Facebook's app events and AppsFlyer.
 */
public class LanucherMonitor {
	private static AppEventsLogger logger;

	public LanucherMonitor(Activity activity) {
		logger = AppEventsLogger.newLogger(activity);
	}

	public static void onResumeTrack(Activity activity) {
		AppEventsLogger.activateApp(activity);
	}

	public static void onPauseTrack(Activity activity) {
		AppEventsLogger.deactivateApp(activity);
	}

	public static void lanucherEventTrack(Activity activity) {
		logger.logEvent("launch");
		AppsFlyerLib.sendTrackingWithEvent(activity, "launch", "");
	}

	public static void payTrack(Context context, String uid, String amount, String channel) {
		Bundle params = new Bundle();
		params.putString("uid", uid);
		params.putString("amount", amount);
		params.putString("channel", channel);
		logger.logEvent("purchase", params);
		// AppsFlyer gets the amount string as the event value, while Facebook gets it inside
		// params.
		AppsFlyerLib.sendTrackingWithEvent(context, "purchase", amount);
	}
}
