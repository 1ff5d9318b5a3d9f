package com.jalneria.gp;

/**
 * Called when PayListener has delivered a reissued order.
 */
public interface OnPayListener {
	void onCallBack();
}
