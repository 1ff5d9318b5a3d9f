/*
 * Robolectric tests of the SDK's server calls, driven through Host taps: sign-in and its refusals,
 * gift codes, the Facebook count, the error log upload, and the region check that decides whether
 * more payments show on the pay screen. State is set up through the server object, the MyCount
 * shared preferences and static GameUtil fields. Results are read from toasts, SDK log lines and
 * the server's records.
 */
package com.jalneria.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.jalneria.gp.exception.ErrorInfo;
import com.jalneria.gp.exception.PushExceptionLog;
import com.jalneria.gp.host.Host;
import com.jalneria.gp.utils.GameUtil;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	@Test
	public void signInReturnsTheUidAndStartsReissueAndTheFacebookCount() throws Exception {
		Host host = new Host().launch();
		// The server gives uid 10001 for this sign-in. EYOUService then runs PayListener with role
		// 123 and that lnid, and the Facebook count for the uid comes back as 2.
		host.tap("button1", "et_account=bob", "et_password=pw", "btn_login");
		assertTrue(host.top() instanceof TestActivity);
		assertTrue(host.logs.contains("Sdkuid: 10001"));
		assertTrue("EYOUService ran PayListener", host.logs.contains("uid: 123  lnid: 10001  serverid: 1"));
		assertTrue("count of uid 10001", host.toasts.contains("2"));
		assertEquals("bob", host.top().getSharedPreferences("MyCount", Context.MODE_PRIVATE).getString("username", ""));
	}

	@Test
	public void signInRefusesAnEmptyFieldAndAWrongPassword() throws Exception {
		Host host = new Host().launch();
		host.tap("button1", "et_account=bob", "btn_login");
		// Only one toast appears: the missing password stops the request, so the server records no
		// account.
		assertEquals(Arrays.asList("Please enter your account and password."), host.toasts);
		assertTrue(host.server.accounts.isEmpty());

		// This finishes the first sign-in, switches auto sign-in off with button3 so that button1
		// shows the form again, then signs in with a wrong password.
		host.tap("et_password=pw", "btn_login", "button3", "button1", "et_account=bob", "et_password=nope", "btn_login");
		assertTrue(host.top() instanceof Login);
		assertTrue(host.toasts.contains("Sign-in failed: wrong account or password."));
	}

	@Test
	public void giftCodeIsRedeemedOncePerRole() throws Exception {
		Host host = new Host().launch();
		// btn_gift is tapped empty, with a valid code, with the same code again, and with an
		// unknown code. The exact list proves that no other toast appeared.
		host.tap("button12", "btn_gift", "et_gift_code=WELCOME2026", "btn_gift", "btn_gift", "et_gift_code=NOPE", "btn_gift");
		assertEquals(Arrays.asList("Please enter a gift code.", "Redeemed: 100 diamonds.",
				"This role has used the code already.", "Unknown gift code."), host.toasts);
	}

	@Test
	public void facebookCountCountsDoneActivitiesAndPassesServerErrors() throws Exception {
		Host host = new Host().launch();
		host.tap("button11");
		// uid 4324 counts 2. After isLiked is set to true the next tap gives 1.
		assertEquals("uid 4324 shared and invited", Arrays.asList("2"), host.toasts);

		host.top().getSharedPreferences("MyCount", Context.MODE_PRIVATE).edit().putBoolean("isLiked", true).commit();
		host.tap("button11");
		assertEquals("1", host.toasts.get(1));

		// A wrong client secret makes the server answer 402, and the toast and the log both pass
		// that code through.
		GameUtil.CLIENT_SECRET = "wrong";
		host.tap("button11");
		assertEquals("402", host.toasts.get(2));
		assertTrue(host.logs.contains("result: 402  error: 402"));
	}

	@Test
	public void errorLogReachesTheServerWithTheAccount() throws Exception {
		Host host = new Host().launch();
		host.tap("button1", "et_account=bob", "et_password=pw", "btn_login");
		// This clears the sign-in's own uploads, so the one log counted is the one sent here.
		host.server.logs.clear();
		PushExceptionLog.sendExceptionLog(new ErrorInfo(host.top()).getLog("boom"));
		// settle runs until the SDK's threads are quiet, so the upload has finished before the
		// server is checked.
		host.settle();
		assertEquals(1, host.server.logs.size());
		assertTrue(host.server.logs.get(0).contains("用户名= bob"));
		assertTrue(host.server.logs.get(0).endsWith("\nboom"));
	}

	@Test
	public void regionCheckShowsMorePaymentsAtHomeOnlyAndIsRemembered() throws Exception {
		Host host = new Host().launch();
		host.server.regions.put("127.0.0.1", "2");
		host.tap("button2");
		assertFalse(host.top().findViewById(R.id.btn_more).isShown());
		assertEquals("2", host.top().getSharedPreferences("MyCount", Context.MODE_PRIVATE).getString("ip", ""));

		host.server.regions.put("127.0.0.1", "1");
		// With ip already saved, the pay screen does not ask again, so region 1 on the server
		// changes nothing and btn_more stays INVISIBLE.
		host.tap("btn_cancel", "button2");
		assertEquals("remembered", View.INVISIBLE, host.top().findViewById(R.id.btn_more).getVisibility());

		// After the preferences are cleared, the next pay screen asks again and gets region 1,
		// which shows more payments and both labels.
		host.top().getSharedPreferences("MyCount", Context.MODE_PRIVATE).edit().clear().commit();
		host.tap("btn_cancel", "button2");
		for (int id : new int[] { R.id.btn_more, R.id.tv_direction, R.id.tv_choose_pay }) {
			assertTrue(host.top().findViewById(id).isShown());
		}

		// no answer: more payments stay hidden, and the next pay screen asks again
		host.top().getSharedPreferences("MyCount", Context.MODE_PRIVATE).edit().clear().commit();
		// The region URL now points at a path the server has no answer for.
		GameUtil.VERTIFY_IP = GameUtil.VERTIFY_IP.replace("/sdk/", "/gone/");
		host.tap("btn_cancel", "button2");
		assertFalse(host.top().findViewById(R.id.btn_more).isShown());
		assertEquals("", host.top().getSharedPreferences("MyCount", Context.MODE_PRIVATE).getString("ip", ""));
	}
}
