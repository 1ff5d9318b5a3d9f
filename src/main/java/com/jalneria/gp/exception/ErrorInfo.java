/*
 * Builds plain-text log entries for error reports and order records. Each entry starts with a
 * header of the current time, the stored username, the package name and version, and device build
 * fields. It then adds either the given error text or one "name= value" line per order field. The
 * username comes from the "MyCount" preferences, the same file EYOUSDKCaller writes its count to.
 */
package com.jalneria.gp.exception;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public class ErrorInfo {
	Context mContext;
	/* 保存获取的信息 */
	SharedPreferences preferences;

	/**
	 * Opens the preferences once, and each log call reads their values at that moment.
	 */
	public ErrorInfo(Context context) {
		this.mContext = context;
		preferences = mContext.getSharedPreferences("MyCount",
				Context.MODE_PRIVATE);

	}

	/**
	 * 获取获取App版本
	 */
	private String getVersionInfo() {
		// Returned unchanged if the package lookup throws.
		String versionInfo = "版本号未知";
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = pm
					.getPackageInfo(mContext.getPackageName(), 0);
			versionInfo = "包名= " + pi.packageName + "\n版号号 = "
					+ pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionInfo;
	}

	/**
	 * 获取手机信息
	 */
	private String getMobileInfo() {
		// One labelled line per Build field, each ending in a newline.
		StringBuffer mobileInfo = new StringBuffer();

		mobileInfo.append("brand: " + Build.BRAND).append("\n");
		mobileInfo.append("model: " + Build.MODEL).append("\n");
		mobileInfo.append("device: " + Build.DEVICE).append("\n");
		mobileInfo.append("display: " + Build.DISPLAY).append("\n");
		mobileInfo.append("release: " + Build.VERSION.RELEASE).append("\n");

		return mobileInfo.toString();

	}

	/**
	 * 获取当前时间
	 * 
	 * @return
	 */
	private String getCurrentTime() {
		Calendar c = Calendar.getInstance();
		// A new formatter is made on each call and uses the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentTime = sdf.format(c.getTime());
		return currentTime;
	}

	/**
	 * 获取用户名
	 * 
	 */
	private String getUserName() {
		// Falls back to "no username" when the key has never been written.
		String userName = preferences.getString("username", "no username");
		return "用户名= " + userName;
	}

	/**
	 * 获取错误日志
	 * 
	 * @return error
	 */
	public String getLog(String error) {

		// Sections are joined by newlines, and the error text comes last exactly as given; a null
		// error appears as "null".
		String log = "\n" + getCurrentTime() + "\n" + getUserName() + "\n"
				+ getVersionInfo() + "\n" + getMobileInfo() + "\n" + error;
		return log;

	}

	/**
	 * 获取补单日志
	 * 
	 * @return
	 */
	public String getLog(String uid, String lnid, String coorederid, String mode,
			String coin, String product, String amount, String sku, String clientid, String isPayment,
			String requestStatus, String reason,String serverid,String transactionId,String other) {

		// Same header as the error log, and the entry ends with two extra newlines so consecutive
		// entries are separated by a blank line.
		String log = "\n" + getCurrentTime() + "\n" + getUserName() + "\n"
				+ getVersionInfo() + "\n" + getMobileInfo() + "\n"
				+ setLog(uid, lnid, coorederid, mode, coin, product, amount, sku, clientid, isPayment, requestStatus, reason,serverid,transactionId,other) + "\n" + "\n";
		return log;

	}

	private String setLog(String uid, String lnid, String coorederid, String mode,
			String coin, String product, String amount, String sku, String clientid, String isPayment,
			String requestStatus, String reason,String serverid,String transactionId,String other) {
		// Lines follow the parameter order, and StringBuffer writes a null argument as "null".
		StringBuffer log = new StringBuffer();
		log.append("uid= ").append(uid).append('\n');
		log.append("lnid= ").append(lnid).append('\n');
		log.append("coorederid= ").append(coorederid).append('\n');
		log.append("mode= ").append(mode).append('\n');
		log.append("coin= ").append(coin).append('\n');
		log.append("product= ").append(product).append('\n');
		log.append("amount= ").append(amount).append('\n');
		log.append("sku= ").append(sku).append('\n');
		log.append("clientid= ").append(clientid).append('\n');
		log.append("isPayment= ").append(isPayment).append('\n');
		log.append("requestStatus= ").append(requestStatus).append('\n');
		log.append("reason= ").append(reason).append('\n');
		log.append("serverid= ").append(serverid).append('\n');
		log.append("transactionId= ").append(transactionId).append('\n');
		log.append("other= ").append(other).append('\n');
		return log.toString();
	}
}
