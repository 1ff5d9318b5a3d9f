package com.jalneria.gp.exception;

import com.jalneria.gp.utils.GameUtil;
import com.jalneria.gp.utils.ThreadTask;

import java.util.HashMap;

/**
 * Sends a log that ErrorInfo wrote to the SDK's server.
 */
public class PushExceptionLog {
	public static void sendExceptionLog(String log) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("gameid", GameUtil.GAME_ID);
		map.put("log", log);
		new ThreadTask(map, GameUtil.EXCEPTION_LOG_URL, null, null).executePost();
	}
}
