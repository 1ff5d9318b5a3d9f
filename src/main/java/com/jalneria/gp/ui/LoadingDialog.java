package com.jalneria.gp.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

public class LoadingDialog {
	/**
	 * @return a dialog that shows a spinner and can't be cancelled
	 */
	public static Dialog createLoadingDialog(Context context) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(new ProgressBar(context));
		dialog.setCancelable(false);
		return dialog;
	}
}
