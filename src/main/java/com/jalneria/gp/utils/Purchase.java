/*
 * Parses a Google Play purchase JSON once, in the constructor, into fields that the getters read,
 * and keeps the raw JSON and signature as given. No method sets a field after construction, so the
 * object does not change once built.
 */
package com.jalneria.gp.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase, read from the purchase JSON. The JSON and its signature are kept as
 * they came, for the server to check.
 */
public class Purchase {
	private String mOrderId;
	private String mSku;
	private long mPurchaseTime;
	private int mPurchaseState;
	private String mDeveloperPayload;
	private String mToken;
	private String mOriginalJson;
	private String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		// Malformed JSON throws JSONException out of the constructor. Missing keys do not, because
		// the opt calls fall back to defaults: an empty string for the text fields and 0 for
		// purchaseTime and purchaseState.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		// The SKU is read from the productId key, not from a key named sku.
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
