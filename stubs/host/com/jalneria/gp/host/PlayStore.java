/*
 * Stand-in for the Google Play store on the Robolectric host: it installs the package
 * com.android.vending and answers IabHelper's billing service binding. Nothing is owned at first.
 * Its purchase screen answers cancelled (unpaid) unless a test's own call to payNext() makes the
 * next purchase succeed; that purchase is then owned until it is consumed. Purchase data is signed
 * with a key of its own, which the SDK server stand-in checks.
 */
package com.jalneria.gp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
	public static final String PACKAGE = "com.android.vending";
	private static final int RESULT_USER_CANCELED = 1, RESULT_ITEM_ALREADY_OWNED = 7, RESULT_ITEM_NOT_OWNED = 8;
	private static KeyPair keys;
	private static int orders;

	private final Application app;
	/** The owned purchases by token: sku, purchase data, signature. */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private boolean payNext;
	private String buyingSku, buyingPayload;

	private PlayStore(Application app) {
		this.app = app;
	}

	public static PlayStore install(Application app) {
		PlayStore store = new PlayStore(app);
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(info);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PACKAGE);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(PACKAGE, "InAppBillingService"), store);
		return store;
	}

	/** Makes the next purchase succeed. */
	public void payNext() {
		payNext = true;
	}

	/** Makes the user own a purchase of sku, as if it was bought and never consumed. */
	public String own(String sku, String payload) {
		String[] purchase = purchase(sku, payload);
		return purchase[1];
	}

	public synchronized boolean owns(String sku) {
		for (String[] purchase : owned.values()) {
			if (purchase[0].equals(sku)) {
				return true;
			}
		}
		return false;
	}

	/** The purchase screen: hands its answer to the activity that launched it. */
	public void answer(Activity activity, int requestCode) {
		Intent data = new Intent();
		int resultCode = Activity.RESULT_CANCELED;
		if (payNext && buyingSku != null) {
			String[] purchase = purchase(buyingSku, buyingPayload);
			data.putExtra("RESPONSE_CODE", 0);
			data.putExtra("INAPP_PURCHASE_DATA", purchase[1]);
			data.putExtra("INAPP_DATA_SIGNATURE", purchase[2]);
			resultCode = Activity.RESULT_OK;
		} else {
			data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		}
		payNext = false;
		buyingSku = null;
		shadowOf(activity).callOnActivityResult(requestCode, resultCode, data);
	}

	private synchronized String[] purchase(String sku, String payload) {
		try {
			JSONObject json = new JSONObject();
			json.put("orderId", "GPA." + System.currentTimeMillis() + "-" + (++orders));
			json.put("packageName", app.getPackageName());
			json.put("productId", sku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", 0);
			json.put("developerPayload", payload);
			String token = UUID.randomUUID().toString();
			json.put("purchaseToken", token);
			String data = json.toString();
			String[] purchase = { sku, data, sign(data) };
			owned.put(token, purchase);
			return purchase;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static synchronized KeyPair keys() throws Exception {
		if (keys == null) {
			keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		return keys;
	}

	private static String sign(String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys().getPrivate());
		signature.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	/** @return whether this store signed the purchase data */
	public static boolean verify(String data, String signature) {
		try {
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(keys().getPublic());
			check.update(data.getBytes("UTF-8"));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (owns(sku)) {
			bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
			return bundle;
		}
		buyingSku = sku;
		buyingPayload = developerPayload;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE).putExtra("sku", sku);
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(),
				signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			skus.add(purchase[0]);
			data.add(purchase[1]);
			signatures.add(purchase[2]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : RESULT_ITEM_NOT_OWNED;
	}
}
