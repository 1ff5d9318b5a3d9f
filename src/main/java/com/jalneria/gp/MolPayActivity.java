/*
 * Builds the payment page address from MOL_PAY_URL, the order extras and the return address, and
 * loads it with JavaScript on in a WebView that fills the activity. Every navigation is checked,
 * and only one that starts with MOL_RETURN_URL ends the activity.
 */
package com.jalneria.gp;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalneria.gp.utils.GameUtil;

/**
 * Pays PayActivity's order on the MOL payment page. When the page returns to
 * GameUtil.MOL_RETURN_URL with status 1 the result is RESULT_OK; any other return finishes
 * without it.
 */
public class MolPayActivity extends Activity {
	private static final String[] ORDER_EXTRAS = { "Lnid", "Uid", "coOrderId", "Client_id", "amount", "product",
			"serverId", "sku", "Ctext" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(GameUtil.MOL_RETURN_URL)) {
					return false;
				}
				// For example, a return address ending in ?status=1 sets RESULT_OK, while status=0
				// or no status leaves the default RESULT_CANCELED.
				if ("1".equals(Uri.parse(url).getQueryParameter("status"))) {
					setResult(RESULT_OK);
				}
				finish();
				return true;
			}
		});
		setContentView(webView);
		Uri.Builder page = Uri.parse(GameUtil.MOL_PAY_URL).buildUpon();
		for (String name : ORDER_EXTRAS) {
			page.appendQueryParameter(name, getIntent().getStringExtra(name));
		}
		// tag is read as an int extra and sent as text, "0" when the caller didn't set it.
		page.appendQueryParameter("tag", String.valueOf(getIntent().getIntExtra("tag", 0)));
		page.appendQueryParameter("returnUrl", GameUtil.MOL_RETURN_URL);
		webView.loadUrl(page.build().toString());
	}
}
