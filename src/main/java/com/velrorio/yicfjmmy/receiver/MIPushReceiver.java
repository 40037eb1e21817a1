/*
 * Passes push SDK callbacks into the app. Message payloads go to NotificationService, and
 * notification clicks are re-sent as a broadcast to NotificationReceiver. Successful registration
 * results go to whatever listener PushRegisterListener currently holds. Pass-through and arrived
 * messages differ only in the is_show_notification extra, true for pass-through and false for
 * arrived. Messages with empty content are dropped without starting the service.
 */
package com.velrorio.yicfjmmy.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velrorio.yicfjmmy.listener.PushRegisterListener;
import com.velrorio.yicfjmmy.service.NotificationService;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * 小米推送
 */
public class MIPushReceiver extends PushMessageReceiver {

    /**
     * 接收透传消息
     *
     * @param message 应用收到透传消息
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        String text = message.getContent();
        if (!TextUtils.isEmpty(text)) {
            Intent service = new Intent(context, NotificationService.class);
            service.putExtra("custom_push_msg", text);
            service.putExtra("is_show_notification", true);
            context.startService(service);
        }
    }

    /**
     * 接受通知点击命令
     *
     * @param message 消息
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        // The broadcast is explicit and carries no extras, so NotificationReceiver picks the
        // screen only from app and login state.
        Intent broadcast = new Intent(context, NotificationReceiver.class);
        context.sendBroadcast(broadcast);
    }

    /**
     * 接受通知到达命令
     *
     * @param message 消息
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        String text = message.getContent();
        if (!TextUtils.isEmpty(text)) {
            Intent service = new Intent(context, NotificationService.class);
            service.putExtra("custom_push_msg", text);
            service.putExtra("is_show_notification", false);
            context.startService(service);
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        try {
            String command = message.getCommand();
            List<String> arguments = message.getCommandArguments();
            // The arguments list may be null or short, so each argument falls back to null instead
            // of throwing. For a register command the first argument is what the listener
            // receives.
            String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
            String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
            if ("register".equals(command)) {
                // Failed registrations, with a nonzero result code, are ignored. The listener is
                // looked up on each callback, so if none is set the result is dropped.
                if (message.getResultCode() == 0L) {
                    // 通知注册成功，推送类型 2 为小米
                    PushRegisterListener.OnPushRegisterListener listener = PushRegisterListener.getInstance().getOnPushRegisterListener();
                    if (listener != null) {
                        listener.onPushRegisterNotify(2, cmdArg1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        // Repeats the register check from onCommandResult, so a successful registration reported
        // through either callback reaches the listener. Any exception is only printed.
        try {
            String command = miPushCommandMessage.getCommand();
            List<String> arguments = miPushCommandMessage.getCommandArguments();
            String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
            if ("register".equals(command)) {
                if (miPushCommandMessage.getResultCode() == 0L) {
                    // 通知注册成功，推送类型 2 为小米
                    PushRegisterListener.OnPushRegisterListener listener = PushRegisterListener.getInstance().getOnPushRegisterListener();
                    if (listener != null) {
                        listener.onPushRegisterNotify(2, cmdArg1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
