/*
 * Stand-in for the AppsFlyer ad-attribution SDK, which no package registry serves. It holds only
 * the call this SDK makes, and logs the event instead of sending it.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		Log.i("AppsFlyer", "event " + eventName + " = " + eventValue);
	}
}
