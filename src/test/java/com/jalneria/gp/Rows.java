/*
 * Builds and stores pay-table rows for tests in the layout the DAO tests expect. Secret fields are
 * encrypted with AESEncode, and lookup keys are the MD5 of that ciphertext. insert and count each
 * open the database around a single DAO call and close it afterwards.
 */
package com.jalneria.gp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalneria.gp.db.DBDao;
import com.jalneria.gp.db.DatabaseManager;
import com.jalneria.gp.utils.AESEncode;
import com.jalneria.gp.utils.MD5Utils;

import org.robolectric.RuntimeEnvironment;

/** Pay rows as PayActivity writes them, for user 123 / 4324. */
class Rows {
	static String aes(String text) throws Exception {
		return new AESEncode().encrypt(text);
	}

	/**
	 * The lookup key is the MD5 of the encrypted text, matching how encode_coorderid and
	 * encode_transaction_id are filled below.
	 */
	static String key(String plain) throws Exception {
		return MD5Utils.md5Sign(aes(plain));
	}

	/** A row; with purchase data (the purchase JSON) it is a paid Google row as updateDb leaves it. */
	static ContentValues row(String coOrderId, String mode, String requestStatus, String sku, String purchaseData)
			throws Exception {
		ContentValues values = new ContentValues();
		values.put("uid", "123");
		values.put("lnid", "4324");
		values.put("coorderid", aes(coOrderId));
		values.put("encode_coorderid", key(coOrderId));
		values.put("mode", mode);
		values.put("coin", "USD");
		values.put("product", "60 diamonds");
		values.put("amount", aes("0.99"));
		values.put("sku", sku);
		values.put("clientid", "GAME_ID_PLACEHOLDER");
		values.put("serverid", "1");
		values.put("isPayment", "isPaying");
		values.put("requestStatus", requestStatus);
		values.put("reason", "test");
		// Transaction fields are empty by default. Only the purchase-data branch fills them, from
		// the JSON's orderId, which must be present or getString throws.
		values.put("transaction_id", "");
		values.put("encode_transaction_id", "");
		if (purchaseData != null) {
			String orderId = new org.json.JSONObject(purchaseData).getString("orderId");
			values.put("transaction_id", aes(orderId));
			values.put("encode_transaction_id", key(orderId));
			values.put("originaljson", aes(purchaseData));
			values.put("signture", aes("signature"));
		}
		values.put("current_time", "2026-12-16 10:00:00");
		return values;
	}

	static void insert(ContentValues values) {
		// initializeInstance is called on every use because Host.launch sets DatabaseManager's
		// instance field to null.
		DatabaseManager.initializeInstance(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		DBDao.insertPay(db, values);
		DatabaseManager.getInstance().closeDatabase();
	}

	/** @return how many rows the pay table holds */
	static int count() {
		DatabaseManager.initializeInstance(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// The queryDB cursor is read for its total row count and closed before the database is.
		Cursor cursor = DBDao.queryDB(db);
		int count = cursor.getCount();
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return count;
	}
}
