/*
 * Holds one process-wide SQLiteOpenHelper for the pay database. initializeInstance must run first;
 * until then getInstance returns null. openDatabase and closeDatabase share one connection through
 * a use counter and are synchronized, so threads can't race on it. The helper creates the pay
 * table at schema version 1 on the first open.
 */
package com.jalneria.gp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One database helper for every thread. Each openDatabase is paired with a closeDatabase; the
 * database closes when the last user closes it.
 */
public class DatabaseManager {
	static final String TABLE_PAY = "pay";
	private static DatabaseManager instance;
	private SQLiteOpenHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;
	private int mOpenCounter;

	private DatabaseManager(Context context) {
		// The application context is kept, so the helper never holds on to an Activity.
		mDatabaseHelper = new SQLiteOpenHelper(context.getApplicationContext(), "jalneria_pay.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE_PAY + " (uid TEXT, lnid TEXT,"
						+ " coorderid TEXT, encode_coorderid TEXT, mode TEXT, coin TEXT, product TEXT, amount TEXT,"
						+ " sku TEXT, clientid TEXT, serverid TEXT, isPayment TEXT, requestStatus TEXT, reason TEXT,"
						+ " transaction_id TEXT, encode_transaction_id TEXT, originaljson TEXT, signture TEXT,"
						+ " current_time TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized void initializeInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseManager(context);
		}
	}

	public static synchronized DatabaseManager getInstance() {
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		// Two opens and then one close leave the connection open with the counter at 1; the second
		// close brings it to 0 and closes it.
		if (++mOpenCounter == 1) {
			mDatabase = mDatabaseHelper.getWritableDatabase();
		}
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		if (--mOpenCounter == 0) {
			mDatabase.close();
		}
	}
}
