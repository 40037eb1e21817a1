/*
 * Shows toasts from any thread by posting the work to a main-looper Handler. A single Toast is
 * created lazily and then reused, so a new message replaces the text and duration of the one on
 * screen instead of queueing another.
 */
package com.velrorio.yicfjmmy.widget.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.velrorio.yicfjmmy.MyApplication;

public class ToastUtil {

	private static Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Shared by both posting paths and guarded by synObj.
	 */
	private static Toast toast = null;
	private static Object synObj = new Object();

	public static void showMessage(final String msg) {
		showMessage(msg, Toast.LENGTH_SHORT);
	}

	public static void showMessage(final int msg) {
		showMessage(msg, Toast.LENGTH_SHORT);
	}

	public static void showMessage(final CharSequence msg, final int len) {

		// Null or empty text is dropped here; the int overload below has no such check.
		if (msg == null || msg.equals("")) {
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				synchronized (synObj) {
					if (toast != null) {
						toast.setText(msg);
						toast.setDuration(len);
					} else {
						toast = Toast.makeText(MyApplication.getInstance().getApplicationContext(), msg, len);
					}
					toast.show();
				}
			}
		});
	}

	public static void showMessage(final int msg, final int len) {

		handler.post(new Runnable() {
			public void run() {
				synchronized (synObj) {
					if (toast != null) {
						toast.setText(msg);
						toast.setDuration(len);
					} else {
						toast = Toast.makeText(MyApplication.getInstance().getApplicationContext(), msg, len);
					}
					toast.show();
				}

			}
		});
	}

}
