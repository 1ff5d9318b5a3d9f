/*
 * Each start hands the intent's uid, lnid and serverid to a new PayListener.
 */
package com.jalneria.gp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Reissues the user's unfinished orders (PayListener) when started by PayListener.startEyouService.
 */
public class EYOUService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			new PayListener(this).payStatusListener(intent.getStringExtra("uid"), intent.getStringExtra("lnid"),
					intent.getStringExtra("serverid"));
		}
		// Not sticky, so a killed process isn't restarted just to rerun a reissue.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
