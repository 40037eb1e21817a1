/*
 * Drives the instant-messaging SDK through start-up, login, reconnect and logout on one shared
 * helper instance. A call to init stores the login mode and context on that instance. It then
 * either starts SDK initialisation or, if the SDK is already up, goes straight to onInitialized,
 * which builds sign-in parameters from the current client user and logs in. Connection results
 * arrive in onConnectState, which records the state and broadcasts ACTION_SDK_CONNECT with an
 * "error" extra. It retries most failures after ten seconds and treats code 175004 as ending the
 * session.
 */
package com.velrorio.yicfjmmy.im;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.ActivityStackManager;
import com.velrorio.yicfjmmy.db.manager.ContactSqlManager;
import com.velrorio.yicfjmmy.db.manager.ConversationSqlManager;
import com.velrorio.yicfjmmy.db.manager.IMessageSqlManager;
import com.velrorio.yicfjmmy.db.manager.StickerPacksSqlManager;
import com.velrorio.yicfjmmy.db.manager.StickerSqlManager;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECInitParams;
import com.yuntongxun.ecsdk.ECNotifyOptions;

/**
 * IMCore交互中心
 * <p>
 * 描述： SDK接口交互帮助类
 */
public class IMCoreHelper implements ECDevice.InitListener, ECDevice.OnECDeviceConnectListener,
        ECDevice.OnLogoutListener {
    public static final String ACTION_SDK_CONNECT = "com.yuntongxun.Intent_Action_SDK_CONNECT";
    public static final String ACTION_KICK_OFF = "com.yuntongxun.Intent_ACTION_KICK_OFF";
    public static final String ACTION_LOGOUT = "com.yuntongxun.ECDemo_logout";

    /**
     * Passed into the sign-in parameters; init overwrites it on every call, so this default only
     * matters before the first init.
     */
    private ECInitParams.LoginMode mMode = ECInitParams.LoginMode.FORCE_LOGIN;

    private ECNotifyOptions mOptions;

    /**
     * Last known connection state, read through getConnectState: CONNECTING while the SDK
     * initialises, the callback's state afterwards, and CONNECT_FAILED again after an SDK error or
     * logout.
     */
    private ECDevice.ECConnectState mConnect = ECDevice.ECConnectState.CONNECT_FAILED;

    /**
     * Reused across logins; onLogout sets it to null so the next onInitialized creates fresh
     * parameters.
     */
    private ECInitParams mInitParams;

    /**
     * Set only by the 175004 branch of onConnectState; each init and each release clears it.
     */
    private boolean mKickOff = false;

    private boolean mInitLauncher=false;

    /**
     * Notification settings handed to the SDK in onInitialized: not silenced, with vibration and
     * sound enabled.
     */
    private void initOptions() {
        if (mOptions == null) {
            mOptions = new ECNotifyOptions();
        }
        mOptions.setSilenceEnable(false);
        mOptions.enableShake(true);
        mOptions.enableSound(true);
    }


    /**
     * 初始化
     */
    public IMCoreHelper() {
        initOptions();
    }

    private static IMCoreHelper sInstance;

    /**
     * Every static entry point and SDK callback goes through this one lazily created instance, so
     * all connection state lives there.
     */
    private static IMCoreHelper getInstance() {
        if (sInstance == null) {
            sInstance = new IMCoreHelper();
        }

        return sInstance;
    }

    /**
     * Records the launcher flag, then initialises in AUTO mode.
     */
    public static void init(Context ctx,boolean initLauncher) {
        getInstance().mInitLauncher=initLauncher;
        init(ctx, ECInitParams.LoginMode.AUTO);
    }


    public static void init(Context ctx, ECInitParams.LoginMode mode) {
        try {
            getInstance().mKickOff = false;
            getInstance().mMode = mode;

            getInstance().mContext = ctx;
            // An SDK that is already initialised goes straight to the login step, the same step
            // the SDK's own init callback leads to.
            if (!ECDevice.isInitialized()) {
                getInstance().mConnect = ECDevice.ECConnectState.CONNECTING;
                // The SDK gets the application context from AppManager, while ctx is kept for the
                // dialog and broadcasts in onConnectState.
                ECDevice.initial(AppManager.getContext(), getInstance());
            } else {
                getInstance().onInitialized();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The SDK reports completion through onLogout on this helper, while local data is released
     * right away without waiting for that callback.
     */
    public static void logout() {
        ECDevice.logout(getInstance());
        release();
    }

    /**
     * Resets the message helper and each database manager, and clears the kick-off flag, so the
     * next init starts without state from the previous session.
     */
    public static void release() {
        getInstance().mKickOff = false;
        IMessageHelper.getInstance().destory();
        ContactSqlManager.reset();
        IMessageSqlManager.reset();
        ConversationSqlManager.reset();
        StickerPacksSqlManager.reset();
        StickerSqlManager.reset();
    }

    /**
     * 获取聊天管理类，类型为{@link ECChatManager}
     *
     * @return
     */
    public static ECChatManager getECChatManager() {
        return ECDevice.getECChatManager();
    }


    @Override
    public void onError(Exception exception) {
        // Uninitialises the SDK after a failed start; the state is failed again, not pending.
        getInstance().mConnect = ECDevice.ECConnectState.CONNECT_FAILED;
        ECDevice.unInitial();
    }

    @Override
    public void onInitialized() {
        try {

            ECDevice.setNotifyOptions(mOptions);
            if (mInitParams == null) {
                mInitParams = ECInitParams.createParams();
            }
            // Clears values from an earlier login before filling in the current client user's id,
            // app key, signature and timestamp; signature authentication is used, so the token is
            // empty.
            mInitParams.reset();
            mInitParams.setUserid(String.valueOf(AppManager.getClientUser().uid));
            mInitParams.setAppKey(AppManager.getClientUser().imAppKey);
            mInitParams.setToken("");
            mInitParams.setMode(getInstance().mMode);
            mInitParams.setSig(AppManager.getClientUser().imSig, AppManager.getClientUser().imTimestamp);
            mInitParams.setAuthType(ECInitParams.LoginAuthType.SIG_AUTH);
            // Invalid parameters skip login entirely and broadcast error -1 rather than an SDK
            // error code.
            if (!mInitParams.validate()) {
                ToastUtil.showMessage(R.string.regist_params_error);
                Intent intent = new Intent(IMCoreHelper.ACTION_SDK_CONNECT);
                intent.putExtra("error", -1);
                AppManager.getContext().sendBroadcast(intent);
            } else {
                // Listeners are registered before login is called.
                ECDevice.setOnChatReceiveListener(IMessageHelper.getInstance());
                ECDevice.setOnDeviceConnectListener(this);
                ECDevice.login(mInitParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isKickOff() {
        return getInstance().mKickOff;
    }

    public static ECDevice.ECConnectState getConnectState() {
        return getInstance().mConnect;
    }

    @Override
    public void onConnect() {
    }

    private Context mContext;

    @Override
    public void onConnectState(ECDevice.ECConnectState state, ECError error) {
        try {

            if (state == ECDevice.ECConnectState.CONNECT_FAILED) {
                // Code 175004 logs the app user out, sets the kick-off flag and shows a dialog
                // that cannot be cancelled; unlike other failures, no retry is scheduled.
                if (error.errorCode == 175004) {
                    AppManager.logoutUser();
                    getInstance().mKickOff = true;
                    showPlacesLoginDialog();
                }else{
                    // 登录失败，10秒后强制重新登录
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("test","=====im login im====");
                            // Retries with the context saved by the last init; a further failure
                            // schedules another retry, so attempts repeat every 10000 ms until
                            // some other outcome arrives.
                            init(mContext,ECInitParams.LoginMode.FORCE_LOGIN);
                        }
                    },10000);
                }
            }else if(state == ECDevice.ECConnectState.CONNECT_SUCCESS){
                Log.d("test","=====im login success====");
            }
            Log.d("test","code:" + error.errorCode);
            // Reached for every state, including both failure branches, so receivers always get
            // the latest error code.
            getInstance().mConnect = state;

            Intent intent = new Intent(IMCoreHelper.ACTION_SDK_CONNECT);
            intent.putExtra("error", error.errorCode);
            mContext.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisconnect(ECError error) {

    }

    /**
     * Built on the context saved by init, with the system-alert window type. Its only button
     * dismisses it and calls the stack manager with null as the activity to keep. It then starts
     * the package's launch activity with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void showPlacesLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.offline_message_tips);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); // 关闭警告对话框窗口
                // 全部栈activity终止
                ActivityStackManager.getScreenManager().popAllActivityExceptOne(null);
                Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    @Override
    public void onLogout() {
        getInstance().mConnect = ECDevice.ECConnectState.CONNECT_FAILED;
        mInitParams = null;
        AppManager.getContext().sendBroadcast(new Intent(ACTION_LOGOUT));
    }
}
