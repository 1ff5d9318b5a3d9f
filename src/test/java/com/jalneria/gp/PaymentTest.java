/*
 * Robolectric tests of the pay flow, driven through Host taps: Google Play purchases from the pay
 * screen, the reissue of unfinished orders after sign-in, and page-based payments. Each test
 * launches a fresh Host and sets up state through its Play store and server objects, rows written
 * by Rows, or shared preferences. It then checks toasts, SDK log lines, server deliveries, owned
 * purchases and the pay table's row count.
 */
package com.jalneria.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.jalneria.gp.host.Host;
import com.jalneria.gp.utils.GameUtil;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	/**
	 * SKU is the product the pay button buys, ORDER is the game order that the server records
	 * deliveries under, and PAID_BACK is the log line expected once a payment reaches the game.
	 */
	private static final String SKU = "com.t1gamer.lzzb.801", ORDER = "游戏订单", PAID_BACK = "===================回调==================";

	@Test
	public void paidPurchaseIsCheckedDeliveredConsumedAndItsRowDeleted() throws Exception {
		Host host = new Host().launch();
		// payNext makes the next purchase succeed. Without it the purchase ends as canceled, as in
		// cancelledPurchaseDeletesItsRow.
		host.play.payNext();
		host.tap("button2", "btn_googleplay");
		assertTrue(host.top() instanceof TestActivity);
		assertTrue("RESULT_OK", host.logs.contains(PAID_BACK));
		Map<String, String> delivery = host.server.deliveries.get(ORDER);
		// Isfix 0 marks a direct delivery, while the reissue tests expect 1. Gorid carries the
		// Google order id.
		assertEquals("0", delivery.get("Isfix"));
		assertTrue(delivery.get("Gorid").startsWith("GPA."));
		// The purchase is consumed and its row deleted, so the same SKU can be bought again below.
		assertFalse("consumed", host.play.owns(SKU));
		assertEquals(0, Rows.count());

		// delivered already (409): consumed all the same
		host.play.payNext();
		host.tap("button2", "btn_googleplay");
		assertTrue(host.toasts.contains("409"));
		assertFalse(host.play.owns(SKU));
		assertEquals(0, Rows.count());
	}

	/** An order check the server fails to answer keeps the purchase and its row for reissue. */
	@Test
	public void failedOrderCheckKeepsThePurchaseAndClosesThePayScreen() throws Exception {
		Host host = new Host().launch();
		// Replacing /sdk/ with /gone/ sends the order check to a path the server has no answer
		// for.
		GameUtil.GOOGLE_ORDER_CHECK = GameUtil.GOOGLE_ORDER_CHECK.replace("/sdk/", "/gone/");
		host.play.payNext();
		host.tap("button2", "btn_googleplay");
		assertTrue(host.top() instanceof TestActivity);
		assertTrue(host.toasts.contains("Network error. Your unfinished order will be delivered later."));
		// The purchase stays owned and its row stays, which is what a later reissue works from.
		assertTrue(host.play.owns(SKU));
		assertEquals(1, Rows.count());
		assertTrue(host.server.deliveries.isEmpty());
	}

	@Test
	public void cancelledPurchaseDeletesItsRow() throws Exception {
		Host host = new Host().launch();
		host.tap("button2", "btn_googleplay");
		assertTrue(host.toasts.contains("User canceled. (response: -1005)"));
		// The row is written before Google Play starts, as the log shows, and the cancel then
		// deletes it.
		assertTrue(host.logs.contains("插入数据库成功: 1"));
		assertEquals(0, Rows.count());
		assertTrue(host.server.deliveries.isEmpty());
	}

	@Test
	public void withoutThePlayStoreGooglePlayCannotStart() throws Exception {
		Host host = new Host().launch();
		// Once the Play Store package is removed, the pay screen and the Google Play button each
		// report that instead of starting a purchase.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.android.vending");
		host.tap("button2");
		assertTrue(host.toasts.contains("Google Play Store is not installed on this device."));
		host.tap("btn_googleplay");
		assertTrue(host.toasts.contains("Google Play could not be started."));
		assertTrue(host.top() instanceof TestActivity);
	}

	/** With no row of the game's, PayListener has the Google order reissued (LOSS_BILL_URL). */
	@Test
	public void ownedPurchaseIsHandedToPayListenerAndReissued() throws Exception {
		Host host = new Host().launch();
		// own records an owned purchase and returns its JSON. Since the game has no row for it,
		// this order id is the one that must reach the server's reissued list.
		String orderId = new JSONObject(host.play.own(SKU, "")).getString("orderId");
		host.tap("button2", "btn_googleplay");
		assertTrue(host.toasts.contains("You have an unfinished order; it is being delivered now."));
		assertTrue(host.server.reissued.contains(orderId));
		assertFalse(host.play.owns(SKU));
		assertTrue(host.toasts.contains("Your order has been delivered."));
	}

	@Test
	public void morePaymentsReturnOkOnlyWhenThePagePaid() throws Exception {
		Host host = new Host().launch();
		host.tap("button2", "btn_more");
		// ORDER is not yet in molPaid, so the page reports unpaid and PayActivity stays on top.
		assertTrue("unpaid", host.top() instanceof PayActivity);
		host.server.molPaid.add(ORDER);
		host.tap("btn_more");
		assertTrue(host.top() instanceof TestActivity);
		assertTrue(host.logs.contains(PAID_BACK));
	}

	/** Signs in with the saved uid 4324: TestActivity starts EYOUService for role 123. */
	private static Host reissue(Host host) {
		// commit writes synchronously, so the uid is saved before button1 reads it.
		host.top().getSharedPreferences("MyCount", Context.MODE_PRIVATE).edit().putString("Sdkuid", "4324").commit();
		host.tap("button1");
		return host;
	}

	@Test
	public void reissueDeliversEachUnconsumedPurchaseWithItsRow() throws Exception {
		Host host = new Host().launch();
		String[] skus = { "sku.a", "sku.b" };
		String[] orderIds = new String[2];
		for (int i = 0; i < 2; i++) {
			orderIds[i] = new JSONObject(host.play.own(skus[i], "")).getString("orderId");
			// Each row's sku matches an owned purchase and has status 1, so reissue delivers both
			// with Isfix 1 and the purchase's order id as Gorid.
			Rows.insert(Rows.row("order-" + i, "1", "1", skus[i], null));
		}
		reissue(host);
		for (int i = 0; i < 2; i++) {
			Map<String, String> delivery = host.server.deliveries.get("order-" + i);
			assertEquals("1", delivery.get("Isfix"));
			assertEquals(orderIds[i], delivery.get("Gorid"));
			assertFalse(host.play.owns(skus[i]));
		}
		assertEquals(0, Rows.count());
		assertTrue(host.logs.contains("=========补单回调========="));
	}

	@Test
	public void reissueConsumesAnOrderTheServerDeliveredAlready() throws Exception {
		Host host = new Host().launch();
		host.play.own(SKU, "");
		Rows.insert(Rows.row("order-1", "1", "1", SKU, null));
		// An entry for order-1 makes the server treat it as already delivered. The size check
		// shows that reissue added no second delivery, yet it still consumed the purchase and
		// deleted the row.
		host.server.deliveries.put("order-1", new java.util.HashMap<String, String>());
		reissue(host);
		assertFalse(host.play.owns(SKU));
		assertEquals(0, Rows.count());
		assertEquals(1, host.server.deliveries.size());
	}

	@Test
	public void reissueRequestsAPaidGoogleRowWithoutAPurchase() throws Exception {
		Host host = new Host().launch();
		// This is a paid Google row (status 2, with purchase JSON stored) and no owned purchase,
		// so Gorid comes from the stored JSON.
		Rows.insert(Rows.row("order-2", "1", "2", SKU, "{\"orderId\":\"GPA.9\"}"));
		reissue(host);
		Map<String, String> delivery = host.server.deliveries.get("order-2");
		assertEquals("1", delivery.get("Isfix"));
		assertEquals("GPA.9", delivery.get("Gorid"));
		assertTrue(host.logs.contains("=========补单回调========="));
	}

	@Test
	public void reissueRequestsAndDeletesPaidRowsOfOtherModes() throws Exception {
		Host host = new Host().launch();
		// Both rows are mode 2: order-3 is paid and delivered with an empty Gorid, while order-4
		// is unpaid and remains as the one row counted.
		Rows.insert(Rows.row("order-3", "2", "2", SKU, null));
		Rows.insert(Rows.row("order-4", "2", "1", SKU, null));
		reissue(host);
		assertEquals("", host.server.deliveries.get("order-3").get("Gorid"));
		assertFalse("not paid", host.server.deliveries.containsKey("order-4"));
		assertEquals(1, Rows.count());
		assertTrue(host.logs.contains("=========补单回调========="));
	}
}
