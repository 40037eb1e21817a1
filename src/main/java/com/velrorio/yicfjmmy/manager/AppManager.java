/*
 * Keeps app-wide state in static fields: the application Context, the signed-in User, the login
 * flag, price and gift lists, an STS token and a shared thread pool. setContext must run first,
 * because most helpers read mContext and the package name it records. setUserInfo rebuilds the
 * user from preferences through setClientUser, which also applies the saved avoid-city flag and
 * the channel check. logoutUser reverses login by clearing preferences and stopping IM, analytics
 * and the three push services.
 */
package com.velrorio.yicfjmmy.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.velrorio.yicfjmmy.config.OSSConfig;
import com.velrorio.yicfjmmy.db.manager.ChatWhiteListSqlManager;
import com.velrorio.yicfjmmy.im.IMCoreHelper;
import com.velrorio.yicfjmmy.model.BeansCoinPrice;
import com.velrorio.yicfjmmy.model.Flower;
import com.velrorio.yicfjmmy.model.MemberPrice;
import com.velrorio.yicfjmmy.model.StsToken;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 功能: 整个APP的管理类
 */
public class AppManager {
    private static Context mContext = null;
    private static User mClientUser;
    private static boolean mIsLogin = false;
    private static boolean mShowFaceTips = true;
    public static String pkgName = "com.velrorio.yicfjmmy";
    /**
     * -1 means no chat screen is currently open.
     */
    public static int currentChatUid = -1;//当前界面的uid
    public static boolean isInCall;//是否正在语音通话
    private static StsToken mFederationToken;//OSS STS token
    /**
     * The four list fields start null and are created empty by their getters, so callers always
     * receive a list they can fill in place.
     */
    private static List<MemberPrice> mMemberPrices, mMakeMoneyMemberPirces;
    private static List<BeansCoinPrice> mBeansCoinPrice;
    private static List<Flower> mFlowers;
    private static ExecutorService mExecutorService;
    /**
     * Checked in memory by isWhiteList before the database is queried.
     */
    private static Integer[] mWhiteListIds = {8000};//默认白名单
    /**
     * Matched as substrings by setAvoidCity, so "上海市" matches "上海".
     */
    public static final String avoid_city[] = {"北京", "上海", "广州", "深圳"};

    public static List<MemberPrice> getMemberPrices() {
        if (mMemberPrices == null) {
            mMemberPrices = new ArrayList<>();
        }
        return mMemberPrices;
    }


    /**
     * 赚钱会员
     */
    public static List<MemberPrice> getMakeMoneyMemberPrices() {
        if (mMakeMoneyMemberPirces == null) {
            mMakeMoneyMemberPirces = new ArrayList<>();
        }
        return mMakeMoneyMemberPirces;
    }

    public static List<BeansCoinPrice> getBeansCoinPrice() {
        if (mBeansCoinPrice == null) {
            mBeansCoinPrice = new ArrayList<>();
        }
        return mBeansCoinPrice;
    }

    public static List<Flower> getFlower() {
        if (mFlowers == null) {
            mFlowers = new ArrayList<>();
        }
        return mFlowers;
    }

    /**
     * Built on first call and then reused; at most 15 tasks run at once and further submissions
     * wait in the queue.
     */
    public static ExecutorService getExecutorService() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newFixedThreadPool(15);
        }
        return mExecutorService;
    }

    public static String getPackageName() {
        return pkgName;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Replaces the built-in pkgName with the runtime package name, which getVersion, getChannel
     * and shouldInit use.
     */
    public static void setContext(Context context) {
        AppManager.mContext = context;
        pkgName = context.getPackageName();
    }

    public static boolean isIsLogin() {
        return mIsLogin;
    }

    public static void setIsLogin(boolean islogin) {
        mIsLogin = islogin;
    }

    public static boolean getShowFaceTips() {
        return mShowFaceTips;
    }

    public static void setShowFaceTips(boolean showFaceTips) {
        mShowFaceTips = showFaceTips;
    }

    public static StsToken getFederationToken() {
        return mFederationToken;
    }

    public static void setFederationToken(StsToken mFederationToken) {
        AppManager.mFederationToken = mFederationToken;
    }

    /**
     * Steps run in order: store the user, apply the saved avoid-city overrides, then the channel
     * check, so either path can leave appUIStyle at 2. A null user is stored, and the
     * NullPointerException from reading its channelStatus is caught and printed.
     */
    public static void setClientUser(User clientUser) {
        try {
            mClientUser = clientUser;
            saveUserInfo();
            //屏蔽城市数据
            setAvoidData();


            //判断渠道
            if (clientUser.channelStatus == 1 && getChannel().equals("1003")) {
                //切换界面样式
                mClientUser.appUIStyle = 2;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static User getClientUser() {
        return mClientUser;
    }

    //获取应用程序版本(versionName)
    public static String getVersion() {
        // Stays "0.0.0" when no Context is set or the package lookup fails.
        String version = "0.0.0";
        PackageInfo pi = null;
        if (mContext != null) {
            try {
                pi = mContext.getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }


    //获取应用程序版本(versionCode)
    public static int getVersionCode() {
        // Defaults to 1 when no Context is set or the lookup fails.
        int version = 1;
        PackageInfo pi = null;
        if (mContext != null) {
            try {
                pi = mContext.getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return version;
    }


    /**
     * Returns the part after the first underscore of the UMENG_CHANNEL meta-data: "abc_1003" gives
     * "1003", "a_b_c" gives "b". Without an underscore the whole value is returned, and any
     * exception, such as missing meta-data, falls back to "1000".
     */
    public static String getChannel() {
        String channel = "1000";
        try {
            ApplicationInfo appInfo = mContext.getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            channel = String
                    .valueOf(appInfo.metaData.getString("UMENG_CHANNEL"));
            if (channel.contains("_")) {
                channel = channel.split("_")[1];
            }
            return channel;
        } catch (Exception e) {
            e.printStackTrace();
            return channel;
        }
    }


    public static void initOSSConfig() {
        OSSConfig.bucketName = "example-app-bucket";
        OSSConfig.endPoint = "oss-cn-shenzhen.aliyuncs.com";
    }

    /**
     * Unlike getDeviceId, nothing here is caught, so a missing Context or permission error reaches
     * the caller.
     */
    public static String getImei() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    public static String getDeviceId() {
        String deviceId = "";

        try {
            TelephonyManager tm = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // From API 23 the ID of SIM slot 0 is requested; older versions use the single-slot
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                deviceId = tm.getDeviceId(0);
            } else {
                deviceId = tm.getDeviceId();
            }

            // Null and empty are both normalised to "", which is also returned on any exception.
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            deviceId = "";
        }

        return deviceId;
    }


    public static String getDeviceIdAndroid(Context context) {
        return Settings.Secure
                .getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
    }

    /**
     * Both a non-empty session ID and the mIsLogin flag are required; mClientUser must already be
     * set, for example by setUserInfo.
     */
    public static boolean isLogin() {
        return !TextUtils.isEmpty(mClientUser.sessionId) && mIsLogin;
    }

    /**
     * True only when a running process name equals packageName exactly.
     */
    public static boolean isAppAlive(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos
                = activityManager.getRunningAppProcesses();
        for (int i = 0; i < processInfos.size(); i++) {
            if (processInfos.get(i).processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static void saveUserInfo() {

    }

    /**
     * Local login state and the stored session are cleared before the IM, analytics and push
     * services are shut down. The notification step relies on setContext having run.
     */
    public static void logoutUser() {
        AppManager.setIsLogin(false);
        PreferencesUtils.setIsLogin(mContext, false);
        PreferencesUtils.setSessionId(mContext, "");
        IMCoreHelper.logout();
        MobclickAgent.onProfileSignOff();
        AppNotificationManager.getInstance().cancelNotification();
        PushManager.getInstance().stopService(AppManager.getContext());   //个推
        MiPushClient.pausePush(AppManager.getContext(), null);  //小米推送
        XGPushManager.unregisterPush(AppManager.getContext());  //信鸽推送
    }

    public static void setUserInfo() {
        try {
            // A placeholder user holding only the saved session ID is installed first, so
            // getClientUser is non-null even without stored JSON.
            User userInfo = new User();
            String sessionId = PreferencesUtils.getSessionId(mContext);
            userInfo.sessionId = sessionId;
            setClientUser(userInfo);
            setIsLogin(PreferencesUtils.getIsLogin(mContext));

            String jsonStr = PreferencesUtils.getUserInfo(mContext);
            if (!TextUtils.isEmpty(jsonStr)) {
                Gson gson = new Gson();
                User user = gson.fromJson(jsonStr, User.class);
                // The stored JSON user replaces the placeholder only when it parses and has a
                // positive uid.
                if (user != null && user.uid > 0) {
                    setClientUser(user);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isWhiteList(int uid) {
        //如果在默认白名单上则直接返回
        for (int i = 0; i < mWhiteListIds.length; i++) {
            if (mWhiteListIds[i] == uid) {
                return true;
            }
        }

        //检测是否存在
        boolean isExist = ChatWhiteListSqlManager.queryIsExistByUId(uid);
        if (isExist) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否在主进程
     */
    public static boolean shouldInit(Context context) {
        try {
            ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            String mainProcessName = getPackageName();
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Only ever sets the flag to true; once stored it stays set. A null city throws inside the try
     * and is printed.
     */
    public static void setAvoidCity(String city) {
        try {
            for (int i = 0; i < avoid_city.length; i++) {
                if (city.contains(avoid_city[i])) {
                    PreferencesUtils.setIsAvoidCity(mContext, true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * When the avoid-city flag is set, it overwrites the user's channelStatus to 1, latestVCode to
     * the installed version code and appUIStyle to 2.
     */
    public static void setAvoidData() {
        try {
            boolean isAvoid = PreferencesUtils.getIsAvoidCity(mContext);
            if (isAvoid && mClientUser != null) {
                mClientUser.channelStatus = 1;
                mClientUser.latestVCode = getVersionCode();
                mClientUser.appUIStyle = 2;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
