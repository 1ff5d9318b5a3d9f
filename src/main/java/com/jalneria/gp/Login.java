/*
 * Signs the player in through LOGIN_URL, or skips the form when auto sign-in is on and a uid was
 * saved earlier. A successful reply stores the account and Sdkuid in the private MyCount
 * preferences, which is what lets a later launch skip the form, and then returns the uid to the
 * caller through setResult. A failed or unreadable reply toasts a string resource and leaves the
 * form open for another try.
 */
package com.jalneria.gp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
 * Signs the player in with an account and password; the server signs a new account up. The result
 * is LOGIN_RESULTCODE with the extra Sdkuid. While auto sign-in is on (GameUtil.setAutoLoginStauts),
 * the saved uid comes back without the form.
 */
public class Login extends Activity {
	/**
	 * The caller's onActivityResult sees 100 as resultCode with requestCode 1; closing any other
	 * way, such as Back, gives the platform's default RESULT_CANCELED.
	 */
	public static final int LOGIN_RESULTCODE = 100;
	private static final int LOGIN_REQUESTCODE = 1;
	private SharedPreferences preferences;
	private EditText etAccount, etPassword;

	public static void startForLogin(Activity activity) {
		activity.startActivityForResult(new Intent(activity, Login.class), LOGIN_REQUESTCODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences("MyCount", Context.MODE_PRIVATE);
		String sdkuid = preferences.getString("Sdkuid", "");
		// Returning right after finishWithUid keeps the layout from being set on an activity that
		// is already finishing.
		if (GameUtil.AUTO_LOGIN && !"".equals(sdkuid)) {
			finishWithUid(sdkuid);
			return;
		}
		setContentView(MResource.getIdByName(this, "layout", "activity_login"));
		etAccount = (EditText) findViewById(MResource.getIdByName(this, "id", "et_account"));
		etPassword = (EditText) findViewById(MResource.getIdByName(this, "id", "et_password"));
		findViewById(MResource.getIdByName(this, "id", "btn_login")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		final String account = etAccount.getText().toString().trim();
		// Unlike the account, the password isn't trimmed, so spaces around it are sent as typed.
		String password = etPassword.getText().toString();
		if ("".equals(account) || "".equals(password)) {
			toast("login_empty");
			return;
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("Client_id", GameUtil.GAME_ID);
		map.put("username", account);
		map.put("password", password);
		new RequestTask(this, map, false, new UICallback() {
			@Override
			public void callback(Object result) {
				// A null result toasts network_error, while a reply that isn't JSON toasts
				// login_failed.
				if (result == null) {
					toast("network_error");
					return;
				}
				JSONObject jo;
				try {
					jo = new JSONObject((String) result);
				} catch (Exception e) {
					toast("login_failed");
					return;
				}
				if ("1".equals(jo.optString("Status"))) {
					String sdkuid = jo.optString("Sdkuid");
					// If the reply has Status 1 but no Sdkuid, optString stores "", and the check
					// in onCreate then shows the form again on the next launch.
					preferences.edit().putString("username", account).putString("Sdkuid", sdkuid).commit();
					finishWithUid(sdkuid);
				} else {
					toast("login_failed");
				}
			}
		}, GameUtil.LOGIN_URL, null).execute("");
	}

	private void finishWithUid(String sdkuid) {
		setResult(LOGIN_RESULTCODE, new Intent().putExtra("Sdkuid", sdkuid));
		finish();
	}

	private void toast(String name) {
		Toast.makeText(this, MResource.getIdByName(this, "string", name), Toast.LENGTH_SHORT).show();
	}
}
