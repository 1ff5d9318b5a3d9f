package com.jalneria.gp.callback;

/**
 * For codes 401 to 406, result and error hold the same code.
 */
public interface SDKCallback {
	
	
	/**
	 * 
	 * @param result 查询结果或错误码
	 * @param error 当result内容包括401,402,403,404,405,406时,为同样内容的错误信息
	 */
	public void onComplete(String result, String error);

}
