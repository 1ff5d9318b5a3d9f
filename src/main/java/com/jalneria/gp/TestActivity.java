/*
 * A test screen that binds SDK entry points to buttons: login, a pay request with fixed order
 * extras, turning auto-login off, a gift screen, a Facebook invite and a Facebook activity-count
 * query. It registers a callback with EYOUSDKCaller so that query results appear as a toast. It
 * forwards each lifecycle step and every activity result to a Facebook UiLifecycleHelper. After a
 * login result it keeps the returned uid, calls PayListener.startEyouService and runs the count
 * query, and onDestroy stops EYOUService.
 */
package com.jalneria.gp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;
import com.jalneria.gp.callback.EYOUSDKCaller;
import com.jalneria.gp.callback.SDKCallback;
import com.jalneria.gp.service.EYOUService;
import com.jalneria.gp.service.PayListener;
import com.jalneria.gp.utils.GameUtil;
import com.jalneria.gp.utils.LanucherMonitor;
import com.jalneria.gp.utils.LogUtil;
import com.jalneria.gp.utils.MResource;

import java.util.ArrayList;
import java.util.Random;

@SuppressLint("SimpleDateFormat")
public class TestActivity extends Activity {

	/**
	 * Request code that the first branch of onActivityResult requires, together with Login's
	 * result code.
	 */
	private static final int TESTACTIVITY_REQUESTCODE = 1;
	/**
	 * Looked up by resource name in onCreate, and each one gets a click listener there.
	 */
	private Button button1, button2, button3, button11, button12, button13;
	public static final int LOGIN_STATU = 1;
	public static final int REGISTE_STATU = 2;
	/** 测试的roleId */
	private String Roleid = "123";
	/**
	 * Starts as a fixed test uid and is replaced by the uid from a login result. The pay, gift and
	 * count buttons read the field when clicked, so they use the latest value.
	 */
	private String Sdkuid = "4324";
	private String Serverid = "1";
	boolean flag;
	/**
	 * Every lifecycle method and onActivityResult forwards to this helper after calling super.
	 */
	private UiLifecycleHelper uiHelper;
	public String josn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires this before setContentView, so it must stay above the layout call.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Created with no status callback, then given the saved state so it can restore its
		// session.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		// The layout id is resolved by name at runtime; a lookup failure is only printed and
		// onCreate continues.
		try {
			setContentView(MResource.getIdByName(this, "layout",
					"activity_test"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		GameUtil.getInstance(this);
		new LanucherMonitor(this);
		// EYOUSDKCaller keeps the latest callback it is given, so results reach this activity's
		// toast callback below.
		GameSDKCallee callee = new GameSDKCallee(); 
		EYOUSDKCaller.getInstance(this,callee);
		try {
			button1 = (Button) findViewById(MResource.getIdByName(this, "id",
					"button1"));
			button2 = (Button) findViewById(MResource.getIdByName(this, "id",
					"button2"));
			button3 = (Button) findViewById(MResource.getIdByName(this, "id",
					"button3"));
			button12 = (Button) findViewById(MResource.getIdByName(this, "id",
					"button12"));
			button11 = (Button) findViewById(MResource.getIdByName(this, "id",
					"button11"));
			button13 = (Button) findViewById(MResource.getIdByName(this, "id",
					"button13"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		button13.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback only logs the list of invited ids it receives.
				GameUtil.InviteIntent(TestActivity.this,null,new FbNumCallback() {
					
					@Override
					public void onResponse(ArrayList inviateIDs) {
						LogUtil.d("invite fbid========"+inviateIDs);
					}
				});
			}
		});
		

		button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Login.startForLogin(TestActivity.this);
			}
		});
		button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fixed test order values, all passed as string extras.
				Intent intent = new Intent(TestActivity.this, PayActivity.class);
				intent.putExtra("Sdkuid", String.valueOf(Sdkuid));
				intent.putExtra("Roleid", String.valueOf(Roleid));
				intent.putExtra("coOrderId", "游戏订单");
				intent.putExtra("coin", "USD");
				intent.putExtra("product", "60钻石");
				intent.putExtra("amount", "0.99");
				intent.putExtra("sku", "com.t1gamer.lzzb.801");
				intent.putExtra("serverId", "1");
				intent.putExtra("Ctext", "aa");
				// The request code is matched by the second branch of onActivityResult.
				startActivityForResult(intent, PayActivity.PAY_REQUEST);
			}
		});
		button3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only clears the auto-login flag; nothing else happens on this click.
				GameUtil.setAutoLoginStauts(false);

			}
		});
		button12.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GiftActivity.startForGift(TestActivity.this, Serverid, Roleid,
						Sdkuid);
			}
		});
		button11.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EYOUSDKCaller.getFacebookActivityQuantity(TestActivity.this,
						Serverid, Roleid, Sdkuid);
			}
		});

	}
	class GameSDKCallee implements SDKCallback{

		@Override
		public void onComplete(String result, String error) {
			LogUtil.i("result: "+result+"  error: "+error);
			// TextUtils.isEmpty also covers null, so an empty or null result is logged but shows
			// no toast.
			if(!TextUtils.isEmpty(result))
			Toast.makeText(TestActivity.this, result, Toast.LENGTH_LONG).show();
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The helper sees every result before the request-code checks, so Facebook flows finish
		// whichever branch runs.
		uiHelper.onActivityResult(requestCode, resultCode, data);
		// Reads the uid from data, so this branch expects the login result to carry an intent.
		if (requestCode == TESTACTIVITY_REQUESTCODE
				&& resultCode == Login.LOGIN_RESULTCODE) {
			String Sdkuid = data.getStringExtra("Sdkuid");
			// The local shadows the field, and copying it back lets later button clicks use the
			// logged-in uid.
			this.Sdkuid = Sdkuid;

			LogUtil.d("Sdkuid: " + Sdkuid);
			// The random number is only printed and is not passed on.
			Random rand = new Random();
			int i = rand.nextInt(1000);
			System.out.println(i);
			PayListener.startEyouService(TestActivity.this, Serverid,
					Roleid, Sdkuid);
			// The registered listener only writes a log line when called.
			PayListener.setOnCloseListener(new OnPayListener() {

				@Override
				public void onCallBack() {
					LogUtil.d("=========补单回调=========");
				}
			});
			// Its result reaches GameSDKCallee through the callback stored in EYOUSDKCaller.
			EYOUSDKCaller.getFacebookActivityQuantity(TestActivity.this,
					Serverid, Roleid, Sdkuid);
		} else if (requestCode == PayActivity.PAY_REQUEST && resultCode == RESULT_OK) {
			LogUtil.d("===================回调==================");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		// Stops EYOUService when this screen is destroyed.
		stopService(new Intent(this, EYOUService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		// Resume tracking runs before the launcher event.
		LanucherMonitor.onResumeTrack(this);
		LanucherMonitor.lanucherEventTrack(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
		LanucherMonitor.onPauseTrack(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	  }
}
