package com.jalneria.gp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The pay table's rows. Rows are found by encode_coorderid and encode_transaction_id, the MD5 of
 * the encrypted order ids.
 */
public class DBDao {
	private static final String TABLE = DatabaseManager.TABLE_PAY;

	public static long insertPay(SQLiteDatabase db, ContentValues values) {
		return db.insert(TABLE, null, values);
	}

	public static int delPay(SQLiteDatabase db, String encodeCoorderid) {
		return db.delete(TABLE, "encode_coorderid=?", new String[] { encodeCoorderid });
	}

	/**
	 * @param args uid, lnid and encode_coorderid of the row
	 */
	public static int updataPayResult(SQLiteDatabase db, ContentValues values, String[] args) {
		return db.update(TABLE, values, "uid=? AND lnid=? AND encode_coorderid=?", args);
	}

	/**
	 * This user's rows for one Google purchase: the same transaction, or the same sku with no
	 * transaction recorded yet.
	 */
	public static Cursor queryGooglePay(SQLiteDatabase db, String sku, String encodeTransactionId, String uid,
			String lnid) {
		return db.query(TABLE, null, "uid=? AND lnid=? AND (encode_transaction_id=?"
				+ " OR (sku=? AND IFNULL(encode_transaction_id,'')=''))",
				new String[] { uid, lnid, encodeTransactionId, sku }, null, null, null);
	}

	/**
	 * This user's Google Play rows.
	 */
	public static Cursor queryNoUnconsumeGoodsButQueryGooglePay(SQLiteDatabase db, String uid, String lnid) {
		return db.query(TABLE, null, "uid=? AND lnid=? AND mode=?", new String[] { uid, lnid, "1" }, null, null,
				null);
	}

	/**
	 * This user's paid rows of other payment modes.
	 */
	public static Cursor queryOtherPay(SQLiteDatabase db, String uid, String lnid) {
		return db.query(TABLE, null, "uid=? AND lnid=? AND mode<>? AND requestStatus<>?",
				new String[] { uid, lnid, "1", "1" }, null, null, null);
	}

	public static Cursor queryDB(SQLiteDatabase db) {
		return db.query(TABLE, null, null, null, null, null, null);
	}
}
