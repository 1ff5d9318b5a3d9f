/*
 * Robolectric tests of auto sign-in and of the Facebook invite dialog, driven through Host taps
 * and checked through SDK log lines.
 */
package com.jalneria.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.webkit.WebView;

import com.jalneria.gp.host.Host;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void autoSignInReturnsTheSavedUidUntilItIsSwitchedOff() throws Exception {
		Host host = new Host().launch();
		// The second button1 signs in from the saved account without showing the form, which is
		// why the uid log appears twice.
		host.tap("button1", "et_account=bob", "et_password=pw", "btn_login", "button1");
		assertTrue(host.top() instanceof TestActivity);
		assertEquals("signed in twice, the form shown once", 2, Collections.frequency(host.logs, "Sdkuid: 10001"));

		host.tap("button3", "button1");
		assertTrue(host.top() instanceof Login);
		assertTrue(host.top().findViewById(R.id.et_account).isShown());
	}

	@Test
	public void facebookInviteHandsTheInvitedIdsToTheCallback() throws Exception {
		Host host = new Host().launch();
		host.tap("button13");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView web = Host.find(dialog.getWindow().getDecorView(), WebView.class);
		// The redirect is handed straight to the dialog's WebViewClient. Its to[] parameters, 111
		// and 222, are the ids the callback logs.
		Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"fbconnect://success?request=99&to%5B0%5D=111&to%5B1%5D=222");
		host.settle();
		assertTrue(host.logs.toString(), host.logs.contains("invite fbid========[111, 222]"));
	}
}
