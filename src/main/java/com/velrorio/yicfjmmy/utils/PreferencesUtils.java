/*
 * Typed getters and setters over the app's default SharedPreferences, one pair per stored setting,
 * with each key held in a String constant. Every call fetches the preferences again from the given
 * Context and keeps no state of its own. Setters write through commit(), which is synchronous, so
 * the value is on disk when the setter returns. Four settings (first login, encounter gender,
 * same-city filter, first add-friends) are kept per account: their key gets "_" plus the uid of
 * AppManager's current client user appended.
 */
package com.velrorio.yicfjmmy.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrorio.yicfjmmy.manager.AppManager;

public class PreferencesUtils {

	/**
	 * Read with a default of true, so a fresh install reports a first launch until
	 * setIsFirstLauncher stores false.
	 */
	public static final String SETTINGS_YQ_FIRST_LAUNCHER = "first_launcher";

	/**
	 * Used only as a prefix: the real key is this plus "_" and the client user's uid, so uid 42
	 * gives "first_login_42" and each account on the device keeps its own flag.
	 */
	public static final String SETTINGS_YQ_FIRST_LOGIN = "first_login";

	public static final String SETTINGS_YQ_SESSION_ID = "session_id";

	public static final String SETTINGS_YQ_IS_LOGIN = "is_login";

	public static final String SETTINGS_YQ_KEYBOARD_HEIGHT = "keyboard_height";

	public static final String SETTINGS_YQ_EARPIECE_PLAY_VOICE = "earpiece_play_voice";

	public static final String SETTINGS_YQ_NEW_MESSAGE_NOTICE = "new_message_notice";

	public static final String SETTINGS_YQ_NOTICE_MESSAGE_INFO = "notice_message_info";

	public static final String SETTINGS_YQ_NOTICE_VOICE = "notice_voice";

	public static final String SETTINGS_YQ_NOTICE_SHOCK = "notice_shock";

	public static final String SETTINGS_YQ_LOGIN_ACCOUNT = "login_account";

	public static final String SETTINGS_YQ_LOGIN_USER_ID = "login_user_id";

	/** 第一次卡片滑动提示 */
	public static final String CARD_SLIDE_INIT_TIPS = "card_slide_init_tips";

	/** 第一次卡片向左滑动提示 */
	public static final String CARD_SLIDE_LEFT_TIPS = "card_slide_left_tips";

	/** 第一次卡片向右滑动提示 */
	public static final String CARD_SLIDE_RIGHT_TIPS = "card_slide_right_tips";

	/**
	 * 第一次进入添加好友
	 */
	public static final String IS_FIRST_ADD_FRIENDS = "is_first_add_friends";

	/**
	 * This key and the same-city key below take the same "_" + uid suffix, so the encounter
	 * filters are stored per account.
	 */
	public static final String SETTINGS_YQ_ENCOUNTERS_FIND_GENDER = "encounters_find_gender";

	public static final String SETTINGS_YQ_ENCOUNTERS_FIND_IS_SAME_CITY = "encounters_find_is_same_city";

	/**
	 * Holds a single string; its format is whatever the caller passes to setUserInfo.
	 */
	public static final String SETTINGS_YQ_USER_INFO = "user_info";

	/** 是否屏蔽本市 */
	public static final String SETTINGS_IS_AVOID_CITY = "is_avoid_city";

	/** 启动的状态 **/
	public static boolean getIsFirstLauncher(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// A key that has never been written falls back to true.
		return sp.getBoolean(SETTINGS_YQ_FIRST_LAUNCHER, true);
	}

	/** 启动的状态 **/
	public static void setIsFirstLauncher(Context context, Boolean isFirstLauncher) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The Boolean argument is unboxed for putBoolean, so passing null throws
		// NullPointerException; the same holds for every Boolean setter in this class.
		sp.edit().putBoolean(SETTINGS_YQ_FIRST_LAUNCHER, isFirstLauncher).commit();
	}

	/** 第一次登录 **/
	public static boolean getFirstLogin(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The uid is read again on every call, so a current client user must exist; after an
		// account switch this reads that account's own flag, which defaults to true.
		return sp.getBoolean(SETTINGS_YQ_FIRST_LOGIN + "_" + AppManager.getClientUser().uid, true);
	}

	/**
	 * Must run while the same client user is current as in getFirstLogin, otherwise the flag lands
	 * under a different account's key.
	 */
	public static void setFirstLogin(Context context, Boolean login) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(SETTINGS_YQ_FIRST_LOGIN + "_" + AppManager.getClientUser().uid, login).commit();
	}

	/** 获取sessionId **/
	public static String getSessionId(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string when no session id has been saved.
		return sp.getString(SETTINGS_YQ_SESSION_ID, "");
	}

	/** 保存sessionId **/
	public static void setSessionId(Context context, String sessionId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(SETTINGS_YQ_SESSION_ID, sessionId).commit();
	}

	/** 获取登录状态 **/
	public static boolean getIsLogin(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false, so a device with nothing saved reads as logged out.
		return sp.getBoolean(SETTINGS_YQ_IS_LOGIN, false);
	}

	/** 保存登录状态 **/
	public static void setIsLogin(Context context, Boolean isLogin) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(SETTINGS_YQ_IS_LOGIN, isLogin).commit();
	}

	/** 保存键盘高度 **/
	public static void setKeyboardHeight(Context context, int height) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putInt(SETTINGS_YQ_KEYBOARD_HEIGHT, height).commit();
	}

	/** 获取键盘高度 **/
	public static int getKeyboardHeight(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when no height has been saved yet.
		return sp.getInt(SETTINGS_YQ_KEYBOARD_HEIGHT, 0);
	}

	/** 获取是否听筒播放语音 **/
	public static boolean getEarpiecePlayVoice(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(SETTINGS_YQ_EARPIECE_PLAY_VOICE, false);
	}

	/** 保存是否听筒播放语音 **/
	public static void setEarpiecePlayVoice(Context context, Boolean isEarpiece) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(SETTINGS_YQ_EARPIECE_PLAY_VOICE, isEarpiece).commit();
	}

	/** 获取是否开启新消息通知 **/
	public static boolean getNewMessageNotice(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// This toggle and the message-content, sound and vibration toggles below all default to
		// true when unset.
		return sp.getBoolean(SETTINGS_YQ_NEW_MESSAGE_NOTICE, true);
	}

	/** 保存是否开启新消息通知 **/
	public static void setNewMessageNotice(Context context, Boolean isNotice) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(SETTINGS_YQ_NEW_MESSAGE_NOTICE, isNotice).commit();
	}

	/** 获取是否新消息显示内容 **/
	public static boolean getShowMessageInfo(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(SETTINGS_YQ_NOTICE_MESSAGE_INFO, true);
	}

	/** 保存是否新消息显示内容 **/
	public static void setShowMessageInfo(Context context, Boolean isShow) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(SETTINGS_YQ_NOTICE_MESSAGE_INFO, isShow).commit();
	}

	/** 获取是否新消息声音提示 **/
	public static boolean getNoticeVoice(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(SETTINGS_YQ_NOTICE_VOICE, true);
	}

	/** 保存是否新消息声音提示 **/
	public static void setNoticeVoice(Context context, Boolean isVoice) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(SETTINGS_YQ_NOTICE_VOICE, isVoice).commit();
	}

	/** 获取是否新消息震动提示 **/
	public static boolean getNoticeShock(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(SETTINGS_YQ_NOTICE_SHOCK, true);
	}

	/** 保存是否新消息震动提示 **/
	public static void setNoticeShock(Context context, Boolean isShock) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(SETTINGS_YQ_NOTICE_SHOCK, isShock).commit();
	}

	/** 获取登录账号 **/
	public static String getLoginAccount(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(SETTINGS_YQ_LOGIN_ACCOUNT, "");
	}

	/** 保存登录账号 **/
	public static void setLoginAccount(Context context, String account) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(SETTINGS_YQ_LOGIN_ACCOUNT, account).commit();
	}

	/** 获取登录用户ID **/
	public static int getLoginUserId(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when no user id has been saved.
		return sp.getInt(SETTINGS_YQ_LOGIN_USER_ID, 0);
	}

	/** 保存登录用户ID **/
	public static void setLoginUserId(Context context, int userId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putInt(SETTINGS_YQ_LOGIN_USER_ID, userId).commit();
	}

	/** 获取遇见找的性别选择 **/
	public static String getEncountersFindGender(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The fallback depends on the current user's sex: 0 yields "Male" and any other value
		// yields "FeMale". It applies only when nothing is stored under this uid's key; a stored
		// value always wins.
		return sp.getString(SETTINGS_YQ_ENCOUNTERS_FIND_GENDER + "_" + AppManager.getClientUser().uid,
				AppManager.getClientUser().sex == 0 ? "Male" : "FeMale");
	}

	/** 保存遇见找的性别选择 **/
	public static void setEncountersFindGender(Context context, String gender) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The string is stored as given and is not checked against the two fallback values used by
		// the getter.
		sp.edit().putString(SETTINGS_YQ_ENCOUNTERS_FIND_GENDER + "_" + AppManager.getClientUser().uid, gender)
				.commit();
	}

	/** 获取遇见找是否只找同城 **/
	public static boolean getEncountersFindIsSameCity(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false when this account has no stored choice.
		return sp.getBoolean(SETTINGS_YQ_ENCOUNTERS_FIND_IS_SAME_CITY + "_" + AppManager.getClientUser().uid, false);
	}

	/** 保存遇见找是否只找同城 **/
	public static void setEncountersFindIsSameCity(Context context, boolean isSameCity) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(SETTINGS_YQ_ENCOUNTERS_FIND_IS_SAME_CITY + "_" + AppManager.getClientUser().uid,
				isSameCity).commit();
	}

	/** 获取用户信息 **/
	public static String getUserInfo(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(SETTINGS_YQ_USER_INFO, "");
	}

	/** 保存用户信息 **/
	public static void setUserInfo(Context context, String userInfo) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(SETTINGS_YQ_USER_INFO, userInfo).commit();
	}

	public static boolean getCardSlideInitTips(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Unlike the first-launch flag, the card tip flags default to false when unset.
		return sp.getBoolean(CARD_SLIDE_INIT_TIPS, false);
	}

	public static void setCardSlideInitTips(Context context, Boolean isShown) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(CARD_SLIDE_INIT_TIPS, isShown).commit();
	}

	public static boolean getCardSlideLeftTips(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(CARD_SLIDE_LEFT_TIPS, false);
	}

	public static void setCardSlideLeftTips(Context context, Boolean isShown) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(CARD_SLIDE_LEFT_TIPS, isShown).commit();
	}

	public static boolean getCardSlideRightTips(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(CARD_SLIDE_RIGHT_TIPS, false);
	}

	public static void setCardSlideRightTips(Context context, Boolean isShown) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(CARD_SLIDE_RIGHT_TIPS, isShown).commit();
	}

	public static boolean getIsAvoidCity(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// This key has no uid suffix, so a single value is shared by every account on the device.
		return sp.getBoolean(SETTINGS_IS_AVOID_CITY, false);
	}

	public static void setIsAvoidCity(Context context, Boolean isAvoid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(SETTINGS_IS_AVOID_CITY, isAvoid).commit();
	}

	public static boolean getFirstAddFriends(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Keyed per account like the first-login flag, and defaults to true for any uid with
		// nothing stored.
		return sp.getBoolean(IS_FIRST_ADD_FRIENDS + "_" + AppManager.getClientUser().uid, true);
	}

	public static void setFirstAddFriends(Context context, Boolean isFirst) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(IS_FIRST_ADD_FRIENDS + "_" + AppManager.getClientUser().uid, isFirst).commit();
	}

}
