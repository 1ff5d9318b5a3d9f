/*
 * Runs one in-app purchase inside an activity. It reads the order from the launching intent, sets
 * up the billing helper when the Play Store package is installed, and offers a Google Play button
 * plus an optional "more" button that opens MolPayActivity. A Google payment moves through a fixed
 * chain: inventory query, a local row inserted on a worker thread, the purchase flow, a
 * server-side signature check, a delivery request, and consumption, which deletes the row. Worker
 * threads do not touch views; they post to MyHandler, which runs each next step on the main
 * thread. The local row is found by the MD5 of the AES-encrypted order id, so insert, update and
 * delete match only while aes gives the same output for the same input.
 */
package com.jalneria.gp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.jalneria.gp.db.DBDao;
import com.jalneria.gp.db.DatabaseManager;
import com.jalneria.gp.exception.ErrorInfo;
import com.jalneria.gp.exception.PushExceptionLog;
import com.jalneria.gp.service.PayListener;
import com.jalneria.gp.ui.LoadingDialog;
import com.jalneria.gp.utils.AESEncode;
import com.jalneria.gp.utils.GameUtil;
import com.jalneria.gp.utils.IabHelper;
import com.jalneria.gp.utils.IabResult;
import com.jalneria.gp.utils.Inventory;
import com.jalneria.gp.utils.JSONParseUtil;
import com.jalneria.gp.utils.LanucherMonitor;
import com.jalneria.gp.utils.LogUtil;
import com.jalneria.gp.utils.MD5Utils;
import com.jalneria.gp.utils.MResource;
import com.jalneria.gp.utils.Purchase;
import com.jalneria.gp.utils.RequestTask;
import com.jalneria.gp.utils.ThreadTask;
import com.jalneria.gp.utils.UICallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Full-screen payment screen started with the order details as string extras. It ends through
 * finish(); the back key is consumed in onKeyDown, so the user leaves through Cancel or through
 * the end of a payment step.
 */
@SuppressLint({"NewApi","ShowToast", "HandlerLeak", "SimpleDateFormat"})
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class PayActivity extends Activity {

	// Shown together with tvDirection and btnMore only when the cached region flag "ip" is "1".
	private TextView tvChoosePay;

	private ImageView btnGoogleplay;

	// Set from the asynchronous billing setup callback in init. Until that callback reports
	// success, a Google Play click shows the initialization-failure toast and closes the activity.
	private boolean iap_is_ok = false;

	static final int PAYACTIVITY_ALIREQUEST = 1000;
	// Request code passed to launchPurchaseFlow; onActivityResult hands results back to mHelper,
	// which matches them against it.
	static final int RC_REQUEST = 10001; // 支付请求码
	static final int PAY_REQUEST = 10111;
	// Message code posted when the order check cannot reach the server or gets an unknown status;
	// msg.obj carries the Purchase.
	static final int GOOGLE_CHECK_ORDER = 2000; // 检查谷歌订单网络异常
	// Posted by paydelDb after a cancelled purchase's row has been removed; the handler then
	// closes the activity.
	static final int PAY_DEL = 10002;
	// Posted by exceptionupdateDb after it writes a failure state; the handler closes the activity
	// on it, like PAY_DEL.
	static final int PAY_UPDATE = 10003;
	// Posted by insertDb once the pending row exists; only then is the purchase flow started.
	static final int PAY_INSERT = 10004;
	// Carries a logcat dump from getLog so the handler can report a failed database write from the
	// main thread.
	private static final int ERROR_OPERATE_DB = 2020;
	private static final int REQUEST_CODE_PAYMENT = 1;
	// Request code for MolPayActivity; a RESULT_OK from it finishes this activity with RESULT_OK
	// too.
	private static final int REQUEST_CODE_MOL = 2;

	// Product id from the "sku" extra; it is also sent in the delivery request and stored in the
	// local row.
	private String sku;
	// Single-slot copy of sku used to launch the purchase; it stays null when the extra is
	// missing, and googlePlay refuses to start on null or empty.
	private String[] skus = new String[1];
	private String serverId;

	// Order id from the launching intent. Stored only in AES form, with its MD5 as the lookup key
	// for every database call here.
	private String coOrderId;
	private String coin;// 币的代码，比如CNY，RMB
	private String amount;// 金额
	private String product;// 商品名称
	private String Client_id;
	private String lnid;
	private String uid;
	private String Ctext;
	// Set to 1 before the first delivery request and raised by each network-failure retry; see the
	// ThreadTask.FAILURE case.
	private int payCount;// 支付次数计数
	// Filled from the purchase callback; the empty defaults are what insertDb stores, because the
	// row is written before any purchase exists.
	private String transactionId = "";
	private String encodeTransactionId = "";
	private String signture = "";
	private String originalJson = "";
	boolean mIsPremium = false;
	boolean mSubscribedToInfiniteGas = false;
	// Always 0 here; sent to MolPayActivity as the "tag" extra.
	private int moreTag = 0;

	// Created in init on the main thread, so messages posted from the worker threads below run on
	// the UI thread.
	private MyHandler handler;
	private ImageView btnMore;
	// 1 means Google Play. It selects consume versus delete in requestResult, is sent as "Mode" in
	// the delivery request, and decides whether the update threads store the purchase fields.
	private int payStyle;// 支付类型 googleplay 1
	// Loading dialog shown once a purchase succeeds and dismissed on every end path of the
	// delivery step.
	private Dialog dialog;
	// Private preferences file holding the cached "ip" region flag, so the region request runs
	// only once per install.
	private SharedPreferences preferences;
	private TextView tvDirection;
	// Text explaining why consumption was triggered. It is set by the handler or by requestResult
	// before consumeAsync, and the consume log reads it.
	private String googleReason = "";
	// First step of a Google payment. With unconsumed items it hands over to PayListener and does
	// not buy; with none it writes the pending row, which later triggers the purchase flow.
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// mHelper is nulled in onDestroy, so a late callback after the activity is gone
			// returns here.
			if (mHelper == null)
				return;
			if (result.isFailure()) {
				LogUtil.v("查询失败 " + result.getMessage());
				Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG).show();
				// 统计
				ErrorInfo mErrorInfo = new ErrorInfo(PayActivity.this);
				String log = mErrorInfo.getLog(uid, lnid, coOrderId, "1", coin, product, amount, sku, Client_id,
						"before Paying", "1", "正常支付： 执行onQueryInventoryFinished异常： " + result.getMessage(), serverId,
						"no transactionId", "");
				PushExceptionLog.sendExceptionLog(log);
			} else {
				// 在消费前检查库存中有没有未消费的商品
				int unComsumeSize = inventory.getAllOwnedSkus().size();
				// The count covers every owned item, not only this sku, so any earlier unconsumed
				// purchase blocks a new one.
				LogUtil.d("未消耗商品数量：" + unComsumeSize);
				if (unComsumeSize > 0) {// 有未消耗的商品
					// Clears the shared pay-in-progress flag that onCreate set to 1, because no
					// new purchase will start.
					GameUtil.PAY_STATE = 0;
					try {
						Toast.makeText(PayActivity.this,
								getResources().getString(
										MResource.getIdByName(PayActivity.this, "string", "you_have_noconsume_order")),
								Toast.LENGTH_LONG).show();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Hands the unconsumed order to PayListener with the player and server ids;
					// this activity itself stays open.
					PayListener payListener = new PayListener(PayActivity.this);
					payListener.payStatusListener(uid, lnid, serverId);
				} else if (unComsumeSize == 0) {
					// Records the order as pending before the purchase exists; the PAY_INSERT
					// message sent after a successful insert is what starts launchPurchaseFlow.
					insertDb("1", "before Paying", "1", "before pay");
				}
			}
		}
	};
	// Null when the Play Store package is missing, and set back to null in onDestroy; every use
	// outside the purchase path checks for null first.
	IabHelper mHelper;
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Called by mHelper from handleActivityResult. Failures are logged and toasted and stop
		// here. A success with purchase state 0 goes on to googlePay for server verification; any
		// other state is only logged.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			LogUtil.i("谷歌支付结果: " + purchase);
			// The purchase fields are copied before the result is checked, so even a failed result
			// with a purchase leaves them set for the later update threads.
			payStyle = 1;
			// mPurchase is kept for the later consumeAsync calls in the handler and in
			// requestResult.
			if (purchase != null) {
				mPurchase = purchase;
				transactionId = purchase.getOrderId();
				signture = purchase.getSignature();
				originalJson = purchase.getOriginalJson();
			}

			if (result.isFailure()) {// 支付失败回调
				LogUtil.i("response: " + result.getResponse());
				// A user cancel is reported as a "Purchase_Canceled" app event. The pending row is
				// deleted only when no purchase came back, and that deletion ends the activity
				// through PAY_DEL.
				if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
					AppEventsLogger logger = AppEventsLogger.newLogger(PayActivity.this);
					logger.logEvent("Purchase_Canceled");
					if (purchase == null) {
						paydelDb(aes(coOrderId));
					} else {
						// 统计
						ErrorInfo mErrorInfo = new ErrorInfo(PayActivity.this);
						String log = mErrorInfo.getLog(uid, lnid, coOrderId, "1", coin, product, amount, sku,
								Client_id, "isPaying", "2",
								"正常支付： 支付失败，result.getResponse()状态： " + result.getResponse(), serverId,
								transactionId, "谷歌key: " + GameUtil.base64EncodedPublicKey);
						PushExceptionLog.sendExceptionLog(log);
					}

				} else {
					// 统计
					ErrorInfo mErrorInfo = new ErrorInfo(PayActivity.this);
					String log = mErrorInfo.getLog(uid, lnid, coOrderId, "1", coin, product, amount, sku, Client_id,
							"isPaying", "2",
							"正常支付： 支付失败，result.getResponse()状态： " + result.getResponse(), serverId, transactionId,
							"谷歌key: " + GameUtil.base64EncodedPublicKey);
					PushExceptionLog.sendExceptionLog(log);

				}
				// Without a purchase the helper's own message is shown; with one, the purchase
				// state number is appended to the pay_error text.
				if (purchase == null) {
					Toast.makeText(PayActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
					LogUtil.i("支付失败 : " + result.getMessage());
				} else {
					int states = purchase.getPurchaseState();
					if (states == 0) {

						try {
							Toast.makeText(PayActivity.this,
									getString(MResource.getIdByName(PayActivity.this, "string", "pay_error")) + states,
									Toast.LENGTH_SHORT).show();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						LogUtil.i("其他情况");
						try {
							Toast.makeText(PayActivity.this,
									getString(MResource.getIdByName(PayActivity.this, "string", "pay_error")) + states,
									Toast.LENGTH_SHORT).show();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Returning here leaves the loading dialog hidden and the activity open, except
				// for the cancel path whose row deletion finishes it.
				return;
			} else {

				// 统计
				ErrorInfo mErrorInfo = new ErrorInfo(PayActivity.this);
				String log = mErrorInfo.getLog(uid, lnid, coOrderId, "1", coin, product, amount, sku, Client_id,
						"isPaying", "2", "正常支付： 谷歌支付回调结果： " + result.getMessage(), serverId,
						purchase.getOrderId(),
						" 结果：  " + purchase.getOriginalJson() + "\n购买时间： " + GameUtil.getPayTime(purchase.getPurchaseTime()));
				PushExceptionLog.sendExceptionLog(log);

				// Shown before the network check so the user sees progress until requestResult,
				// the handler or onBack dismisses it.
				if (dialog != null && !dialog.isShowing()) {
					dialog.show();
				}
				int states = purchase.getPurchaseState();
				LogUtil.i("支付成功  " + states);
				// 支付成功
				if (states == 0) {// 代表支付成功
					// Only state 0 is verified and delivered; for other states nothing is verified
					// and the activity stays open.
					googlePay(purchase);

				} else {
					LogUtil.i("其他情况");

					// 统计
					ErrorInfo mErrorInfo1 = new ErrorInfo(PayActivity.this);
					String log1 = mErrorInfo1.getLog(uid, lnid, coOrderId, "1", coin, product, amount, sku, Client_id,
							"isPaying", "2",
							"正常支付： 支付成功，purchase.getPurchaseState()出现其他状态： " + states, serverId, transactionId, "");
					PushExceptionLog.sendExceptionLog(log1);

				}
			}
		}
	};
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		// Last step of a Google payment. It logs the consume outcome with googleReason, deletes
		// the local row only when consumption succeeded, and closes the activity either way.
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			LogUtil.v("PayActivity 消费结果 " + result.getMessage());

			// 统计
			ErrorInfo mErrorInfo = new ErrorInfo(PayActivity.this);
			// purchase.getOrderId() is read here without a null check, so this relies on the
			// helper passing back the purchase it consumed.
			String log = mErrorInfo.getLog(uid, lnid, coOrderId, "1", coin, product, amount, sku, Client_id,
					"isPaying", "2",
					"正常支付：  消费是否成功 ： " + result.isSuccess(), serverId, purchase.getOrderId(),
					googleReason + "\n谷歌返回消费结果： " + result.getMessage() + "\n购买时间: "
							+ GameUtil.getPayTime(purchase.getPurchaseTime()) + "\n谷歌key: "
							+ GameUtil.base64EncodedPublicKey);
			PushExceptionLog.sendExceptionLog(log);

			if (result.isSuccess()) {
				// On consume failure the row is kept, which leaves a trace of the delivered but
				// unconsumed order.
				delDb(aes(coOrderId));
				LogUtil.v("PayActivity 消费成功");
			} else {
				LogUtil.v("PayActivity 消费失败");
			}
			// Runs on success and failure alike, so consumption is never retried from this screen.
			onBack();
		}
	};

	// Android requires the window feature to be requested before setContentView. The layout id is
	// looked up by name, so a failed lookup only leaves the screen without views.
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Initializes the database singleton before any worker thread calls getInstance.
		DatabaseManager.initializeInstance(this);
		try {
			setContentView(MResource.getIdByName(this, "layout", "activity_pay"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Marks a payment as in progress in the shared flag; the unconsumed-order path and
		// onDestroy set it back to 0.
		GameUtil.PAY_STATE = 1;
		// Preferences are loaded before initView because initView reads the cached "ip" flag at
		// once.
		preferences = getSharedPreferences("MyCount", Context.MODE_PRIVATE);
		init();
		initView();
	}

	private void init() {
		// Must come before any worker thread or RequestTask uses handler.
		handler = new MyHandler();

		sku = getIntent().getStringExtra("sku");
		LogUtil.i("sku: " + sku);
		// With a null extra skus[0] stays null, and googlePlay will refuse to start.
		if (sku != null) {
			skus[0] = sku;
		}
		coin = GameUtil.CURRENCY_CODE;
		product = getIntent().getStringExtra("product");
		uid = getIntent().getStringExtra("Roleid");
		lnid = getIntent().getStringExtra("Sdkuid");
		amount = getIntent().getStringExtra("amount");
		coOrderId = getIntent().getStringExtra("coOrderId");
		Client_id = GameUtil.GAME_ID;
		serverId = getIntent().getStringExtra("serverId");
		Ctext = getIntent().getStringExtra("Ctext");
		// Defaults to an empty string so the "Ctext" value in the delivery request is never null.
		if (Ctext == null) {
			Ctext = "";
		}
		LogUtil.d("uid:" + uid + " lind:" + lnid + " serverid:" + serverId + " coOrderId:" + coOrderId + " amount:"
				+ amount + " product:" + product + " coin:" + coin);

		LogUtil.i("base64EncodedPublicKey=  " + GameUtil.base64EncodedPublicKey);
		LogUtil.i("GAME_ID" + GameUtil.GAME_ID);
		// No helper is made without the Play Store; googlePlay then finds iap_is_ok false and
		// closes the activity.
		if (isInstallGoogleStore()) {
			mHelper = new IabHelper(this, GameUtil.base64EncodedPublicKey);
			// Setup completes asynchronously. Only a successful result sets iap_is_ok, and a
			// failure leaves it false with no message.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess()) { // IAB 初始化完成
						iap_is_ok = true;
					}
				}
			});
		}

	}

	// Collects the package names of all installed apps and returns true when the Play Store
	// package "com.android.vending" is among them; otherwise it shows a toast and returns false.
	private boolean isInstallGoogleStore() {
		boolean states = false;
		// 判断设备是否安装google play商店
		List<String> packages = new ArrayList<String>();
		List<PackageInfo> appList = getAllApps(PayActivity.this);
		for (int i = 0; i < appList.size(); i++) {
			PackageInfo pinfo = appList.get(i);
			packages.add(pinfo.packageName);
		}
		if (!packages.contains("com.android.vending")) {
			try {
				Toast.makeText(PayActivity.this,
						MResource.getIdByName(PayActivity.this, "string", "the_device_is_not_installed_google_play_store"),
						Toast.LENGTH_SHORT).show();
				
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			states = true;
		}
		return states;
	}

	// Wires the three buttons and the region-dependent views. The visibility calls sit outside the
	// try, so a view missing from the layout fails there instead of being caught.
	private void initView() {
		try {
			tvChoosePay = (TextView) findViewById(MResource.getIdByName(this, "id", "tv_choose_pay"));
			tvDirection = (TextView) findViewById(MResource.getIdByName(this, "id", "tv_direction"));
			btnGoogleplay = (ImageView) findViewById(MResource.getIdByName(this, "id", "btn_googleplay"));
			// Cancel finishes without setResult, so the caller gets RESULT_CANCELED, the Activity
			// default.
			btnCancel = (Button) findViewById(MResource.getIdByName(this, "id", "btn_cancel"));

			btnMore = (ImageView) findViewById(MResource.getIdByName(this, "id", "btn_more"));
			btnMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					morePay();
				}
			});
			btnGoogleplay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					payStyle = 1;
					googlePlay();
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		tvDirection.setVisibility(View.INVISIBLE);
		tvChoosePay.setVisibility(View.INVISIBLE);
		btnMore.setVisibility(View.INVISIBLE);
		// Created hidden; the purchase callback shows it only after a successful payment.
		dialog = LoadingDialog.createLoadingDialog(this);
		String ip = preferences.getString("ip", "");
		// An empty cache asks the server; a cached "1" shows the extra payment options and "2"
		// hides them, without a request.
		if ("".equals(ip)) {
			vertifyIP();
		} else {
			if ("1".equals(ip)) {
				tvDirection.setVisibility(View.VISIBLE);
				tvChoosePay.setVisibility(View.VISIBLE);
				btnMore.setVisibility(View.VISIBLE);
			} else if ("2".equals(ip)) {
				tvDirection.setVisibility(View.INVISIBLE);
				tvChoosePay.setVisibility(View.INVISIBLE);
				btnMore.setVisibility(View.INVISIBLE);
			}
		}

	}

	// Sends only the game id; the reply arrives on the UI callback and is parsed by parseIPJson.
	private void vertifyIP() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("gameid", GameUtil.GAME_ID);
		RequestTask task = new RequestTask(getApplicationContext(), map, false, new UICallback() {

			@Override
			public void callback(Object result) {
				parseIPJson(result);
			}
		}, GameUtil.VERTIFY_IP, null);
		task.execute("");
	}

	private void parseIPJson(Object result) {
		try {
			// The result is cast to String, so any other type or malformed JSON is caught below
			// and leaves the views as they are.
			JSONObject jo = new JSONObject((String) result);
			String status = jo.optString("Status");
			Toast.makeText(this, status, 1000).show();
			// Status "1" with Local "1" caches and shows the extra options; Local "2" caches and
			// hides them. Any other Local value changes neither the cache nor the views, so the
			// server is asked again next time.
			if ("1".equals(status)) {

				String local = jo.optString("Local");
				if ("1".equals(local)) {// 国内
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("ip", "1");
					editor.commit();
					tvDirection.setVisibility(View.VISIBLE);
					tvChoosePay.setVisibility(View.VISIBLE);
					btnMore.setVisibility(View.VISIBLE);
				} else if ("2".equals(local)) {// 国外
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("ip", "2");
					editor.commit();
					tvDirection.setVisibility(View.INVISIBLE);
					tvChoosePay.setVisibility(View.INVISIBLE);
					btnMore.setVisibility(View.INVISIBLE);
				}
			} else if ("0".equals(status)) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("ip", "2");
				editor.commit();
				// 状态为0，表示IP验证异常，默认隐藏
				tvDirection.setVisibility(View.INVISIBLE);
				tvChoosePay.setVisibility(View.INVISIBLE);
				btnMore.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * 更多支付方式
	 */
	private void morePay() {
		// Passes the whole order, including sku and Ctext, so MolPayActivity can complete it on
		// its own; only its RESULT_OK is acted on here.
		Intent intent = new Intent(PayActivity.this, MolPayActivity.class);
		intent.putExtra("Lnid", lnid);
		intent.putExtra("Uid", uid);
		intent.putExtra("coOrderId", coOrderId);
		intent.putExtra("Client_id", Client_id);
		intent.putExtra("tag", moreTag);
		intent.putExtra("amount", amount);
		intent.putExtra("product", product);
		intent.putExtra("serverId", serverId);
		intent.putExtra("sku", sku);
		intent.putExtra("Ctext", Ctext);
		startActivityForResult(intent, REQUEST_CODE_MOL);
	}

	// Entry point of the Google Play path from the button. It checks the sku and billing
	// readiness, then starts the inventory query whose listener decides whether a purchase may
	// begin.
	private void googlePlay() {
		if (skus[0] == null || "".equals(skus[0])) {
			Toast.makeText(this, "googleplay参数有误", Toast.LENGTH_SHORT).show();
		} else {
			// Clicking before the asynchronous setup has finished takes the failure branch and
			// closes the activity.
			if (iap_is_ok) {
				mHelper.queryInventoryAsync(mGotInventoryListener);
				LogUtil.i("调用查询方法");
			} else {
				try {
					Toast.makeText(this,
							MResource.getIdByName(this, "string", "google_play_initialization_failure"),
							Toast.LENGTH_SHORT).show();
					
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();
			}
		}
	}

	/**
	 * @method 检查谷歌订单是否正确
	 */
	private void googlePay(final Purchase p) {
		// Reached with a non-null purchase from the purchase callback. It sends the signature, raw
		// purchase JSON and public key to the order-check URL on a plain thread and reports the
		// "status" field to the handler: "0" as message 0, "1" as message 1, anything else or any
		// failure as GOOGLE_CHECK_ORDER.
		if (p == null) {
			// 统计异常
			ErrorInfo mErrorInfo = new ErrorInfo(PayActivity.this);
			String log = mErrorInfo.getLog(uid, lnid, coOrderId, "1", coin, product, amount, sku, Client_id,
					"isPaying", "2", "正常支付： 查询谷歌订单是否正确，purchase为空  " + (p == null), serverId,
					transactionId, "");
			PushExceptionLog.sendExceptionLog(log);
		} else {
			LogUtil.v("检查谷歌订单是否正确");
			final HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("signture", p.getSignature());
			map.put("data", p.getOriginalJson());
			map.put("key", GameUtil.base64EncodedPublicKey);
			new Thread() {
				public void run() {
					super.run();
					ArrayList<NameValuePair> pair = new ArrayList<NameValuePair>();
					for (Map.Entry<String, Object> entry : map.entrySet()) {
						// Every value put in the map above is a String, so the cast holds for
						// these three entries.
						pair.add(new BasicNameValuePair(entry.getKey(), (String) entry.getValue()));
					}
					try {
						HttpClient client = new DefaultHttpClient();
						HttpPost post = new HttpPost(GameUtil.GOOGLE_ORDER_CHECK);
						post.setEntity(new UrlEncodedFormEntity(pair, "utf-8"));
						HttpResponse response = client.execute(post);
						// Non-200 replies are treated like network failures, so the order is
						// marked as failed, not as rejected.
						if (response.getStatusLine().getStatusCode() == 200) {
							String result = EntityUtils.toString(response.getEntity(), "utf-8");
							JSONObject jo = new JSONObject(result);
							String status = jo.optString("status");
							if ("0".equals(status)) {
								handler.sendEmptyMessage(0);
								LogUtil.e("谷歌订单不正确");
							} else if ("1".equals(status)) {
								Message msg = handler.obtainMessage();
								msg.what = 1;
								msg.obj = p;
								handler.sendMessage(msg);
								LogUtil.e("谷歌订单正确");
							} else {
								// A missing or unknown status, such as "2", is handled like a
								// network error.
								handler.sendMessage(handler.obtainMessage(GOOGLE_CHECK_ORDER, p));
							}
						} else {
							handler.sendMessage(handler.obtainMessage(GOOGLE_CHECK_ORDER, p));
						}
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.e("检查谷歌订单错误: " + e.getMessage());
						// Exceptions include connection errors and unparseable JSON; both leave
						// the order marked as a network failure.
						Message msg = handler.obtainMessage();
						msg.what = GOOGLE_CHECK_ORDER;
						msg.obj = p;
						handler.sendMessage(msg);
					}
				}
			}.start();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		// resultCode = -1 成功，Other 失败
		if (requestCode == REQUEST_CODE_MOL && resultCode == RESULT_OK) {
			// Closes this screen as successful once the alternative payment reports success; the
			// result still goes to mHelper below, which checks the request code.
			setResult(RESULT_OK);
			finish();
		}
		// mHelper matches its own request code; results it does not handle, or all results when it
		// is null, go to the default handler.
		if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, i)) {
			super.onActivityResult(requestCode, resultCode, i);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.i("PayActivity  onDestroy");
		// Clears the shared pay-in-progress flag even when the activity closes mid-payment.
		GameUtil.PAY_STATE = 0;
		if (mHelper != null)
			mHelper.dispose();
		// Setting mHelper to null makes late billing callbacks return early at their null checks.
		mHelper = null;
	}

	/**
	 * 获取手机上所有已经安装的软件包
	 * 
	 */
	public static List<PackageInfo> getAllApps(Context context) {
		// Copies the PackageManager list entry by entry into a new ArrayList; flags 0 ask for
		// basic package info only.
		List<PackageInfo> apps = new ArrayList<PackageInfo>();
		PackageManager pManager = context.getPackageManager();
		// 获取手机内所有应用
		List<PackageInfo> paklist = pManager.getInstalledPackages(0);
		for (int i = 0; i < paklist.size(); i++) {
			PackageInfo pak = paklist.get(i);
			apps.add(pak);
		}
		return apps;
	}

	// Runs each step that worker threads and RequestTask hand back: order-check results, delivery
	// retries and replies, database completions and database error reports.
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Order check returned status "0". The purchase is still consumed when both helper and
			// purchase exist, and googleReason records the reason for the consume log; nothing is
			// delivered.
			case 0:
				LogUtil.i("链接错误 ");
				Toast.makeText(PayActivity.this, "链接错误", Toast.LENGTH_SHORT).show();
				// 统计数据
				ErrorInfo mErrorInfo = new ErrorInfo(PayActivity.this);
				String log = mErrorInfo.getLog(uid, lnid, coOrderId, String.valueOf(payStyle), coin, product, amount,
						sku, Client_id, "isPaying", "3", "正常支付:链接错误  ", serverId, transactionId, "");
				PushExceptionLog.sendExceptionLog(log);
				googleReason = "链接错误(刷单原因)";
				// If either is null, nothing more happens and the activity stays open with the
				// dialog showing.
				if (mHelper != null && mPurchase != null) {
					LogUtil.e("states 0 执行消耗之前 ");
					mHelper.consumeAsync(mPurchase, mConsumeFinishedListener);
					LogUtil.e("states 0 执行消耗之后 ");
				}

				break;
			// The order passed the server check. The row is marked as paid, and the first delivery
			// request is sent with mode 1.
			case 1:
				Purchase p = (Purchase) msg.obj;
				if (p != null) {// 修改支付表的支付状态
					// The row update runs on its own thread and is not awaited before payCallback.
					updateDb(coOrderId, uid, lnid, "1", "isPaying", "2",
							"谷歌支付完成，准备请求服务器发送元宝");
				}
				// 向游戏方发送元宝
				payCount = 1;
				payCallback(1);
				break;
			// Shows the message string in msg.obj and hides the loading dialog.
			case 2:
				String failMsg = (String) msg.obj;
				Toast.makeText(PayActivity.this, failMsg, Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			// Retries delivery while payCount is below 3. Starting from 1, the checks at 1 and 2
			// retry, and 3 gives up, so there are at most three requests in all. After that, the
			// row is marked as failed and PAY_UPDATE closes the activity.
			case ThreadTask.FAILURE:
				// 由于网络连接异常不能提交数据,重新请求
				LogUtil.i("提交数据网络连接错误，正在重新请求");
				Toast.makeText(getApplicationContext(), "网络连接错误，正在重新请求...", Toast.LENGTH_LONG).show();
				if (payCount < 3) {
					payCallback(payStyle);
					payCount += 1;
				} else {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					LogUtil.i("已经支付成功，但由于网络连接不成功，导致没有加元宝");
					try {
						Toast.makeText(PayActivity.this,
								MResource.getIdByName(PayActivity.this, "string", "request_network_error"),
								Toast.LENGTH_LONG).show();
						
					} catch (Resources.NotFoundException e1) {
						e1.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					exceptionupdateDb(coOrderId, uid, lnid, String.valueOf(payStyle), "isPaying", "3",
							"提交服务器请求发货网络连接异常");
				}
				break;
			// Delivery reply body; requestResult decides whether to consume, delete the row or
			// just close.
			case ThreadTask.SUCCESS:// 服务器返回数据结果
				String httpRequestRet = (String) msg.obj;
				requestResult(httpRequestRet);
				break;

			// Both codes come after a final database write and end the activity as successful.
			case PAY_DEL:
			case PAY_UPDATE:// 删除或者修改成功后，关闭activity
				setResult(RESULT_OK);
				finish();
				break;
			case PAY_INSERT:// 插入成功创建支付
				// Only the Google path uses the inserted row to start a purchase. An exception
				// from launchPurchaseFlow is answered with the "checking unconsumed order" text
				// and leaves the activity open.
				if (payStyle == 1) {
					try {
						mHelper.launchPurchaseFlow(PayActivity.this, skus[0], RC_REQUEST, mPurchaseFinishedListener);
					} catch (Exception e) {
						try {
							Toast.makeText(PayActivity.this,
									MResource.getIdByName(PayActivity.this, "string", "checking_unconsume_order"),
									Toast.LENGTH_LONG).show();
							
						} catch (Resources.NotFoundException e1) {
							e1.printStackTrace();
						} catch (Exception e1) {
							e1.printStackTrace();
						}

						e.printStackTrace();
					}
				}
				break;
			// Order check failed or was unreadable. The purchase is logged, left unconsumed, and
			// the row is marked as failed; the PAY_UPDATE sent after that write closes the
			// activity.
			case GOOGLE_CHECK_ORDER:
				// 统计异常
				ErrorInfo mErrorInfo1 = new ErrorInfo(PayActivity.this);
				String log1 = mErrorInfo1.getLog(uid, lnid, coOrderId, "1", coin, product, amount, sku, Client_id,
						"isPaying", "3", "正常支付:查询谷歌订单是否正确网络连接异常  ", serverId, transactionId, "");
				PushExceptionLog.sendExceptionLog(log1);
				LogUtil.i("检查谷歌订单网络连接错误");
				Purchase p1 = (Purchase) msg.obj;
				// msg.obj is always the purchase given to googlePay, which is non-null there, so
				// the update runs in every case that reaches here.
				if (p1 != null) {// 修改支付表的支付状态
					exceptionupdateDb(coOrderId, uid, lnid, "1", "isPaying", "3", "检查订单网络异常");
				}
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				try {
					Toast.makeText(PayActivity.this,
							MResource.getIdByName(PayActivity.this, "string", "network_error_and_you_have_unconsumed_order"),
							Toast.LENGTH_LONG).show();
					
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// An empty text only hides the dialog. getLog always sends its label and a newline, so
			// its messages take the reporting branch.
			case ERROR_OPERATE_DB:
				// 统计操作数据库错误
				String dbLog = (String) msg.obj;
				if (TextUtils.isEmpty(dbLog)) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				} else {
					ErrorInfo mErrorInfo3 = new ErrorInfo(PayActivity.this);
					String log3 = mErrorInfo3.getLog("数据库操作发生错误 ：  " + dbLog);
					PushExceptionLog.sendExceptionLog(log3);
				}

				break;
			default:
				break;
			}
		}
	}

	// Last successful purchase, kept for consumeAsync; it stays null if no purchase came back.
	Purchase mPurchase;

	private Button btnCancel;

	// Builds the delivery request for the game server. The order fields go into one string made by
	// GameUtil.spliceParam, sent as "Orderinfo". The handler is passed to RequestTask; its
	// ThreadTask.SUCCESS and FAILURE cases handle the outcome.
	private void payCallback(int payMode) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Success is always "1" and Isfix always "0" here; Gorid carries the Google order id taken
		// from the purchase.
		map.put("Success", "1");
		map.put("Mode", String.valueOf(payMode));
		map.put("Coin", coin);
		map.put("Product", product);
		map.put("Uid", uid);
		map.put("Amount", amount);
		map.put("Coorderid", coOrderId);
		map.put("Sku", sku);
		map.put("Lnid", lnid);
		map.put("Client_id", Client_id);
		map.put("Isfix", "0");
		map.put("Gorid", transactionId);
		map.put("Ctext", Ctext);
		map.put("ServerId", serverId);
		LogUtil.v("ServerId: " + serverId);
		String Orderinfo = GameUtil.spliceParam(map);
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("Orderinfo", Orderinfo);
		RequestTask task = new RequestTask(this, param, false, null, GameUtil.SECOND_REQUEST, handler);
		task.execute("");

	}

	/**
	 * @param result
	 *            请求元宝结果
	 */
	private void requestResult(String result) {
		// 统计服务器返回数据
		ErrorInfo mErrorInfo2 = new ErrorInfo(PayActivity.this);
		// Every reply, including an empty one, is logged first so failed deliveries can be traced.
		String log2 = mErrorInfo2.getLog(uid, lnid, coOrderId, String.valueOf(payStyle), coin, product, amount, sku,
				Client_id, "isPaying", "2", "正常支付: 请求发元宝返回结果： " + result, serverId, transactionId, "");
		PushExceptionLog.sendExceptionLog(log2);
		// A null or blank body skips parsing, shows request_order_error and closes as successful,
		// leaving the row in place.
		if (result != null && !"".equals(result.trim())) {
			LogUtil.v("payStyle: " + payStyle);
			LogUtil.v("服务器返回数据 : " + result);

			try {
				// Json解析
				JSONObject jo = new JSONObject(result);
				// Status "1" means delivered. For Google payments the purchase is consumed, and
				// the consume listener deletes the row and closes; other payments delete the row
				// and close right away.
				HashMap<String, String> requestStatus = JSONParseUtil.requestParse(jo);
				// If "Status" or "Code" is missing, get returns null and equals throws; the catch
				// logs it and the finally only hides the dialog, so the activity stays open.
				if (requestStatus.get("Status").equals("1")) {
					Toast.makeText(getApplicationContext(), "充值成功", Toast.LENGTH_SHORT).show();
					googleReason = "充值发货成功";
					LanucherMonitor.payTrack(this, uid, amount, "googlePay");
					// If helper or purchase is null here, nothing is consumed and the activity
					// stays open with the dialog hidden.
					if (payStyle == 1) { // 如果订单校验成功 消费订单
						LogUtil.v("请求成功    mPurchase是否为空: " + (mPurchase == null));
						LogUtil.v("请求成功    mHelper是否为空: " + (mHelper == null));
						if (mHelper != null && mPurchase != null) {
							mHelper.consumeAsync(mPurchase, mConsumeFinishedListener);
						}

					} else {// 其他支付
						delDb(aes(coOrderId));
						onBack();
					}

				} else if (requestStatus.get("Code").equals("401")) {
					// 参数缺失
					Toast.makeText(this, requestStatus.get("Code"), Toast.LENGTH_LONG).show();
					LogUtil.i("参数缺失");
					onBack();

				} else if (requestStatus.get("Code").equals("402")) {
					// 解密失败
					Toast.makeText(this, requestStatus.get("Code"), Toast.LENGTH_LONG).show();
					LogUtil.i("解密失败");
					onBack();

				} else if (requestStatus.get("Code").equals("403")) {
					// 推送失败
					Toast.makeText(this, requestStatus.get("Code"), Toast.LENGTH_LONG).show();
					LogUtil.i("推送失败 (服务器端)");
					onBack();
				} else if (requestStatus.get("Code").equals("406")) {
					// 解密失败（缺少参数）
					Toast.makeText(this, requestStatus.get("Code"), Toast.LENGTH_LONG).show();
					LogUtil.i("解密失败 (缺少参数)");
					onBack();
				} else if (requestStatus.get("Code").equals("407")) {
					// 订单产生失败
					Toast.makeText(this, requestStatus.get("Code"), Toast.LENGTH_LONG).show();
					LogUtil.i("订单产生失败");
					onBack();
				} else if (requestStatus.get("Code").equals("409")) {
					// 服务端已加过元宝
					Toast.makeText(this, requestStatus.get("Code"), Toast.LENGTH_LONG).show();
					LogUtil.i("服务端已加过元宝");
					// 409 and 466 are handled like success for cleanup: the Google purchase is
					// consumed with the matching reason, or the row is deleted for other payments.
					googleReason = "服务端已加过元宝";
					if (payStyle == 1) { // 如果订单校验成功 消费订单
						if (mHelper != null && mPurchase != null) {
							LogUtil.i("执行consumeAsync 之前");
							mHelper.consumeAsync(mPurchase, mConsumeFinishedListener);
							LogUtil.i("执行consumeAsync 之后");
						}
					} else {// 其他支付
						delDb(aes(coOrderId));
						onBack();
					}

				} else if (requestStatus.get("Code").equals("466")) {
					// 黑名单
					Toast.makeText(this, requestStatus.get("Code"), Toast.LENGTH_LONG).show();
					LogUtil.i("黑名单支付失败");
					googleReason = "黑名单";
					if (payStyle == 1) { // 如果订单校验成功 消费订单
						if (mHelper != null && mPurchase != null) {
							LogUtil.i("执行consumeAsync 之前");
							mHelper.consumeAsync(mPurchase, mConsumeFinishedListener);
							LogUtil.i("执行consumeAsync 之后");
						}
					} else {// 其他支付
						delDb(aes(coOrderId));
						onBack();
					}

				} else {
					// Codes not listed close the screen without consuming or deleting, so the
					// purchase and the row both remain.
					onBack();
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {// 无论成败都关闭加载框
				// Runs after every parsed reply, including those where consumeAsync is still
				// running.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		} else {
			// 字符串为空
			try {
				Toast.makeText(this, MResource.getIdByName(this, "string", "request_order_error"), Toast.LENGTH_LONG).show();
				
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			onBack();
		}

	}

	// Common exit: hides the dialog and returns RESULT_OK to the caller no matter how delivery
	// went.
	private void onBack() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Verifies the developer payload of a purchase.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		// Returns true for any non-null payload, including an empty one; the payload's content is
		// not checked.
		String payload = p.getDeveloperPayload();
		return payload != null;
	}

	// Writes the pending order row on a worker thread and posts PAY_INSERT only when the insert
	// returns a row id above 0. A failure sends a logcat dump through getLog and no purchase
	// starts.
	private void insertDb(final String mode, final String ispay, final String requestStatus, final String reason) {
		new Thread() {
			public void run() {
				super.run();
				final ContentValues values = new ContentValues();
				values.put("uid", uid);
				values.put("lnid", lnid);
				// aes returns "" on failure, so the order id key and its MD5 would then be those
				// of an empty string.
				String aescoOrderId = aes(coOrderId);
				values.put("coorderid", aescoOrderId);
				values.put("encode_coorderid", MD5Utils.md5Sign(aescoOrderId));
				values.put("mode", mode);
				values.put("coin", coin);
				values.put("product", product);
				// The amount is encrypted, while the transaction fields are stored as they are;
				// before a purchase they hold their empty defaults.
				values.put("amount", aes(amount));
				values.put("sku", sku);
				values.put("clientid", Client_id);
				values.put("serverid", serverId);
				values.put("isPayment", ispay);
				values.put("requestStatus", requestStatus);
				values.put("reason", reason);
				values.put("transaction_id", transactionId);
				values.put("encode_transaction_id", encodeTransactionId);
				values.put("originaljson", originalJson);
				values.put("signture", signture);
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String time = dateFormat.format(cal.getTime());
				values.put("current_time", time);

				// Each worker opens the shared database and closes it afterwards; the open/close
				// pair goes through DatabaseManager.
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				long states = DBDao.insertPay(db, values);
				if (states > 0) {
					LogUtil.i("插入数据库成功: " + states);
					handler.sendEmptyMessage(PAY_INSERT);
				} else {
					LogUtil.i("插入数据库失败");
					getLog("写入数据失败");
				}

				DatabaseManager.getInstance().closeDatabase();
			}
		}.start();
	}

	// Removes the order row after delivery or consumption. A failure is only logged; the caller
	// has already decided to close.
	private void delDb(final String coorderid) {
		new Thread() {
			public void run() {
				super.run();
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				// The key is the MD5 of the encrypted order id, the same value insertDb stored as
				// encode_coorderid.
				int states = DBDao.delPay(db, MD5Utils.md5Sign(coorderid));
				if (states > 0) {
					LogUtil.i("删除数据成功: " + states);

				} else {
					LogUtil.i("删除数据库失败: ");
				}
				DatabaseManager.getInstance().closeDatabase();
			}
		}.start();
	}

	// Deletes the pending row after a cancelled purchase and then posts PAY_DEL whatever the
	// result, so the activity closes even if the delete failed.
	private void paydelDb(final String coorderid) {
		new Thread() {
			public void run() {
				super.run();
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				int states = DBDao.delPay(db, MD5Utils.md5Sign(coorderid));
				if (states > 0) {
					LogUtil.i("删除数据成功: " + states);

				} else {
					LogUtil.i("删除数据库失败: ");
					// Unlike delDb, a failed delete here also sends a logcat report.
					getLog("删除数据失败");
				}
				DatabaseManager.getInstance().closeDatabase();

				handler.sendEmptyMessage(PAY_DEL);
			}
		}.start();
	}

	// Marks the row as paid after the order check. It does not post any message, so the flow
	// continues through payCallback without waiting for this write.
	private void updateDb(final String coorderid, String uid, String lnid, final String mode, final String ispay,
			final String requestStatus, final String reason) {

		new Thread() {
			public void run() {
				super.run();
				ContentValues values = new ContentValues();
				values.put("mode", mode);
				values.put("isPayment", ispay);
				values.put("requestStatus", requestStatus);
				values.put("reason", reason);
				// For Google payments the transaction id, raw JSON and signature are stored
				// AES-encrypted, with an MD5 of the encrypted id, replacing the plain values
				// insertDb wrote.
				if (payStyle == 1) {
					String aes_transactionId = aes(transactionId);
					values.put("transaction_id", aes_transactionId);
					values.put("encode_transaction_id", MD5Utils.md5Sign(aes_transactionId));
					values.put("originaljson", aes(originalJson));
					values.put("signture", aes(signture));
				}

				Calendar cal = Calendar.getInstance();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String time = dateFormat.format(cal.getTime());
				values.put("current_time", time);

				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				// The row is matched on uid, lnid and the MD5 of the encrypted order id; the
				// method's own uid and lnid parameters are used, not the fields.
				int states = DBDao.updataPayResult(db, values,
						new String[] { uid, lnid, MD5Utils.md5Sign(aes(coorderid)) });
				if (states > 0) {
					LogUtil.i("修改数据成功: " + states);

				} else {
					LogUtil.i("修改数据库失败: ");
					getLog("修改数据失败");
				}
				DatabaseManager.getInstance().closeDatabase();
			}
		}.start();
	}

	// Same update as updateDb, used for failure states; afterwards it always posts PAY_UPDATE,
	// which finishes the activity even when no row was changed.
	private void exceptionupdateDb(final String coorderid, String uid, String lnid, final String mode,
			final String ispay, final String requestStatus, final String reason) {
		new Thread() {
			public void run() {
				super.run();
				ContentValues values = new ContentValues();
				values.put("mode", mode);
				values.put("isPayment", ispay);
				values.put("requestStatus", requestStatus);
				values.put("reason", reason);
				if (payStyle == 1) {
					String aes_transactionId = aes(transactionId);
					values.put("transaction_id", aes_transactionId);
					values.put("encode_transaction_id", MD5Utils.md5Sign(aes_transactionId));
					values.put("originaljson", aes(originalJson));
					values.put("signture", aes(signture));
				}

				Calendar cal = Calendar.getInstance();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String time = dateFormat.format(cal.getTime());
				values.put("current_time", time);

				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				int states = DBDao.updataPayResult(db, values,
						new String[] { uid, lnid, MD5Utils.md5Sign(aes(coorderid)) });
				if (states > 0) {
					LogUtil.i("修改数据成功: " + states);

				} else {
					LogUtil.i("修改数据库失败: ");
					getLog("修改数据失败");
				}
				DatabaseManager.getInstance().closeDatabase();
				// Sent after closeDatabase so the activity finishes only once the write is done.
				handler.sendEmptyMessage(PAY_UPDATE);
			}
		}.start();
	}

	/**
	 * @param info 待加密信息
	 * @return 加密信息，失败时为空串
	 */
	private String aes(String info) {
		// On any encryption exception the empty initial value is returned, so callers cannot tell
		// a failure from encrypting nothing.
		String encodeInfo = "";
		try {
			encodeInfo = new AESEncode().encrypt(info);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encodeInfo;
	}

	/**
	 * 读取logcat并上报数据库操作异常信息
	 */
	private void getLog(String dbInfo) {
		// Runs on the calling worker thread. It reads the whole current logcat buffer once, puts
		// the label before it, and posts the text to the handler as ERROR_OPERATE_DB so reporting
		// happens on the main thread.
		try {
			// The -d flag makes logcat print what is buffered and exit, so the read loop below
			// ends.
			Process process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder log = new StringBuilder();
			log.append(dbInfo).append('\n');
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line).append('\n');
			}
			bufferedReader.close();
			process.destroy();
			// obtainMessage reuses a pooled Message; it is filled before sendMessage because the
			// handler may run it at once on the main thread.
			Message msg = handler.obtainMessage();
			msg.obj = log.toString();
			msg.what = ERROR_OPERATE_DB;
			handler.sendMessage(msg);
		} catch (IOException e) {
		}
	}

	// Consumes the back key on key down so a payment in progress cannot be left that way; every
	// other key goes to the default handling.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
