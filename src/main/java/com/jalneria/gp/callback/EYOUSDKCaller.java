/*
 * Queries a server for a player's Facebook share, invite and like flags and reports either a count
 * or an error code through one shared SDKCallback. getInstance must run first, because parseObj
 * reads the stored activity's preferences and every result goes to the stored callback.
 * getFacebookActivityQuantity posts the credentials and ids on a ThreadTask. Its Handler hands a
 * successful response to parseObj, which either passes a server error code to switchCode or counts
 * the flags and saves the count.
 */
package com.jalneria.gp.callback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.jalneria.gp.utils.GameUtil;
import com.jalneria.gp.utils.ThreadTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EYOUSDKCaller{
	private static SDKCallback mSDKCallback;
	private static Activity activity;
	
	public static void getInstance(Activity activity,SDKCallback mSDKCallback){
		EYOUSDKCaller.activity = activity;
		// The activity and, when one is given, the callback are replaced on every call.
		if(mSDKCallback != null){
			EYOUSDKCaller.mSDKCallback = mSDKCallback;
		}
	}
	
	public static void getFacebookActivityQuantity(Activity activity, String serverid, String roleid, String sdkuid){
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		map.put("Client_id", GameUtil.GAME_ID);
		map.put("Client_secret", GameUtil.CLIENT_SECRET);
		map.put("uid", sdkuid);
		map.put("serverid", serverid);
		map.put("roleid", roleid);

		// A no-argument Handler binds to the calling thread's Looper, so results are handled on
		// that thread, which must have a looper, such as the main thread.
		ThreadTask task = new ThreadTask(map,GameUtil.FACEBOOK_ACTIVITE_QUANTITY , new Handler(){
			@Override
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				// A failure reports an empty result and error, and a success parses the response body.
				// Other codes are ignored.
				switch (msg.what){
				case ThreadTask.FAILURE:
					setQuantity("","");
					break;
				case ThreadTask.SUCCESS:
					String obj = (String)msg.obj;
					System.out.println(obj);
					parseObj(obj);
					break;
				}
			} 
		}, null);
		task.executePost();
	}
	
	/**
	 * Relies on a callback already registered through getInstance.
	 */
	public static void setQuantity(String quantity,String error){
		mSDKCallback.onComplete(quantity,error);
	}
	
	
	private static void parseObj(String obj) {
		if (!TextUtils.isEmpty(obj)) {
			try {
				JSONObject jo = new JSONObject(obj);
				String status = jo.optString("Status");
				// optString gives "" for a missing key, so a missing Status, or any value other
				// than "0" or "1", produces no callback.
				if(status.equals("0")){
					String code = jo.optString("Code");
					switchCode(code);
				}else if(status.equals("1")){
					String share = jo.optString("Share");
					String invite = jo.optString("Invite");
					String like = jo.optString("Like");
					
					// Each flag equal to "1" adds one. For example, Share "1", Invite "0" and Like
					// "1" with isLiked stored true gives 2 - 1 = 1. With no flags set and isLiked
					// true the count is -1.
					int quantity = 0;
					
					SharedPreferences preferences = activity.getSharedPreferences(
							"MyCount", Context.MODE_PRIVATE);
					if(share.equals("1")){
						quantity++;
					}
					if(invite.equals("1")){
						quantity++;
					}
					if(like.equals("1")){
						quantity++;
					}
					if(preferences.getBoolean("isLiked", false)){
						quantity--;
					}
					
					// The callback receives the count before it is saved as the int "quantity" in
					// the "MyCount" preferences.
					mSDKCallback.onComplete(String.valueOf(quantity),"");
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("quantity", quantity);	
					editor.commit();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	// 将服务器返回的错误码原样回调给游戏
	private static void switchCode(String code) {
		// Only codes 401 to 406 reach the callback, with the code as both result and error. An
		// empty code or any other value is dropped.
		if(TextUtils.isEmpty(code)){
			
		}else if ("401".equals(code)) {
			mSDKCallback.onComplete("401","401");
		} else if ("402".equals(code)) {
			mSDKCallback.onComplete("402","402");
		} else if ("403".equals(code)) {
			mSDKCallback.onComplete("403","403");
		} else if ("404".equals(code)) {
			mSDKCallback.onComplete("404","404");
		} else if ("405".equals(code)) {
			mSDKCallback.onComplete("405","405");
		} else if ("406".equals(code)) {
			mSDKCallback.onComplete("406","406");
		}

	}

}
