/*
 * Splash screen that decides where the app goes next and stays up for at least 1.5 seconds. On the
 * first launch it sends an activation request once. A logged-in user is checked with
 * CheckLoginTask, whose reply posts CHECK_SUCCESS or CHECK_FAILURE to mHandler. mHandler delays
 * the matching Runnable until the minimum time has passed, and loginSuccess opens one of three
 * main screens by the user's appUIStyle. Without a login, or after a frozen-account notice,
 * noLogin opens LoginActivity after the minimum time.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.im.IMCoreHelper;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.ActivationAnalyticsRequest;
import com.velrorio.yicfjmmy.net.CheckLoginRequest;
import com.velrorio.yicfjmmy.style2.activity.MainNavigationActivity;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.yuntongxun.ecsdk.ECDevice;

/**
 * @ClassName: LauncherActivity
 * @Description: 启动Activity (闪屏)
 */
public class LauncherActivity extends BaseActivity {

	private final int SHOW_TIME_MIN = 1500;
	private final int CHECK_SUCCESS = 0;
	private final int CHECK_FAILURE = 1;
	/**
	 * Set in onCreate before the login check starts; handleMessage measures the elapsed load time
	 * from it.
	 */
	private long mStartTime;
	// 保证闪屏至少显示 SHOW_TIME_MIN 毫秒后再跳转
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The delay is the rest of the minimum time: a reply after 400 ms posts the Runnable
			// 1100 ms later, one after 2000 ms posts it with no delay.
			long loadingTime = System.currentTimeMillis() - mStartTime;
			switch (msg.what) {
			case CHECK_SUCCESS:
				if (loadingTime < SHOW_TIME_MIN) {
					mHandler.postDelayed(loginSuccess, SHOW_TIME_MIN
							- loadingTime);
				} else {
					mHandler.postDelayed(loginSuccess, 0);
				}
				break;
			case CHECK_FAILURE:
				if (loadingTime < SHOW_TIME_MIN) {
					mHandler.postDelayed(loginFailure, SHOW_TIME_MIN
							- loadingTime);
				} else {
					mHandler.postDelayed(loginFailure, 0);
				}
				break;
			}
		}
	};

	Runnable noLogin = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(LauncherActivity.this,
					LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	};

	Runnable loginSuccess = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent();

			// Login is checked again here; if it no longer holds, noLogin opens the login screen.
			if (AppManager.isLogin()) {
				if (getIntent().getBooleanExtra(
						"is_notification_msg", false)) {
					// When started from a notification, the main screen is asked to open tab 2.
					intent.putExtra("current_tab", 2);
				}
				// appUIStyle 1 and 2 pick their own main screens; any other value opens the
				// default MainActivity.
				if (AppManager.getClientUser().appUIStyle == 1) {
					intent.setClass(LauncherActivity.this,
							com.velrorio.yicfjmmy.style1.activity.MainActivity.class);
				} else if (AppManager.getClientUser().appUIStyle == 2) {
					intent.setClass(LauncherActivity.this,
							MainNavigationActivity.class);
				} else {
					intent.setClass(LauncherActivity.this,
							MainActivity.class);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else {
				mHandler.postDelayed(noLogin, 0);
			}
		}
	};

	Runnable loginFailure = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(LauncherActivity.this,
					LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);

		// 开始请求网络，开启计时
		mStartTime = System.currentTimeMillis();
		// 激活
		boolean isFirstLauncher = PreferencesUtils
				.getIsFirstLauncher(this);
		// The flag is cleared right after the activation request, so later launches skip it.
		if (isFirstLauncher) {
			new ActivationAnalyticsRequest().request();
			PreferencesUtils.setIsFirstLauncher(this, false);
		}

		if (AppManager.isLogin()) {
			new CheckLoginTask().request();
		} else {
			mHandler.postDelayed(noLogin, SHOW_TIME_MIN);
		}

		// 统计
		MobclickAgent.setDebugMode(false);
		MobclickAgent.openActivityDurationTrack(false);
	}

	/**
	 * 
	 * (账号冻结提示)
	 */
	private void showAccountFreezeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tips);
		builder.setMessage(R.string.account_freeze_tips);
		// Not cancelable, so OK is the only way on; it opens the login screen after the minimum
		// splash time.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mHandler.postDelayed(noLogin, SHOW_TIME_MIN);
					}
				});
		builder.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning false without calling the superclass leaves the back key unhandled, so it
			// cannot close the splash.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending navigation Runnable so none starts an activity after the splash is
		// destroyed.
		mHandler.removeCallbacks(loginSuccess);
		mHandler.removeCallbacks(loginFailure);
		mHandler.removeCallbacks(noLogin);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
		MobclickAgent.onPause(this);
	}

	class CheckLoginTask extends CheckLoginRequest {

		@Override
		public void onPostExecute(User result) {
			try {
				if (result != null) {
					// A frozen account stops here: no client user is stored and no handler message
					// is sent, so only the dialog leads on.
					if (result.isFreeze) {
						showAccountFreezeDialog();
					} else {
						// Set the client user before sending CHECK_SUCCESS, because loginSuccess
						// reads its appUIStyle.
						AppManager.setClientUser(result);

						PreferencesUtils.setSessionId(LauncherActivity.this,
								result.sessionId);
						PreferencesUtils.setLoginUserId(LauncherActivity.this,
								result.uid);

						// The IM connection is started only when it is not already connected and
						// the account has not been kicked off.
						ECDevice.ECConnectState state = IMCoreHelper
								.getConnectState();
						if (state != ECDevice.ECConnectState.CONNECT_SUCCESS
								&& !IMCoreHelper.isKickOff()) {
							IMCoreHelper.init(LauncherActivity.this, true);
						}

						MobclickAgent.onProfileSignIn(String
								.valueOf(AppManager.getClientUser().uid));
						mHandler.sendEmptyMessage(CHECK_SUCCESS);
					}
				} else {
					mHandler.sendEmptyMessage(CHECK_FAILURE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onErrorExecute(String error) {
			ToastUtil.showMessage(error);
			// A failed check still reaches the login screen only after the minimum splash time.
			mHandler.sendEmptyMessage(CHECK_FAILURE);
		}

	}
}
