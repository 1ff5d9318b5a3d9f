/*
 * Robolectric tests of the test activity's buttons and of the pay table's DAO queries. The second
 * test writes two rows through Rows for uid 123 and lnid 4324. It then takes one row through a
 * query, an update, more queries and a delete, checking the row count after each step.
 */
package com.jalneria.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;

import com.jalneria.gp.db.DBDao;
import com.jalneria.gp.db.DatabaseManager;
import com.jalneria.gp.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
	@Test
	public void testActivityShowsItsSixButtons() throws Exception {
		Host host = new Host().launch();
		assertTrue(host.top() instanceof TestActivity);
		// Labels and ids pair up by index, so the two arrays must change together.
		String[] labels = { "Sign in", "Pay", "Auto sign-in off", "Facebook count", "Gift code", "Invite friends" };
		String[] ids = { "button1", "button2", "button3", "button11", "button12", "button13" };
		for (int i = 0; i < ids.length; i++) {
			Button button = (Button) host.top().findViewById(host.top().getResources().getIdentifier(ids[i], "id",
					host.top().getPackageName()));
			// The id is the assertion message, so a failure names the button that was not shown or
			// had no click listener.
			assertTrue(ids[i], button.isShown() && button.hasOnClickListeners());
			assertEquals(labels[i], button.getText().toString());
		}
	}

	/** Keys as PayActivity writes them and PayListener looks them up: md5Sign(aes(...)). */
	@Test
	public void payRowIsWrittenUpdatedFoundAndDeleted() throws Exception {
		new Host().launch();
		Rows.insert(Rows.row("order-1", "1", "1", "sku.a", null));
		Rows.insert(Rows.row("order-2", "2", "2", "sku.b", null));
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// queryGooglePay is given the sku, the encoded transaction key, uid and lnid. Before
		// payment the row's transaction fields are empty, so it matches on sku alone.
		assertEquals("before paying, found by sku", 1, rows(DBDao.queryGooglePay(db, "sku.a", Rows.key("GPA.1"), "123", "4324")));
		assertEquals("not another user's", 0, rows(DBDao.queryGooglePay(db, "sku.a", Rows.key("GPA.1"), "999", "4324")));

		ContentValues paid = new ContentValues();
		paid.put("requestStatus", "2");
		paid.put("transaction_id", Rows.aes("GPA.1"));
		paid.put("encode_transaction_id", Rows.key("GPA.1"));
		// The where args are uid, lnid and the encoded order key, and exactly one row is expected
		// to change.
		assertEquals(1, DBDao.updataPayResult(db, paid, new String[] { "123", "4324", Rows.key("order-1") }));
		assertEquals("by transaction", 1, rows(DBDao.queryGooglePay(db, "other.sku", Rows.key("GPA.1"), "123", "4324")));
		// Once the row holds GPA.1, the sku alone no longer matches it for a different
		// transaction.
		assertEquals("another purchase of the sku", 0, rows(DBDao.queryGooglePay(db, "sku.a", Rows.key("GPA.2"), "123", "4324")));
		assertEquals("Google rows", 1, rows(DBDao.queryNoUnconsumeGoodsButQueryGooglePay(db, "123", "4324")));
		// order-2 has mode 2 and requestStatus 2, so it is the one row counted here, while the
		// paid mode 1 row is the one counted above.
		assertEquals("paid rows of other modes", 1, rows(DBDao.queryOtherPay(db, "123", "4324")));

		assertEquals(1, DBDao.delPay(db, Rows.key("order-1")));
		// After order-1 is deleted, order-2 is the only row left.
		assertEquals(1, rows(DBDao.queryDB(db)));
		DatabaseManager.getInstance().closeDatabase();
	}

	private static int rows(Cursor cursor) {
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
