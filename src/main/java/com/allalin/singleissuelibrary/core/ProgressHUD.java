package com.allalin.singleissuelibrary.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.widget.ProgressBar;

import com.allalin.singleissuelibrary.extra.TMLog;

/**
 * Show and dismiss a custom progressDialog with a message.
 */
public final class ProgressHUD {

	/**
	 * Only the most recently shown dialog is kept. A second showMessage closes the first before it
	 * shows its own, so dismiss leaves none behind.
	 */
	private static ProgressDialog progressDialog;

	/**
	 * Creates and shows the ProgressDialog
	 */
	public static void showMessage(String message, Context context) {
		// Any failure is logged and swallowed, and the caller gets no dialog.
		try {
			dismiss();
			progressDialog = new ProgressDialog(context, dialogTheme());
			progressDialog.setMessage(message);
			// The user cannot cancel it, so it stays until dismiss() runs.
			progressDialog.setCancelable(false);
			progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					// Tinting the spinner is cosmetic, so a failed lookup is only logged.
					try {
						ProgressBar spinner = progressDialog.findViewById(android.R.id.progress);
						spinner.getIndeterminateDrawable().setColorFilter(
								new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY));
					} catch (Exception e) {
						TMLog.e(getClass(), e);
					}
				}
			});
			progressDialog.show();
		} catch (Exception e) {
			TMLog.e(ProgressHUD.class, e);
		}
	}

	/**
	 * Dismisses the ProgressDialog if one has been created
	 */
	public static void dismiss() {
		try {
			if (progressDialog != null) progressDialog.dismiss();
		} catch (Exception e) {
			TMLog.e(ProgressHUD.class, e);
		}
	}

	private static int dialogTheme() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material_Light_Dialog_MinWidth : AlertDialog.THEME_HOLO_LIGHT;
	}
}
