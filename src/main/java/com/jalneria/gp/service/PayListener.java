/*
 * Reconciles in-app purchases that were paid for but never delivered, run when the game starts.
 * payStatusListener checks on a worker thread whether the Play Store package is installed. The
 * result reaches MyHandler, which runs on the thread that built this object, as a message code. If
 * the store is present, unconsumed Google purchases are matched against local database rows,
 * checked with the server (CHECK_ORDER), reported through payCallback and then consumed or
 * deleted. Otherwise, or when nothing is owned, stored rows are checked instead. Worker threads
 * and the handler share list, unConsume, mHelper and consumeCount, so the steps depend on message
 * ordering rather than locks.
 */
package com.jalneria.gp.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources.NotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.jalneria.gp.OnPayListener;
import com.jalneria.gp.db.DBDao;
import com.jalneria.gp.db.DatabaseManager;
import com.jalneria.gp.exception.ErrorInfo;
import com.jalneria.gp.exception.PushExceptionLog;
import com.jalneria.gp.model.PurchaseInfo;
import com.jalneria.gp.utils.AESEncode;
import com.jalneria.gp.utils.GameUtil;
import com.jalneria.gp.utils.IabHelper;
import com.jalneria.gp.utils.IabResult;
import com.jalneria.gp.utils.Inventory;
import com.jalneria.gp.utils.JSONParseUtil;
import com.jalneria.gp.utils.LogUtil;
import com.jalneria.gp.utils.MD5Utils;
import com.jalneria.gp.utils.MResource;
import com.jalneria.gp.utils.Purchase;
import com.jalneria.gp.utils.RequestTask;
import com.jalneria.gp.utils.ThreadTask;
import com.jalneria.gp.utils.UICallback;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import org.json.JSONException;
import org.json.JSONObject;

/** 1 监听游戏启动的时候是否有支付的订单，先查询谷歌订单是不是有未消费的订单，如果有未消费的商品，
 *  再查询游戏未提交的订单，如果有未提交的订单，就提交到游戏服务器，查询是否提交过，
 *  根据服务器的参数，判断继续补单，还是消费。如果谷歌没有未消费的商品，再查询游戏未提交的订单状态
 *   ，提交游戏服务器，查询是否提交过，根据服务器参数，是否提交过，提交的话，本地删除
 *   2 如果是支付宝或者贝宝，直接查询数据库订单状态，如果是支付成功的订单，提交服务器查询，本地是否删除
 */

@SuppressLint("HandlerLeak")
public class PayListener {
	/**
	 * Used for database setup, toasts, resource lookups and every RequestTask, so it must stay
	 * valid for as long as asynchronous callbacks can arrive.
	 */
	private Context mContext;
	/**
	 * Static, so it is shared by all instances; requestResult calls onCallBack on it after a
	 * successful delivery, so setOnCloseListener must be called before any order can complete.
	 */
	private static OnPayListener onPayListener;
	/**
	 * Stays null until the INSTALL_PLAYSTORE branch creates it; payListenerOnDestroy disposes it
	 * and sets it back to null, after which consume and requestResult skip Google consumption.
	 */
	IabHelper mHelper;
	private String uid;
	private String lnid;
	private String serverid;
	/**
	 * Pending order rows read from the database on worker threads and then walked by MyHandler;
	 * payStatusListener and queryOtherPay each replace it with a fresh list.
	 */
	private List<PurchaseInfo> list;
	/**
	 * Message codes for MyHandler; the handler also treats the plain values 0, 1 and 2 as
	 * verification failed, verification passed and network or empty response, so these constants
	 * must not reuse 0 to 2.
	 */
	private int MY_SERVICE_WHAT = 1024;
	private int CONSUME_WHAT = 1023;
	private int OTHER_PAY = 1022;
	private int NOUNCONSUME_WHAT = 1021;
	private int UNINSTALL_PLAYSTORE = 1020;
	private int INSTALL_PLAYSTORE = 1019;
	private int ORDER_ERROR = 1018;
	private int ORDER_RIGHT = 1017;
	/**
	 * Appended after the sorted parameter values in appendPay before MD5 hashing, so the server
	 * must hold the same value to check the sign parameter.
	 */
	String key = "SIGN_KEY_PLACEHOLDER";
	private MyHandler handler;
	private Thread thread;
	/**
	 * Purchases Google reports as owned, built in the same order as inventory.getAllOwnedSkus();
	 * queryDb reads both lists with one index, and the consume listeners compare consumeCount
	 * against its size.
	 */
	private List<Purchase> unConsume;
	/**
	 * Holds the order id of the last owned purchase seen in mGotInventoryListener; payCallback
	 * uses it as the Google order id when it has no live Purchase.
	 */
	private String googleOrder;
	// 消耗完成计数
	private int consumeCount;
	/**
	 * Both hosts are resolved in vertifyGoogleOrder, and a loopback answer for either one makes
	 * the purchase count as failed verification.
	 */
	private String googleHost1 = "android.clients.google.com";
	private String googleHost2 = "mtalk.google.com";

	/**
	 * 游戏启动时检查未完成的订单
	 */
	public void payStatusListener(String uid, String lnid, String serverid) {
		// The ids are stored even when the check is skipped, because appendPay, the queries and
		// getCoorderId read them later from the fields.
		this.uid = uid;
		this.lnid = lnid;
		this.serverid = serverid;
		if (uid != null && lnid != null && serverid != null) {
			LogUtil.i("uid: " + uid + "  lnid: " + lnid + "  serverid: "
					+ serverid);
			// When GameUtil.PAY_STATE equals 1 the whole reconciliation is skipped and no database
			// or store work starts.
			if (GameUtil.PAY_STATE != 1) {
				// Must run before any worker thread calls DatabaseManager.getInstance(), and every
				// query below runs after this call.
				DatabaseManager.initializeInstance(mContext); // 初始化数据库句柄
				list = new ArrayList<PurchaseInfo>();
				// Starts the chain; every later step is reached through messages posted back to
				// handler.
				isInstallGoogleStore();
			}
		}
	}

	/**
	 * Created in the constructor with the default Handler constructor, so it runs on that thread's
	 * Looper; all toasts, IabHelper calls and RequestTask launches happen here, while worker
	 * threads only post codes.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Rows in list were matched to owned Google purchases by queryDb, and msg.obj carries
			// the Inventory. Each row's order id is decrypted; a usable id is sent to CHECK_ORDER,
			// and UnConsumeCallback decides the next step.
			if (msg.what == MY_SERVICE_WHAT) {
				// 游戏服务器查询是否提交过订单
				if (list != null && list.size() != 0) {
					Inventory inventory = (Inventory) msg.obj;
					LogUtil.i("需要提交数量 list.size: " + list.size());
					for (int i = 0; i < list.size(); i++) {
						String coOrderId = list.get(i).getCoOrderId();
						if (coOrderId != null
								&& !"".equals(coOrderId.trim())) {
							String deccoOrderId = dec(coOrderId);
							LogUtil.v("游戏启动解密后的coOrderId为: " + deccoOrderId);
							// dec returns "" when decryption throws, so "" here marks a failed
							// decryption; the matching Google item is still consumed so it does
							// not stay owned, and the row is only logged, not checked with the
							// server.
							if ("".equals(deccoOrderId)) {
								if (inventory != null) {
									Purchase purchase = inventory.getPurchase(list.get(i).getSku());
									consume(list.get(i), purchase);
								}
								ErrorInfo mErrorInfo = new ErrorInfo(mContext);
								String log = mErrorInfo.getLog(list.get(i).getUid(), list.get(i).getLnid(),
										dec(list.get(i).getCoOrderId()), list.get(i).getMode(), list.get(i).getCoin(),
										list.get(i).getProduct(), dec(list.get(i).getAmount()), list.get(i).getSku(),
										list.get(i).getClient_id(), list.get(i).getPayMent(), list.get(i).getPayStatus(),
										list.get(i).getReason(), list.get(i).getServerId(),
										dec(list.get(i).getTransactionId()),
										"补单： 谷歌有未消耗商品，数据库有支付成功数据，但是coOrderId字段解密失败");
								PushExceptionLog.sendExceptionLog(log);
							} else {
								PurchaseInfo info = list.get(i);
								HashMap<String,Object>map = new HashMap<String, Object>();
								map.put("gameId", GameUtil.GAME_ID);
								map.put("coOrderId", deccoOrderId);
								// The request runs asynchronously, and each row gets its own
								// callback object carrying that row and the shared Inventory.
								RequestTask request = new RequestTask(mContext, map, false, new UnConsumeCallback(inventory, info), GameUtil.CHECK_ORDER, null);
								request.execute("");
							}
						} else {
							// A blank coOrderId gets the same treatment as a failed decryption:
							// the owned item is consumed and the row is only logged.
							if (inventory != null) {
								Purchase purchase = inventory.getPurchase(list.get(i).getSku());
								consume(list.get(i), purchase);
							}
							ErrorInfo mErrorInfo = new ErrorInfo(mContext);
							String log = mErrorInfo.getLog(list.get(i).getUid(), list.get(i).getLnid(),
									dec(list.get(i).getCoOrderId()), list.get(i).getMode(), list.get(i).getCoin(),
									list.get(i).getProduct(), dec(list.get(i).getAmount()), list.get(i).getSku(),
									list.get(i).getClient_id(), list.get(i).getPayMent(), list.get(i).getPayStatus(),
									list.get(i).getReason(), list.get(i).getServerId(),
									dec(list.get(i).getTransactionId()),
									"补单： 谷歌有未消耗商品，数据库有支付成功数据，但是coOrderId字段为空值");
							PushExceptionLog.sendExceptionLog(log);
						}

					}
				}
			} else if (msg.what == NOUNCONSUME_WHAT) { 
				// 谷歌没有未消耗的商品,数据库记录未消耗的商品
				LogUtil.i("NOUNCONSUME_WHAT list.size: " + list.size());
				for (int i = 0; i < list.size(); i++) {
					String coOrderId = list.get(i).getCoOrderId();
					if (coOrderId != null && !"".equals(coOrderId.trim())) {
						String deccoOrderId = dec(coOrderId);
						LogUtil.v("游戏启动解密后的coOrderId为: " + deccoOrderId);
						if ("".equals(deccoOrderId)) {
							ErrorInfo mErrorInfo = new ErrorInfo(mContext);
							String log = mErrorInfo.getLog(list.get(i).getUid(), list.get(i).getLnid(),
									dec(list.get(i).getCoOrderId()), list.get(i).getMode(), list.get(i).getCoin(),
									list.get(i).getProduct(), dec(list.get(i).getAmount()), list.get(i).getSku(),
									list.get(i).getClient_id(), list.get(i).getPayMent(), list.get(i).getPayStatus(),
									list.get(i).getReason(), list.get(i).getServerId(),
									dec(list.get(i).getTransactionId()),
									"补单： 谷歌没有需要消耗的商品，数据库有支付成功数据，但是coOrderId字段解密失败");
							PushExceptionLog.sendExceptionLog(log);
						} else {
							ErrorInfo mErrorInfo = new ErrorInfo(mContext);
							String log = mErrorInfo.getLog(list.get(i).getUid(), list.get(i).getLnid(),
									dec(list.get(i).getCoOrderId()), list.get(i).getMode(), list.get(i).getCoin(),
									list.get(i).getProduct(), dec(list.get(i).getAmount()), list.get(i).getSku(),
									list.get(i).getClient_id(), list.get(i).getPayMent(), list.get(i).getPayStatus(),
									list.get(i).getReason(), list.get(i).getServerId(),
									dec(list.get(i).getTransactionId()),
									"补单： 谷歌没有需要消耗的商品，数据库有支付成功数据");
							PushExceptionLog.sendExceptionLog(log);
							PurchaseInfo info = list.get(i);
							HashMap<String,Object>map = new HashMap<String, Object>();
							map.put("gameId", GameUtil.GAME_ID);
							map.put("coOrderId", deccoOrderId);
							RequestTask request = new RequestTask(mContext, map, false, new NoUnConsumeCallback(info), GameUtil.CHECK_ORDER, null);
							request.execute("");
						}
					} else {
						ErrorInfo mErrorInfo = new ErrorInfo(mContext);
						String log = mErrorInfo.getLog(list.get(i).getUid(), list.get(i).getLnid(),
								dec(list.get(i).getCoOrderId()), list.get(i).getMode(), list.get(i).getCoin(),
								list.get(i).getProduct(), dec(list.get(i).getAmount()), list.get(i).getSku(),
								list.get(i).getClient_id(), list.get(i).getPayMent(), list.get(i).getPayStatus(),
								list.get(i).getReason(), list.get(i).getServerId(), dec(list.get(i).getTransactionId()),
								"补单: 谷歌没有需要消耗的商品，数据库有支付成功数据，但是coOrderId字段为空");
						PushExceptionLog.sendExceptionLog(log);
					}
				}
			} else if (msg.what == CONSUME_WHAT) {
				// 有未消耗的订单，数据库没有数据
				if (unConsume != null&&unConsume.size()>0) {
					// Google owns these purchases but no database row matched any of them, so each
					// one is verified on its own worker thread through vertifyGoogleOrder.
					for (Purchase purchase : unConsume) {
						LogUtil.v("需要消费的sku: "+purchase.getSku());
						LogUtil.v("有未消耗订单，数据库没有找到数据");
						vertifyGoogleOrder(purchase);
					}
				}
			} else if (msg.what == 0) { // 谷歌验证订单失败
				LogUtil.i("链接错误 ");
				try {
					Toast.makeText(mContext, MResource.getIdByName(mContext,"string", "link_error"), Toast.LENGTH_SHORT).show();
				} catch (NotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Bundle bundle = msg.getData();
				PurchaseInfo mPurchaseInfo = (PurchaseInfo) bundle.getSerializable("purchase");
				if (mPurchaseInfo != null) {
					ErrorInfo mErrorInfo = new ErrorInfo(mContext);
					String log = mErrorInfo.getLog(mPurchaseInfo.getUid(),mPurchaseInfo.getLnid(),
							dec(mPurchaseInfo.getCoOrderId()),
							mPurchaseInfo.getMode(),mPurchaseInfo.getCoin(),
							mPurchaseInfo.getProduct(),dec(mPurchaseInfo.getAmount()),
							mPurchaseInfo.getSku(),mPurchaseInfo.getClient_id(),
							mPurchaseInfo.getPayMent(),mPurchaseInfo.getPayStatus(),
							mPurchaseInfo.getReason(), mPurchaseInfo.getServerId(),
							dec(mPurchaseInfo.getTransactionId()),
									"补单： 链接错误，刷单工具进行刷单");
					PushExceptionLog.sendExceptionLog(log);
				}
				if (msg.obj != null) {
					Purchase purchase = (Purchase) msg.obj;
					consume(mPurchaseInfo, purchase);
				}
			} else if (msg.what == 1) { // 订单正确
				LogUtil.i("订单正确 ");
				Bundle bundle = msg.getData();
				PurchaseInfo mPurchaseInfo = (PurchaseInfo) bundle.getSerializable("purchase");
				if (msg.obj != null) {
					Purchase purchase = (Purchase) msg.obj;
					payCallback(mPurchaseInfo, purchase);
				} else {
					payCallback(mPurchaseInfo, null);
				}
			} else if (msg.what == 2) {
				LogUtil.e("PayListener网络连接异常");
				Toast.makeText(mContext, "网络连接错误，请稍后再试", Toast.LENGTH_LONG).show();
			} else if (msg.what == OTHER_PAY) {
				// 非谷歌支付，数据库有订单数据
				if (list != null&&list.size()>0) {
					// Rows from queryOtherPay follow the same decrypt-or-log pattern, but they go
					// to OtherPayCallback and nothing is consumed at Google.
					for (PurchaseInfo info : list) {
						String coOrderId = info.getCoOrderId();
						if (coOrderId != null && !"".equals(coOrderId.trim())) {
							String deccoOrderId = dec(coOrderId);
							LogUtil.v("游戏启动解密后的coOrderId为: " + deccoOrderId);
							if ("".equals(deccoOrderId)) {
								ErrorInfo mErrorInfo = new ErrorInfo(mContext);
								String log = mErrorInfo.getLog(info.getUid(), 
										info.getLnid(), dec(info.getCoOrderId()),
										info.getMode(), info.getCoin(),
										info.getProduct(), 
										dec(info.getAmount()), 
										info.getSku(), 
										info.getClient_id(), 
										info.getPayMent(), 
										info.getPayStatus(), 
										info.getReason(), 
										info.getServerId(), 
										dec(info.getTransactionId()),
										"补单: 支付宝或者贝宝，数据库有支付成功数据，但是coOrderId字段解密失败");
								PushExceptionLog.sendExceptionLog(log);
							} else {
								ErrorInfo mErrorInfo = new ErrorInfo(mContext);
								String log = mErrorInfo.getLog(info.getUid(), 
										info.getLnid(), dec(info.getCoOrderId()),
										info.getMode(), info.getCoin(),
										info.getProduct(), 
										dec(info.getAmount()), 
										info.getSku(), 
										info.getClient_id(), 
										info.getPayMent(), 
										info.getPayStatus(), 
										info.getReason(), 
										info.getServerId(), 
										dec(info.getTransactionId()),
										"补单： 支付宝或者贝宝，数据库有支付成功数据");
								PushExceptionLog.sendExceptionLog(log);
								
								HashMap<String,Object>map = new HashMap<String, Object>();
								map.put("gameId", GameUtil.GAME_ID);
								map.put("coOrderId", deccoOrderId);
								RequestTask request = new RequestTask(mContext, map, false, new OtherPayCallback(info), GameUtil.CHECK_ORDER, null);
								request.execute("");
							}
						} else {
							ErrorInfo mErrorInfo = new ErrorInfo(mContext);
							String log = mErrorInfo.getLog(info.getUid(), 
									info.getLnid(), dec(info.getCoOrderId()),
									info.getMode(), info.getCoin(),
									info.getProduct(), 
									dec(info.getAmount()), 
									info.getSku(), 
									info.getClient_id(), 
									info.getPayMent(), 
									info.getPayStatus(), 
									info.getReason(), 
									info.getServerId(), 
									dec(info.getTransactionId()),
									"补单: 支付宝或者贝宝，数据库有支付成功数据，但是coOrderId字段为空");
							PushExceptionLog.sendExceptionLog(log);
						}
					}
				}
			} else if (msg.what == UNINSTALL_PLAYSTORE) {
				LogUtil.i("设备没有安装谷歌商店");
				// 查询是否有支付宝或者贝宝的数据
				queryOtherPay();
			} else if (msg.what == INSTALL_PLAYSTORE) {
				// The helper is created on the handler thread; a failed setup falls back to
				// queryOtherPay, and a successful one queries the inventory, whose answer arrives
				// in mGotInventoryListener.
				LogUtil.i("设备安装了谷歌商店");
				mHelper = new IabHelper(mContext, GameUtil.base64EncodedPublicKey);
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
						if (!result.isSuccess()) {
							queryOtherPay();
						} else {
							// mHelper can already have been disposed and nulled by
							// payListenerOnDestroy between the setup request and this callback.
							if (mHelper != null) {
								// 查询商品买过多少
								LogUtil.v("开始查询商品");
								mHelper.queryInventoryAsync(mGotInventoryListener);
							}
						}
					}
				});
			} else if (msg.what == ORDER_ERROR) {
				// 谷歌订单验证失败，消耗此订单
				if (msg.obj != null) {
					// The verification service rejected the purchase, or the Google hosts resolved
					// to loopback; it is consumed with a null row, so no database row is deleted.
					Purchase purchase = (Purchase) msg.obj;
					consume(null, purchase);
				}
			} else if (msg.what == ORDER_RIGHT) {
				// 谷歌订单验证成功，进行线下补单
				if (msg.obj != null) {
					// A verified purchase with no local row is credited through appendPay, and the
					// log records mode "1" with the Google order id and the raw purchase JSON.
					Purchase purchase = (Purchase) msg.obj;
					appendPay(purchase);
					ErrorInfo mErrorInfo = new ErrorInfo(mContext);
					String log = mErrorInfo.getLog("", "", "",
							"1", "", "",
							"", purchase.getSku(), "",
							"", "", "", "",
							purchase.getOrderId(),
							"补单： 进行线下补单:  "+purchase.getOriginalJson());
					PushExceptionLog.sendExceptionLog(log);
				}
			}
		}
	}

	/**
	 * 谷歌有未消耗的商品，查询数据库中对应的订单
	 */
	private void queryDb(Inventory inventory, int i, String orderId) {
		// Runs on the worker thread started in mGotInventoryListener; index i must point at the
		// same purchase in getAllOwnedSkus() and in unConsume, and the caller passes
		// unConsume.get(i).getOrderId() as orderId.
		LogUtil.d("启动游戏queryDb");
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Rows are looked up by sku, by the MD5 of the AES-encrypted Google order id, and by the
		// current uid and lnid, so an order id "A" matches only rows stored under
		// md5Sign(aes("A")) for this player.
		Cursor cursor = DBDao.queryGooglePay(db, inventory.getAllOwnedSkus().get(i), MD5Utils.md5Sign(aes(unConsume.get(i).getOrderId())), uid, lnid);
		LogUtil.d("启动游戏  未提交谷歌订单: " + unConsume.get(i).getOrderId());
		while (cursor.moveToNext()) {
			LogUtil.i("数据库找到数据: " + cursor.getString(cursor.getColumnIndex("product")));
			PurchaseInfo purchase = new PurchaseInfo();
			purchase.setUid(cursor.getString(cursor.getColumnIndex("uid")));
			purchase.setSku(cursor.getString(cursor.getColumnIndex("sku")));
			purchase.setServerId(cursor.getString(cursor.getColumnIndex("serverid")));
			purchase.setProduct(cursor.getString(cursor.getColumnIndex("product")));
			purchase.setLnid(cursor.getString(cursor.getColumnIndex("lnid")));
			purchase.setMode(cursor.getString(cursor.getColumnIndex("mode")));
			purchase.setCoOrderId(cursor.getString(cursor.getColumnIndex("coorderid")));
			purchase.setEncode_coOrderId(cursor.getString(cursor.getColumnIndex("encode_coorderid")));
			purchase.setCoin(cursor.getString(cursor.getColumnIndex("coin")));
			purchase.setClient_id(cursor.getString(cursor.getColumnIndex("clientid")));
			purchase.setAmount(cursor.getString(cursor.getColumnIndex("amount")));
			purchase.setPayStatus(cursor.getString(cursor.getColumnIndexOrThrow("requestStatus")));
			// The stored transaction id is replaced by a freshly encrypted copy of the Google
			// order id, so later calls to dec(getTransactionId()) yield that order id.
			String transactionId =  aes(orderId);
			String encodeTransactionId = MD5Utils.md5Sign(transactionId);
			purchase.setTransactionId(transactionId);
			purchase.setEncode_transactionId(encodeTransactionId);
			purchase.setPayMent(cursor.getString(cursor.getColumnIndex("isPayment")));
			purchase.setReason(cursor.getString(cursor.getColumnIndex("reason")));
			purchase.setOriginalJson(cursor.getString(cursor.getColumnIndexOrThrow("originaljson")));
			purchase.setSignture(cursor.getString(cursor.getColumnIndexOrThrow("signture")));
			purchase.setCurrentTime(cursor.getString(cursor.getColumnIndex("current_time")));
			// Every matching row is appended, so one owned purchase can add several rows to list.
			list.add(purchase);
			ErrorInfo mErrorInfo = new ErrorInfo(mContext);
			String log = mErrorInfo.getLog(purchase.getUid(), purchase.getLnid(),
					dec(purchase.getCoOrderId()), 
					purchase.getMode(), purchase.getCoin(), purchase.getProduct(),
					dec(purchase.getAmount()), purchase.getSku(), 
					purchase.getClient_id(), purchase.getPayMent(), purchase.getPayStatus(), 
					purchase.getReason(), purchase.getServerId(), 
					dec(purchase.getTransactionId()), "补单： 谷歌有需要消费的商品，数据库中有需要消费的订单");
			PushExceptionLog.sendExceptionLog(log);
		}
		// Each openDatabase here is paired with closeDatabase, so the shared handle is released
		// after every query.
		if (cursor != null) {
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * 谷歌没有需要消耗的商品，查询数据库中需要补单的数据
	 */
	private void queryNoUnConsumeGoods() {
		// Runs on its own thread; it reads rows that need reissuing, keeps those with
		// requestStatus "2" or "3", and posts NOUNCONSUME_WHAT if any were kept.
		new Thread() {
			public void run() {
				super.run();
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				Cursor cursor = DBDao.queryNoUnconsumeGoodsButQueryGooglePay(db, uid, lnid);
				LogUtil.i("查询到的数量: " + cursor.getCount());
				while (cursor.moveToNext()) {
					LogUtil.i("数据库找到数据");
					PurchaseInfo purchase = new PurchaseInfo();
					String requestStatus = cursor.getString(cursor.getColumnIndex("requestStatus"));

					purchase.setUid(cursor.getString(cursor.getColumnIndex("uid")));
					purchase.setSku(cursor.getString(cursor.getColumnIndex("sku")));
					purchase.setServerId(cursor.getString(cursor.getColumnIndex("serverid")));
					purchase.setProduct(cursor.getString(cursor.getColumnIndex("product")));
					purchase.setLnid(cursor.getString(cursor.getColumnIndex("lnid")));
					purchase.setMode(cursor.getString(cursor.getColumnIndex("mode")));
					purchase.setCoOrderId(cursor.getString(cursor.getColumnIndex("coorderid")));
					purchase.setCoin(cursor.getString(cursor.getColumnIndex("coin")));
					purchase.setClient_id(cursor.getString(cursor.getColumnIndex("clientid")));
					purchase.setAmount(cursor.getString(cursor.getColumnIndex("amount")));
					purchase.setPayStatus(cursor.getString(cursor.getColumnIndexOrThrow("requestStatus")));
					purchase.setTransactionId(cursor.getString(cursor.getColumnIndexOrThrow("transaction_id")));
					purchase.setPayMent(cursor.getString(cursor.getColumnIndex("isPayment")));
					purchase.setReason(cursor.getString(cursor.getColumnIndex("reason")));
					purchase.setOriginalJson(cursor.getString(cursor.getColumnIndexOrThrow("originaljson")));
					purchase.setSignture(cursor.getString(cursor.getColumnIndexOrThrow("signture")));
					purchase.setCurrentTime(cursor.getString(cursor.getColumnIndex("current_time")));
					// Status "1" rows are skipped here, and rows with any value other than "1",
					// "2" or "3" are dropped as well.
					if ("1".equals(requestStatus)) { // 不处理
						LogUtil.v("支付状态为1");
					} else if ("2".equals(requestStatus) || "3".equals(requestStatus)) { // 需要提交支付回调接口或者需要验证
						// googlePay needs the signature, the original JSON and the transaction id,
						// so a row is kept only when all three decrypt to non-empty strings.
						if (!"".equals(dec(purchase.getSignture()))
								&& !"".equals(dec(purchase.getOriginalJson()))
								&&!"".equals(dec(purchase.getTransactionId()))) {
							list.add(purchase);
						}
					} 
				}
				if (cursor != null) {
					cursor.close();
				}
				DatabaseManager.getInstance().closeDatabase();
				// With nothing to reissue, the Google helper is released first and the non-Google
				// rows are then checked.
				if (list != null && list.size() > 0) {
					Message msg = handler.obtainMessage();
					msg.what = NOUNCONSUME_WHAT;
					handler.sendMessage(msg);
				} else {
					// 注销
					payListenerOnDestroy();
					queryOtherPay();
				}
			}
		}.start();

	}

	/**
	 * 查询其他支付方式的订单
	 */
	private void queryOtherPay() {
		// Runs on a worker thread and starts with a new list, so any Google rows gathered before
		// are dropped from this pass.
		new Thread() {
			public void run() {
				super.run();
				LogUtil.i("查询其他支付方式");
				list = new ArrayList<PurchaseInfo>();
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				Cursor cursor = DBDao.queryOtherPay(db, uid, lnid);
				LogUtil.i("其他支付方式数据库数量： "+cursor.getCount());
				while (cursor.moveToNext()) {
					PurchaseInfo purchase = new PurchaseInfo();
					// Transaction id, original JSON and signature are not read for these rows,
					// because OtherPayCallback never verifies them with Google.
					purchase.setUid(cursor.getString(cursor.getColumnIndex("uid")));
					purchase.setSku(cursor.getString(cursor.getColumnIndex("sku")));
					purchase.setServerId(cursor.getString(cursor.getColumnIndex("serverid")));
					purchase.setProduct(cursor.getString(cursor.getColumnIndex("product")));
					purchase.setLnid(cursor.getString(cursor.getColumnIndex("lnid")));
					purchase.setMode(cursor.getString(cursor.getColumnIndex("mode")));
					purchase.setCoOrderId(cursor.getString(cursor.getColumnIndex("coorderid")));
					purchase.setCoin(cursor.getString(cursor.getColumnIndex("coin")));
					purchase.setClient_id(cursor.getString(cursor.getColumnIndex("clientid")));
					purchase.setAmount(cursor.getString(cursor.getColumnIndex("amount")));
					purchase.setPayStatus(cursor.getString(cursor.getColumnIndexOrThrow("requestStatus")));
					purchase.setPayMent(cursor.getString(cursor.getColumnIndex("isPayment")));
					purchase.setReason(cursor.getString(cursor.getColumnIndex("reason")));
					purchase.setCurrentTime(cursor.getString(cursor.getColumnIndex("current_time")));
					list.add(purchase);
				}
				if (cursor != null) {
					cursor.close();
				}
				DatabaseManager.getInstance().closeDatabase();
				// OTHER_PAY is posted only when at least one row was found; an empty result ends
				// the check silently.
				if (list != null&&list.size()!=0) {
					handler.sendEmptyMessage(OTHER_PAY);
				}
			};
		}.start();
	}

	/**
	 * 谷歌订单验证正确后，到服务器进行线下补单
	 */
	private void appendPay(final Purchase purchase) {
		// Builds a signed GET request that asks the server to credit a verified Google purchase
		// with no local row, using a newly made coorder id and the Google order id as gid.
		final String sku = purchase.getSku();
		String coorderId = getCoorderId();
		final String transactionId = purchase.getOrderId();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("gameid", GameUtil.GAME_ID);
		map.put("userid", lnid);
		map.put("roleid", uid);
		map.put("serverid", serverid);
		map.put("androidfix", "1");
		map.put("amount", null);
		map.put("product", null);
		map.put("sku", sku);
		map.put("coorderid", coorderId);
		map.put("gid", transactionId);
		// Signing sorts the entries by key: amount, androidfix, coorderid, gameid, gid, product,
		// roleid, serverid, sku, userid. The values are joined in that order, with each null value
		// written as "null", so the string starts "null1" followed by the coorder id.
		List<Map.Entry<String, String>> info = new ArrayList<Map.Entry<String, String>>(
				map.entrySet());
		// 按参数名排序后拼接参数值生成签名
		Collections.sort(info,
				new Comparator<Map.Entry<String, String>>() {
					@Override
					public int compare(Map.Entry<String, String> o1,
							Map.Entry<String, String> o2) {
						return o1.getKey()
								.compareTo(o2.getKey());
					}
				});
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < info.size(); i++) {
			buffer.append(info.get(i).getValue());
		}
		LogUtil.i("拼接字符: " + buffer.toString());
		// The field key goes after the joined values and before MD5, so the sign depends on both
		// the parameters and that value.
		buffer.append(key);
		String sign = MD5Utils.md5Sign(buffer.toString());
		map.put("sign", sign);
		// The query string follows HashMap iteration order rather than the sorted order and
		// includes sign; the values are appended without URL encoding.
		StringBuilder builder = new StringBuilder();
		builder.append("?");
		for (Map.Entry<String, String> entry : map.entrySet()) {
			builder.append(entry.getKey()).append("=")
					.append(entry.getValue()).append("&");
		}
		// Removes the trailing "&" left by the loop.
		builder.deleteCharAt(builder.length() - 1);
		final String url = GameUtil.LOSS_BILL_URL + builder.toString();
		LogUtil.i("补单地址： " + url);
		// Built on the handler thread because appendPay is called from MyHandler, so the result
		// comes back there; SUCCESS goes to reissueResult, and FAILURE only shows "401".
		ThreadTask  task = new ThreadTask(url, new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == ThreadTask.SUCCESS){
					String result = (String) msg.obj;
					reissueResult(result, purchase);
				}else if(msg.what == ThreadTask.FAILURE){
					Toast.makeText(mContext, "401", Toast.LENGTH_SHORT).show();
				}
			};
		});
		task.executeGet();
	}

	/**
	 * Parses the reissue answer: Status "1", or Code "404" or "405", counts as settled and the
	 * purchase is consumed without a row. Anything else shows a toast and leaves the purchase
	 * owned, so the next start will try it again.
	 */
	private void reissueResult(String result, Purchase purchase) {
		LogUtil.i("补单结果 ： " + result);
		try {
			JSONObject jo = new JSONObject(result);
			String status = jo.optString("Status");
			String code = jo.optString("Code");
			if (status.equals("1")) {
				consume(null, purchase); // 补单成功不进行刷单
			} else {
				if (code.equals("405") || code.equals("404")) {
					consume(null, purchase); // 补单成功不进行刷单
				} else {
					try {
						Toast.makeText(mContext, MResource.getIdByName(mContext, "string","order_consume_failue"), Toast.LENGTH_SHORT).show();
					} catch (NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			LogUtil.i("补单json异常: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Sets the static callback used by requestResult, and it replaces any listener set earlier.
	 */
	public static void setOnCloseListener(OnPayListener onPayListeners) {
		onPayListener = onPayListeners;
	}

	/**
	 * Must be called on a thread with a Looper, since MyHandler binds to it here and all posted
	 * messages are handled there.
	 */
	public PayListener(Context mContext) {
		this.mContext = mContext;
		handler = new MyHandler();
	}

	/**
	 * Joins game id, Unix seconds, lnid, serverid and uid with underscores; for example, game "g"
	 * at second 1234 with lnid "L", serverid "S" and uid "U" gives "g_1234_L_S_U", so two calls in
	 * the same second give the same id.
	 */
	private String getCoorderId() {
		String time = String.valueOf(System.currentTimeMillis()/1000);
		String coorderId = GameUtil.GAME_ID + "_" + time + "_"
				+ lnid + "_"
				+ serverid + "_"
				+ uid;
		LogUtil.i("订单 号: " + coorderId);
		return coorderId;
	}

	/**
	 * Any exception from AESEncode yields "", which the callers treat as the sign of a failed
	 * decryption.
	 */
	private String dec(String enc) {
		String s = "";
		try {
			AESEncode aes = new AESEncode();
			s = aes.decrypt(enc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * Mirror of dec: returns "" when encryption throws, which would also change the hash used in
	 * queryDb.
	 */
	private String aes(String coorderid) {
		String s = "";
		try {
			AESEncode aes = new AESEncode();
			s = aes.encrypt(coorderid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * 进入游戏谷歌验证订单
	 */
	private void vertifyGoogleOrder(final Purchase purchase) {
		// Runs on a worker thread. If either Google host resolves to a loopback address it posts
		// ORDER_ERROR without any network call; otherwise it posts the signature, data and key to
		// GOOGLE_ORDER_CHECK and maps status "0" or "1" to ORDER_ERROR or ORDER_RIGHT.
		if (purchase != null) {
			final HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("signture", purchase.getSignature());
			map.put("data", purchase.getOriginalJson());
			map.put("key", GameUtil.base64EncodedPublicKey);
			new Thread() {
				public void run() {
					super.run();
					try {
						// 谷歌地址被解析到本机时视为验证失败
						InetAddress inet1 = InetAddress.getByName(googleHost1);
				        InetAddress inet2 = InetAddress.getByName(googleHost2);
				        String ip1 = inet1.getHostAddress();
				        String ip2 = inet2.getHostAddress();
				        if (!ip1.startsWith("127") && !ip2.startsWith("127")) {
				        	LogUtil.i("验证谷歌地址正确");
				        	ArrayList<NameValuePair> pair = new ArrayList<NameValuePair>();
							for (Map.Entry<String, Object> entry : map.entrySet()) {
								pair.add(new BasicNameValuePair(entry.getKey(), (String) entry.getValue()));
							}
							HttpClient client = new DefaultHttpClient();
							HttpPost post = new HttpPost(GameUtil.GOOGLE_ORDER_CHECK);
							post.setEntity(new UrlEncodedFormEntity(pair, "utf-8"));
							HttpResponse response = client.execute(post);
							// A non-200 answer, or a status other than "0" or "1", posts nothing,
							// so the purchase stays owned and unverified.
							if (response.getStatusLine().getStatusCode() == 200) {
								String result = EntityUtils.toString(response.getEntity(), "utf-8");
								JSONObject jo = new JSONObject(result);
								String status = jo.optString("status");
								if ("0".equals(status)) {
									LogUtil.i("验证谷歌订单错误");
									Message msg = handler.obtainMessage();
									msg.obj = purchase;
									msg.what = ORDER_ERROR;
									handler.sendMessage(msg);
								} else if ("1".equals(status)) {
									LogUtil.i("验证谷歌订单正确");
									Message msg = handler.obtainMessage();
									msg.obj = purchase;
									msg.what = ORDER_RIGHT;
									handler.sendMessage(msg);
								}
							}
				        } else {
				        	LogUtil.i("验证谷歌地址错误 ip1: "+ip1+" ip2: "+ip2);
				        	Message msg = handler.obtainMessage();
							msg.obj = purchase;
							msg.what = ORDER_ERROR;
							handler.sendMessage(msg);
				        }
						
					} catch (Exception e) {
						// A DNS, HTTP or JSON exception posts code 2, which only shows the network
						// toast.
						handler.sendEmptyMessage(2);
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * 进入游戏谷歌验证订单
	 */
	private void googlePay(final PurchaseInfo info,final Purchase purchase) {
		// Builds the verification request from the live Purchase when there is one, otherwise from
		// the row's decrypted signature and JSON; if both are null, only the key is sent.
		final HashMap<String, Object> map = new HashMap<String, Object>();
		if (purchase != null) {
			map.put("signture", purchase.getSignature());
			map.put("data", purchase.getOriginalJson());
		} else if (info != null) {
			map.put("signture", dec(info.getSignture()));
			map.put("data", dec(info.getOriginalJson()));
		}
		map.put("key", GameUtil.base64EncodedPublicKey);
		// Results go back as code 0 or 1, with the row in the Bundle under "purchase" and the
		// Purchase in msg.obj when present, which the handler branches read back.
		new Thread() {
			public void run() {
				super.run();
				ArrayList<NameValuePair> pair = new ArrayList<NameValuePair>();
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					pair.add(new BasicNameValuePair(entry.getKey(), (String) entry.getValue()));
				}
				try {
					HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(GameUtil.GOOGLE_ORDER_CHECK);
					post.setEntity(new UrlEncodedFormEntity(pair, "utf-8"));
					HttpResponse response = client.execute(post);
					if (response.getStatusLine().getStatusCode() == 200) {
						String result = EntityUtils.toString(response.getEntity(), "utf-8");
						JSONObject jo = new JSONObject(result);
						String status = jo.optString("status");
						if ("0".equals(status)) {
							Message msg = handler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putSerializable("purchase", info);
							msg.setData(bundle);
							msg.what = 0;
							if (purchase != null) {
								msg.obj = purchase;
							}
							handler.sendMessage(msg);
						} else if ("1".equals(status)) {
							Message msg = handler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putSerializable("purchase", info);
							msg.setData(bundle);
							msg.what = 1;
							if (purchase != null) {
								msg.obj = purchase;
							}
							handler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					// Any failure, including HTTP and JSON errors, becomes code 2 without logging
					// the exception.
					handler.sendEmptyMessage(2);
					
				}
			}
		}.start();
	}
	/**
	 * 删除数据库
	 */
	private void delDb(String coOrderId) {
		// Callers pass the coOrderId as stored, still encrypted, and rows are deleted by its MD5
		// hash; a count of 0 is only logged.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		int del = DBDao.delPay(db, MD5Utils.md5Sign(coOrderId));
		if (del > 0) {
			LogUtil.i("删除数据成功: " + del);
		} else {
			LogUtil.i("删除数据失败 ");
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * 验证支付回调接口 补单，这里用的是补单后的orderid，如果是支付宝补单补的，orderId可能为null或者""
	 */
	private void payCallback(PurchaseInfo info, Purchase purchase) {
		// Reports a paid order to SECOND_REQUEST as a delivery that was fixed up later ("Isfix"
		// "1"). Amount and coorder id are decrypted first, and the Orderinfo string is built by
		// GameUtil.spliceParam.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Success", "1");
		map.put("Mode", info.getMode());
		map.put("Coin", info.getCoin());
		map.put("Product", info.getProduct());
		map.put("Uid", info.getUid());
		LogUtil.v("提交订单："+dec(info.getCoOrderId()));
		LogUtil.v("提交金额："+dec(info.getAmount()));
		map.put("Amount", dec(info.getAmount()));
		map.put("Coorderid", dec(info.getCoOrderId()));
		map.put("Sku", info.getSku());
		map.put("Lnid", info.getLnid());// 聚合ID
		map.put("Client_id", info.getClient_id());// 客户端ID
		map.put("Isfix", "1"); // 是否汇报补单
		map.put("Gorid", dec(info.getTransactionId())); // 谷歌订单号 或者debug订单号
		map.put("Ctext", "");
		LogUtil.v("ServerId："+info.getServerId());
		map.put("ServerId", info.getServerId());// 服务器ID
		// The branch sets the final Gorid: for mode "1" it takes the live purchase's order id,
		// else googleOrder, else the decrypted transaction id; other modes send "".
		if (info.getMode().equals("1")) { // 谷歌补单
			if (purchase != null) {
				map.put("Gorid", purchase.getOrderId());
			} else if (googleOrder != null) {
				map.put("Gorid", googleOrder);
			}else{
				map.put("Gorid", dec(info.getTransactionId()));
			}
		} else { // 其他计费点传"" 空串
			map.put("Gorid", "");
		}
		String Orderinfo = GameUtil.spliceParam(map);
		
		HashMap<String,Object> param = new HashMap<String, Object>();
		param.put("Orderinfo", Orderinfo);
		// The callback receives the raw response, and requestResult decides whether to consume,
		// delete or only show a toast.
		RequestTask task = new RequestTask(mContext, param, false, new UICallback() {
			
			@Override
			public void callback(Object result) {
				requestResult((String)result, info, purchase);
			}
		}, GameUtil.SECOND_REQUEST, null);
		task.execute("");	
	}

	/**
	 * 处理服务器补单接口的返回结果
	 */
	private void requestResult(String result, PurchaseInfo info,
			Purchase purchase) {
		// An empty answer posts code 2 and changes nothing; any other answer is logged before it
		// is parsed.
		if (result != null && !"".equals(result.trim())) {
			ErrorInfo mErrorInfo = new ErrorInfo(mContext);
			String log = mErrorInfo.getLog(info.getUid(), info.getLnid(),
					dec(info.getCoOrderId()), info.getMode(), info.getCoin(),
					info.getProduct(), dec(info.getAmount()),
					info.getSku(), info.getClient_id(), info.getPayMent(),
					info.getPayStatus(), info.getReason(),
					info.getServerId(), dec(info.getTransactionId()),
					"补单: 提交服务器请求发货结果： " + result);
			PushExceptionLog.sendExceptionLog(log);
			LogUtil.v("服务器返回数据 : " + result);
			
			try {
				// Missing Status or Code keys lead to an exception, which the outer catch
				// swallows, so such answers change no state.
				HashMap<String, String> requestStatus = JSONParseUtil.requestParse(new JSONObject(result));
				if (requestStatus.get("Status").equals("1")) {
					// On success, Google rows are consumed, and GoogleConsumeListener then deletes
					// the row; other modes delete the row at once. The analytics event then gets
					// the stored amount string as it is.
					if (info!=null&&info.getMode().equals("1")) { // 谷歌补单,提交到服务器
						if (mHelper != null && purchase != null) {
							consume(info, purchase); // 服务器回调成功后删除本地数据
						}
					} else if(info!=null&&!info.getMode().equals("1")){ // 其他补单 提交到服务器
						delDb(info.getCoOrderId()); // 本地数据库删除服务器回调成功的订单
					}
					// 统计用户的充值总额
					AppsFlyerLib.sendTrackingWithEvent(mContext,
							"purchase", info.getAmount());
					// The game is notified only on Status "1"; codes 409 and 466 settle the order
					// locally without this call.
					onPayListener.onCallBack(); // 补单成功，回调游戏
				} else {
					// Codes 401, 402, 403, 406 and 407 only show the code as a toast, so the order
					// stays pending for the next start.
					if (requestStatus.get("Code").equals("401")) {
						try {
							Toast.makeText(mContext, requestStatus.get("Code"),
									Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (requestStatus.get("Code").equals("402")) {
						try {
							Toast.makeText(mContext, requestStatus.get("Code"),
									Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (requestStatus.get("Code").equals("403")) {
						try {
							Toast.makeText(mContext, requestStatus.get("Code"),
									Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (requestStatus.get("Code").equals("406")) {
						try {
							Toast.makeText(mContext, requestStatus.get("Code"),
									Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (requestStatus.get("Code").equals("407")) {
						try {
							Toast.makeText(mContext, requestStatus.get("Code"),
									Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (requestStatus.get("Code").equals("409")) {
						try {
							Toast.makeText(mContext, requestStatus.get("Code"),
									Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// 409 means the order was already delivered, so it is settled locally the
						// same way as a success.
						LogUtil.e("PayListener已经补过单");
						if (info.getMode().equals("1")) { // 谷歌补单
							if (mHelper != null && purchase != null) {
								consume(info, purchase); // 服务器回调成功后删除本地数据
							}
						} else {
							delDb(info.getCoOrderId()); // 本地数据库删除服务器回调成功的订单
						}
					} else if (requestStatus.get("Code").equals("466")) {
						try {
							Toast.makeText(mContext, requestStatus.get("Code"),
									Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// 466 is also settled locally, with consumption for Google rows and
						// deletion for the others.
						LogUtil.e("PayListener黑名单订单消费失败");
						if (info.getMode().equals("1")) { // 谷歌补单
							if (mHelper != null && purchase != null) {
								consume(info, purchase); // 服务器回调成功后删除本地数据
							}
						} else {
							delDb(info.getCoOrderId()); // 本地数据库删除服务器回调成功的订单
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			LogUtil.i("服务器返回数据requestResult： " + result);
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Answers the inventory query. A failure is only logged and nothing else runs; zero owned
	 * items leads to queryNoUnConsumeGoods, and owned items are first logged one by one.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			if (mHelper != null) {
				if (result.isFailure()) {
					LogUtil.v("启动游戏查询失败 " + result.getMessage());
					ErrorInfo mErrorInfo = new ErrorInfo(mContext);
					PushExceptionLog.sendExceptionLog(mErrorInfo.getLog("", "","", "", "", "", "", "", "", "", "", "", "","", "补单： 谷歌onQueryInventoryFinished方法查询失败： " + result.getMessage()));
				} else {
					int unComsumeSize = inventory.getAllOwnedSkus().size();
					LogUtil.d("启动游戏查询未消耗商品数量：" + unComsumeSize);
					if (unComsumeSize > 0) { // 谷歌有未消耗的商品,查询数据库中对应的订单
						// Built in getAllOwnedSkus() order so that queryDb can index both lists
						// with the same i.
						unConsume = new ArrayList<Purchase>();
						for (int i = 0; i < unComsumeSize; i++) {
							LogUtil.d("未消耗商品sku："+inventory.getAllOwnedSkus().get(i));
							unConsume.add(inventory.getPurchase(inventory.getAllOwnedSkus().get(i)));
							// Overwritten on every pass, so after the loop it holds the order id
							// of the last owned purchase.
							googleOrder = unConsume.get(i).getOrderId();
							ErrorInfo mErrorInfo = new ErrorInfo(mContext);
							PushExceptionLog.sendExceptionLog(
									mErrorInfo.getLog(
											"",
											"",
											"",
											"",
											"",
											"",
											"",
											inventory.getAllOwnedSkus().get(i),
											"", "", "", "",
											"",
											unConsume.get(i).getOrderId(),
											"补单: 谷歌查询QueryInventoryFinishedListener有未消费的商品： "
													+ unConsume.get(i).getOriginalJson()
													+ "\n"
													+ "购买时间："
													+ GameUtil.getPayTime(unConsume
															.get(i)
															.getPurchaseTime())));
						}
						// The database lookups run off the main thread. If any row matched, only
						// list is handled (MY_SERVICE_WHAT); CONSUME_WHAT, which verifies each
						// owned purchase, is posted only when no row matched at all.
						thread = new Thread() {
							public void run() {
								super.run();
								for (int i = 0; i < unConsume.size(); i++) {
									queryDb(inventory, i, unConsume.get(i).getOrderId());
								}
								if (list != null && list.size() != 0) {
									for (int j = 0; j < list.size(); j++) {
										PurchaseInfo info = list.get(j);
										LogUtil.i("amount: " + dec(info.getAmount())+ "   getCoOrderId: " + dec(info.getCoOrderId())+ "  getProduct: " + info.getProduct());
									}
									Message msg = handler.obtainMessage();
									msg.obj = inventory;
									msg.what = MY_SERVICE_WHAT;
									handler.sendMessage(msg);
								} else {
									handler.sendEmptyMessage(CONSUME_WHAT);
								}
							}
						};
						thread.start();
						LogUtil.i("thread id: " + thread.getId());
					} else {
						LogUtil.i("谷歌没有未消耗商品,查询数据库");
						// 如果谷歌没有需要消耗的商品，查询数据库中需要补单的商品
						queryNoUnConsumeGoods();
					}
				}
			}
		}
	};

	/**
	 * Counts finished consumptions the same way as GoogleConsumeListener, but it never deletes a
	 * database row.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			LogUtil.i("PayListener 消费结果： " + result.getMessage());
			if (result.isSuccess()) {
				LogUtil.i("PayListener 消费成功");		
			} else {
				LogUtil.i("PayListener 消费失败");
			}
			// consumeCount is shared by both consume listeners; the helper is disposed once the
			// count equals the number of owned purchases, whether each consume succeeded or
			// failed.
			consumeCount++;
			if (consumeCount==unConsume.size()) {
				payListenerOnDestroy();
				LogUtil.v("PayListener mHelper.dispose()");
			}
		}
	};

	/**
	 * Handles the CHECK_ORDER answer for a row that matches an owned Google purchase, keeping the
	 * Inventory so it can look up the live Purchase by sku.
	 */
	class UnConsumeCallback implements UICallback{

		Inventory inventory;
		PurchaseInfo info;
		
		public UnConsumeCallback(Inventory inventory,PurchaseInfo info){
			this.inventory = inventory;
			this.info = info;
		}
		
		@Override
		public void callback(Object result) {
			// An empty or null answer posts code 2 and leaves both the row and the purchase
			// untouched.
			if (result == null || "".equals(String.valueOf(result).trim())) {
				handler.sendEmptyMessage(2);
				return;
			}
			LogUtil.i("检查是否提交过订单返回结果："+result);
			parseResult(result);
		}

		private void parseResult(Object result) {
			try {
				JSONObject jo = new JSONObject((String) result);
				String status = jo.optString("Status");
				String code = jo.optString("Code");
				if ("1".equals(status)) {
					// 102 means the order was not yet delivered. Stored status "2" is reported at
					// once, while "3" or "1" is verified first through googlePay, and only when
					// the inventory still holds a purchase for the sku.
					if (code.equals("102")) {
						Purchase purchase = inventory.getPurchase(info.getSku());
						if (info.getPayStatus().equals("2")){
							LogUtil.v("已经支付完成");
							payCallback(info, purchase);
						}else if (info.getPayStatus().equals("3")||info.getPayStatus().equals("1")) {
							//验证订单，成功后回调服务器数据
							if (purchase != null) {
								LogUtil.v("检查订单");
								googlePay(info, purchase);
							}
						}
					} else if (code.equals("101")) { // 公司服务器没有提交到游戏服务器
						// 101 only shows a contact message and logs, so the row and the purchase
						// stay as they are.
						LogUtil.e("101 公司服务器没有提交到游戏服务器");
						try {
							Toast.makeText(mContext,
									MResource.getIdByName(mContext, "string",
											"please_contact_customer"),
									Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						ErrorInfo mErrorInfo = new ErrorInfo(mContext);
						PushExceptionLog.sendExceptionLog(mErrorInfo.getLog(info.getUid(), info.getLnid(),
								dec(info.getCoOrderId()), info.getMode(), info.getCoin(), info.getProduct(), dec(info.getAmount()),
								info.getSku(), info.getClient_id(), info.getPayMent(), info.getPayStatus(),
								info.getReason(), info.getServerId(),
								dec(info.getTransactionId()),
								"补单:  101 公司服务器没有提交到游戏服务器"));
					} else if (code.equals("100")) { // 服务端已经提交过此订单
						// 100 means the server already delivered the order, so the purchase is
						// consumed and the row deleted through GoogleConsumeListener.
						Purchase purchase = inventory.getPurchase(info.getSku());
						consume(info, purchase);
						ErrorInfo mErrorInfo = new ErrorInfo(mContext);
						PushExceptionLog.sendExceptionLog(mErrorInfo.getLog(info.getUid(), info.getLnid(),
								dec(info.getCoOrderId()), info.getMode(), info.getCoin(), info.getProduct(), dec(info.getAmount()),
								info.getSku(), info.getClient_id(), info.getPayMent(), info.getPayStatus(),
								info.getReason(), info.getServerId(),
								dec(info.getTransactionId()),
								"补单:  100  服务端已经提交过此订单"));
					}
				} else {
					// Only Status "0" with Code "2001" is acted on outside Status "1"; other
					// combinations are ignored.
					if ("0".equals(status) && "2001".equals(code)) {
						try {
							Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "program_error"), Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						ErrorInfo mErrorInfo = new ErrorInfo(mContext);
						PushExceptionLog.sendExceptionLog(mErrorInfo.getLog(info.getUid(), info.getLnid(),
								dec(info.getCoOrderId()), info.getMode(), info.getCoin(), info.getProduct(), dec(info.getAmount()),
								info.getSku(), info.getClient_id(), info.getPayMent(), info.getPayStatus(),
								info.getReason(), info.getServerId(),
								dec(info.getTransactionId()),
								"补单:  2001  查询订单是否提交过 参数错误"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same CHECK_ORDER handling for rows with no owned Google purchase; nothing is consumed, and
	 * settled rows are deleted directly.
	 */
	class NoUnConsumeCallback implements UICallback{

		PurchaseInfo info;
		
		public NoUnConsumeCallback(PurchaseInfo info){
			this.info = info;
		}
		
		@Override
		public void callback(Object result) {
			if (result == null || "".equals(String.valueOf(result).trim())) {
				handler.sendEmptyMessage(2);
				return;
			}
			LogUtil.i("检查是否提交过订单返回结果："+result);
			parseResult(result);
		}
		private void parseResult(Object result) {
			try {
				JSONObject jo = new JSONObject((String) result);
				String status = jo.optString("Status");
				String code = jo.optString("Code");
				if ("1".equals(status)) {
					if (code.equals("102")) {
						// Status "2" goes straight to payCallback; status "3" is first verified by
						// googlePay using the signature and JSON stored in the row.
						if (info.getPayStatus().equals("2")) {
							payCallback(info, null); // 服务器回调成功后删除本地数据
						} else if (info.getPayStatus().equals("3")) {
							LogUtil.v("订单: " + info.getTransactionId());
							LogUtil.v("signture: " + info.getSignture());
							LogUtil.v("data: " + info.getOriginalJson());
							// 验证订单，成功后回调服务器数据
							googlePay(info, null);
						}
					} else if (code.equals("101")) { // 公司服务器没有提交到游戏服务器
						LogUtil.e("101 公司服务器没有提交到游戏服务器");
						try {
							Toast.makeText(mContext, MResource.getIdByName(mContext, "string","please_contact_customer"), Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						ErrorInfo mErrorInfo = new ErrorInfo(mContext);
						PushExceptionLog.sendExceptionLog(mErrorInfo.getLog(info.getUid(), info.getLnid(),
								dec(info.getCoOrderId()), info.getMode(), info.getCoin(), info.getProduct(), dec(info.getAmount()),
								info.getSku(), info.getClient_id(), info.getPayMent(), info.getPayStatus(),
								info.getReason(), info.getServerId(),
								dec(info.getTransactionId()),
								"补单： 101 公司服务器没有提交到游戏服务器"));
					} else if (code.equals("100")) { // 服务端已经提交过此订单，本地删除
						// 100 deletes the local row because the server already delivered the
						// order.
						try {
							Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "this_order_had_been_consumed"), Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						delDb(info.getCoOrderId());
						ErrorInfo mErrorInfo = new ErrorInfo(mContext);
						PushExceptionLog.sendExceptionLog(mErrorInfo.getLog(info.getUid(), info.getLnid(),
								dec(info.getCoOrderId()), info.getMode(), info.getCoin(), info.getProduct(), dec(info.getAmount()),
								info.getSku(), info.getClient_id(), info.getPayMent(), info.getPayStatus(),
								info.getReason(), info.getServerId(),
								dec(info.getTransactionId()),
								"补单： 100  服务端已经提交过此订单"));
					}
				} else {
					if ("0".equals(status) && "2001".equals(code)) {
						try {
							Toast.makeText(mContext,
									MResource.getIdByName(mContext, "string","program_error"),Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						ErrorInfo mErrorInfo = new ErrorInfo(mContext);
						PushExceptionLog.sendExceptionLog(mErrorInfo.getLog(info.getUid(), info.getLnid(),
								dec(info.getCoOrderId()), info.getMode(), info.getCoin(), info.getProduct(), dec(info.getAmount()),
								info.getSku(), info.getClient_id(), info.getPayMent(), info.getPayStatus(),
								info.getReason(), info.getServerId(),
								dec(info.getTransactionId()),
								"补单： 2001  查询订单是否提交过 参数错误"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Handles CHECK_ORDER answers for non-Google rows; 102 is reported without any store
	 * verification.
	 */
	class OtherPayCallback implements UICallback{

		PurchaseInfo info;
		
		public OtherPayCallback(PurchaseInfo info){
			this.info = info;
		}
		
		@Override
		public void callback(Object result) {
			if (result == null || "".equals(String.valueOf(result).trim())) {
				handler.sendEmptyMessage(2);
				return;
			}
			LogUtil.i("检查是否提交过订单返回结果："+result);
			parseResult(result);
		}

		private void parseResult(Object result) {
			try {
				JSONObject jo = new JSONObject((String) result);
				String status = jo.optString("Status");
				String code = jo.optString("Code");
				if ("1".equals(status)) {
					if (code.equals("102")) {
						payCallback(info, null);
					} else if (code.equals("101")) {
						LogUtil.e("101 公司服务器没有提交到游戏服务器");
						try {
							Toast.makeText(
									mContext,
									MResource.getIdByName(mContext, "string","please_contact_customer"),
									Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (code.equals("100")) {
						try {
							Toast.makeText(
									mContext,
									MResource.getIdByName(mContext, "string","this_order_had_been_consumed"),
									Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Only 100 removes the row; 101 and 2001 leave it for the next start.
						delDb(info.getCoOrderId());
					}
				} else {
					if ("0".equals(status) && "2001".equals(code)) {
						try {
							Toast.makeText(mContext,MResource.getIdByName(mContext, "string","program_error"),Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * 把支付页面的返回结果交给IabHelper处理
	 */
	public void payListenerActivityOnResult(int requestCode, int resultCode, Intent data) {
		// Does nothing once the helper has been disposed or before it was created.
		if (mHelper != null) {
			LogUtil.i("PayListener  handleActivityResult");
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 释放IabHelper
	 */
	public void payListenerOnDestroy() {
		// Can be called more than once, because the helper is disposed only while it is non-null.
		LogUtil.i("payListenerOnDestroy");
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	boolean verifyDeveloperPayload(Purchase purchase) {
		String payload = purchase.getDeveloperPayload();
		/**
		 * 应用程序的开发者负责确认购买产品是适当的，这个验证的payload是你想这从服务器上验证。
		 * 
		 * WARNING: Locally generating a random string when starting a purchase
		 * and then locally and only verifying they are the same when verifying
		 * the purchase is insecure(不安全). The developer payload must be
		 * generated by the server.
		 * 
		 * The verification is best done on the server, along with verifying the
		 * purchase's signature.
		 */
		if (payload == null) {
			// Any non-null payload passes, so consume skips only purchases whose payload is null.
			return false;
		}
		return true;
	}

	private void consume(final PurchaseInfo info,
			final Purchase purchase) {
		// All three conditions must hold; otherwise nothing is consumed, no listener runs and
		// consumeCount is not incremented.
		if (mHelper != null && purchase != null
				&& verifyDeveloperPayload(purchase)) {
			// SKU消费结果回调
			LogUtil.v("开始消费");
			mHelper.consumeAsync(purchase, new GoogleConsumeListener(info));
		}
	}
	/**
	 * Copies the full installed package list fetched with flags 0 into a new list.
	 */
	public static List<PackageInfo> getAllApps(Context context) {
		List<PackageInfo> apps = new ArrayList<PackageInfo>();
		List<PackageInfo> paklist = context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < paklist.size(); i++) {
			PackageInfo pak = paklist.get(i);
			apps.add(pak);
		}
		return apps;
	}

	/**
	 * Scans the installed packages on a worker thread and posts INSTALL_PLAYSTORE if
	 * "com.android.vending" is present, UNINSTALL_PLAYSTORE otherwise.
	 */
	private void isInstallGoogleStore() {
		new Thread(){
			public void run() {
				super.run();
				List<String>packages = new ArrayList<String>();
				List<PackageInfo> appList = getAllApps(mContext);
				for (int i = 0; i < appList.size(); i++) {
					PackageInfo pinfo = appList.get(i);
					packages.add(pinfo.packageName);
				}
				if (!packages.contains("com.android.vending")) {
					handler.sendEmptyMessage(UNINSTALL_PLAYSTORE);
				} else {
					handler.sendEmptyMessage(INSTALL_PLAYSTORE);
				}
			};
		}.start();
	}

	/**
	 * Per-consume listener: on success it shows a toast and deletes the row, when one was given;
	 * both outcomes count toward disposing the helper.
	 */
	class GoogleConsumeListener implements
			IabHelper.OnConsumeFinishedListener {

		PurchaseInfo info;

		public GoogleConsumeListener(PurchaseInfo info) {
			this.info = info;
		}

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			LogUtil.i("PayListener 消费结果： " + result.getMessage());
			if (result.isSuccess()) {
				try {
					Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "order_consume_success"), Toast.LENGTH_LONG).show();
				} catch (NotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				LogUtil.i("PayListener 消费成功");
				// Orders consumed with a null row (verification failure, reissue) have nothing to
				// delete.
				if (info != null) {
					delDb(info.getCoOrderId());
				}
			} else {
				LogUtil.i("PayListener 消费失败");
			}
			consumeCount++;
			if (consumeCount==unConsume.size()) {
				payListenerOnDestroy();
				LogUtil.v("PayListener mHelper.dispose()");
			}
		}
	}
	
	/**
	 * Starts EYOUService; the parameter roleid is passed as extra "uid" and sdkuid as extra
	 * "lnid", matching how uid and lnid are used in this class.
	 */
	public static void startEyouService(Context context, String serverid,
			String roleid, String sdkuid) {
		Intent mIntent = new Intent(context, EYOUService.class);
		mIntent.putExtra("uid", roleid);
		mIntent.putExtra("lnid", sdkuid);
		mIntent.putExtra("serverid", serverid);
		context.startService(mIntent);
	}

	
	/**
	 * 查询表中所有的数据
	 */
	private void queryDB() {
		// Reads every stored row on a worker thread and only logs it through PushExceptionLog;
		// nothing is added to list or sent for delivery.
		new Thread() {
			public void run() {
				super.run();
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				Cursor cursor = DBDao.queryDB(db);
				while (cursor.moveToNext()) {
					String mode = cursor.getString(cursor.getColumnIndex("mode"));
					String requestStatus = cursor.getString(cursor.getColumnIndex("requestStatus"));
					// Rows with mode "2" or "3" and requestStatus "1" are skipped; every other
					// row, including one with a blank mode, is logged.
					if (!TextUtils.isEmpty(mode)) {
						if ("2".equals(mode)|| "3".equals(mode)){
							if (requestStatus.equals("1")) { // requestStatus为1的不处理
								if ("2".equals(mode)) {
									System.out.println("mode==2 继续");
									continue;
								} else if ("3".equals(mode)) {
									System.out.println("mode==3 继续");
									continue;
								}
							}
						}
					}
					System.out.println("mode==1 查询补单数据");
					PurchaseInfo purchase = new PurchaseInfo();
					purchase.setUid(cursor.getString(cursor.getColumnIndex("uid")));
					purchase.setSku(cursor.getString(cursor.getColumnIndex("sku")));
					purchase.setServerId(cursor.getString(cursor.getColumnIndex("serverid")));
					purchase.setProduct(cursor.getString(cursor.getColumnIndex("product")));
					purchase.setLnid(cursor.getString(cursor.getColumnIndex("lnid")));
					purchase.setMode(cursor.getString(cursor.getColumnIndex("mode")));
					purchase.setCoOrderId(cursor.getString(cursor.getColumnIndex("coorderid")));
					purchase.setEncode_coOrderId(cursor.getString(cursor.getColumnIndex("encode_coorderid")));
					purchase.setCoin(cursor.getString(cursor.getColumnIndex("coin")));
					purchase.setClient_id(cursor.getString(cursor.getColumnIndex("clientid")));
					purchase.setAmount(cursor.getString(cursor.getColumnIndex("amount")));
					purchase.setPayStatus(cursor.getString(cursor.getColumnIndexOrThrow("requestStatus")));
					
					String transactionId = cursor.getString(cursor.getColumnIndexOrThrow("transaction_id"));
					String encodeTransactionId = cursor.getString(cursor.getColumnIndex("encode_transaction_id"));
					purchase.setTransactionId(transactionId);
					purchase.setEncode_transactionId(encodeTransactionId);
					
					purchase.setPayMent(cursor.getString(cursor.getColumnIndex("isPayment")));
					purchase.setReason(cursor.getString(cursor.getColumnIndex("reason")));
					purchase.setOriginalJson(cursor.getString(cursor.getColumnIndexOrThrow("originaljson")));
					purchase.setSignture(cursor.getString(cursor.getColumnIndexOrThrow("signture")));
					purchase.setCurrentTime(cursor.getString(cursor.getColumnIndex("current_time")));
					ErrorInfo mErrorInfo = new ErrorInfo(mContext);
					String log = mErrorInfo.getLog(purchase.getUid(), purchase.getLnid(),
							dec(purchase.getCoOrderId()),
							purchase.getMode(), purchase.getCoin(), purchase.getProduct(),
							dec(purchase.getAmount()), purchase.getSku(), 
							purchase.getClient_id(), purchase.getPayMent(), purchase.getPayStatus(),
							purchase.getReason(), purchase.getServerId(), 
							dec(purchase.getTransactionId()), "补单： 查询数据库数据");
					PushExceptionLog.sendExceptionLog(log);
				}
				if (cursor != null) {
					cursor.close();
				}
				DatabaseManager.getInstance().closeDatabase();
			};
		}.start();
	}
}
