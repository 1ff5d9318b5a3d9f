/*
 * Takes a gift code the player types, sends it with the game id and the server, role and account
 * ids from the launching intent, and shows whatever message the server returns. Open it with
 * startForGift, because redeem reads exactly the three extras that method puts in, and a missing
 * extra is sent as null. RequestTask does the request and hands the reply to the UICallback.
 */
package com.jalneria.gp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.jalneria.gp.utils.GameUtil;
import com.jalneria.gp.utils.MResource;
import com.jalneria.gp.utils.RequestTask;
import com.jalneria.gp.utils.UICallback;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Redeems a gift code for a role; the server's answer is shown.
 */
public class GiftActivity extends Activity {
	private EditText etCode;

	public static void startForGift(Activity activity, String serverid, String roleid, String sdkuid) {
		Intent intent = new Intent(activity, GiftActivity.class);
		intent.putExtra("serverid", serverid);
		intent.putExtra("roleid", roleid);
		intent.putExtra("sdkuid", sdkuid);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(this, "layout", "activity_gift"));
		etCode = (EditText) findViewById(MResource.getIdByName(this, "id", "et_gift_code"));
		findViewById(MResource.getIdByName(this, "id", "btn_gift")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				redeem();
			}
		});
	}

	private void redeem() {
		// Trimmed, so a code of only spaces counts as empty and is refused before any request is
		// made.
		String code = etCode.getText().toString().trim();
		if ("".equals(code)) {
			Toast.makeText(this, MResource.getIdByName(this, "string", "gift_code_empty"), Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("Client_id", GameUtil.GAME_ID);
		map.put("serverid", getIntent().getStringExtra("serverid"));
		map.put("roleid", getIntent().getStringExtra("roleid"));
		map.put("uid", getIntent().getStringExtra("sdkuid"));
		map.put("code", code);
		new RequestTask(this, map, false, new UICallback() {
			@Override
			public void callback(Object result) {
				String msg;
				try {
					// A reply that parses but has no Msg gives an empty toast, because optString
					// returns ""; a reply that isn't a JSON object string lands in the catch and
					// shows network_error.
					msg = new JSONObject((String) result).optString("Msg");
				} catch (Exception e) {
					msg = getString(MResource.getIdByName(GiftActivity.this, "string", "network_error"));
				}
				Toast.makeText(GiftActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		}, GameUtil.GIFT_URL, null).execute("");
	}
}
