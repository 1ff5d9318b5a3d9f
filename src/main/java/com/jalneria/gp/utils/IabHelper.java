/*
 * startSetup must finish before any other call, because launchPurchaseFlow, queryInventoryAsync
 * and consumeAsync all use the service it binds; dispose unbinds it and clears the pending
 * purchase. A purchase runs in two halves: launchPurchaseFlow opens Google Play's purchase screen
 * and remembers the request code and listener, and the activity's onActivityResult must pass its
 * result to handleActivityResult to finish the purchase. Query and consume make their blocking
 * service calls on their own threads and post the result through a main-looper Handler.
 */
package com.jalneria.gp.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Google Play in-app billing (API 3) for one-time products: binds the Play store's billing service,
 * lists owned purchases, buys and consumes. The listeners of async calls run on the main thread.
 * Signatures are not checked here; the SDK's server checks them.
 */
public class IabHelper {
	/**
	 * Google Play's response codes are never negative, so this class's negative codes can't be
	 * mistaken for them, and one IabResult can carry either kind.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_SETUP_FAILED = -1009;

	/**
	 * Keys of the Bundles and Intents that Google Play's billing service returns.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private Context mContext;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper whichever thread builds the helper, so worker threads can post
	 * listener calls back to the main thread.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * mRequestCode and mPurchaseListener hold the one purchase in flight. A second
	 * launchPurchaseFlow before the first result replaces them, so only the latest listener hears
	 * back.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * @param base64PublicKey the game's Play licence key; not used here, as the SDK's server checks the signatures
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, so the service binding doesn't tie up an Activity.
		mContext = ctx.getApplicationContext();
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					// Asks for billing API 3 with inapp products. A non-zero code, for example 3,
					// gives a failed IabResult carrying that code.
					int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "Billing v3 is not supported."));
				} catch (Exception e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Setup failed: " + e));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Cleared when the connection drops; the binding itself stays, so the system sets
				// it again through onServiceConnected if it reconnects.
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// bindService returns false when the store's service can't be bound. The listener is then
		// called right away on the calling thread, and mServiceConn is cleared so that dispose
		// won't unbind.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(IABHELPER_SETUP_FAILED, "Billing service unavailable."));
		}
	}

	public void dispose() {
		// A second dispose does nothing more, because the connection is already null.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
			throws Exception {
		// The last argument is an empty developer payload. A failing response reaches the listener
		// at once and leaves any pending purchase state untouched.
		Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
		int response = getResponseCode(buyIntentBundle);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
			return;
		}
		PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		// The three zeros are the flag mask, flag values and extra flags. The result comes back to
		// act's onActivityResult with this requestCode.
		act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	/**
	 * Hands the purchase screen's result to the purchase listener.
	 * 
	 * @return false when the result is not the purchase's
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// For example, a result with requestCode 2 while mRequestCode is 1 returns false, so the
		// caller handles it itself; it also returns false once the listener has been used.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener is called, so a repeated delivery of the same result returns
		// false instead of notifying twice.
		mPurchaseListener = null;
		int response = getResponseCode(data == null ? null : data.getExtras());
		// Checks run in order: cancel first, even when data is present; then a non-OK resultCode
		// or missing data; then Play's code; only then is the purchase parsed.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase response."), null);
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else {
			try {
				// If Purchase can't parse the data, the exception turns into
				// IABHELPER_BAD_RESPONSE.
				Purchase purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
						data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (Exception e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."),
						null);
			}
		}
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread() {
			public void run() {
				Inventory inventory = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				try {
					// The first page is asked for with a null token. Pages keep coming while Play
					// returns a non-empty continuation token, so two pages mean one token and then
					// none.
					String continueToken = null;
					do {
						Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP,
								continueToken);
						int response = getResponseCode(owned);
						// A failing page stops the loop but keeps the purchases added from earlier
						// pages, so the listener gets the error with a partial inventory.
						if (response != BILLING_RESPONSE_RESULT_OK) {
							result = new IabResult(response, "Error refreshing inventory.");
							break;
						}
						ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
						ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
						// The data list and the signature list are paired by index: signature i
						// belongs to purchase i.
						for (int i = 0; i < data.size(); i++) {
							// Inventory is keyed by sku, so a later purchase of the same sku
							// replaces an earlier one.
							inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
						}
						continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
					} while (continueToken != null && continueToken.length() > 0);
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				}
				final IabResult finalResult = result;
				final Inventory finalInventory = inventory;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInventory);
					}
				});
			}
		}.start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread() {
			public void run() {
				IabResult result;
				String token = purchase.getToken();
				try {
					// A null or empty token gives IABHELPER_MISSING_TOKEN without calling Google
					// Play.
					if (token == null || token.length() == 0) {
						result = new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing a token.");
					} else {
						int response = mService.consumePurchase(3, mContext.getPackageName(), token);
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Successful consume of sku " + purchase.getSku()
								: "Error consuming sku " + purchase.getSku());
					}
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming: " + e);
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}.start();
	}

	/**
	 * Google Play sends the response code as an int or a long; a missing one means OK.
	 */
	private static int getResponseCode(Bundle b) {
		// An Integer 0 or a Long 0 both give 0. A value of any other type throws
		// ClassCastException from the cast.
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		return ((Number) o).intValue();
	}
}
