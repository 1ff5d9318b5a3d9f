package com.jalneria.gp.utils;

public interface UICallback {
	/**
	 * @param result the server's answer, or null when the request failed
	 */
	void callback(Object result);
}
