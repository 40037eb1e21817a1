/*
 * Receives callbacks from the Getui push SDK. The client id is passed to whatever listener is
 * registered on PushRegisterListener. Each pass-through payload is acknowledged to the SDK, then
 * forwarded as a string to NotificationService. The pid, online-state and command-result callbacks
 * only log.
 */
package com.velrorio.yicfjmmy.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.velrorio.yicfjmmy.listener.PushRegisterListener;

/**
 * 继承 GTIntentService 接收来自个推的消息, 所有消息在线程中回调, 如果注册了该服务, 则务必要在 AndroidManifest中声明,
 * 否则无法接受消息<br>
 * onReceiveMessageData 处理透传消息<br>
 * onReceiveClientId 接收 cid <br>
 * onReceiveOnlineState cid 离线上线通知 <br>
 * onReceiveCommandResult 各种事件处理回执<br>
 */
public class GetuiIntentService extends GTIntentService {

    @Override
    public void onReceiveServicePid(Context ctx, int pid) {
        Log.d("GTIntentService", "onReceiveServicePid -> " + pid);
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.e("GTIntentService", "onReceiveClientId -> " + "clientid = " + clientid);
        // A listener may not be registered; the id is forwarded only when one is set, with a fixed
        // first argument of 1.
        PushRegisterListener.OnPushRegisterListener listener = PushRegisterListener.getInstance().getOnPushRegisterListener();
        if (listener != null) {
            listener.onPushRegisterNotify(1, clientid);
        }
    }

    @Override
    public void onReceiveMessageData(Context ctx, GTTransmitMessage msg) {
        try {
            String taskId = msg.getTaskId();
            String messageId = msg.getMessageId();
            byte[] payload = msg.getPayload();

            // 第三方回执调用接口
            PushManager.getInstance().sendFeedbackMessage(ctx, taskId, messageId, 90001);

            // Feedback is sent before the payload is checked, so every message is acknowledged
            // even when its body is null or empty. The bytes are decoded with the platform default
            // charset.
            if (payload != null) {
                String data = new String(payload);
                if (!TextUtils.isEmpty(data)) {
                    Intent handlerIntent = new Intent(ctx, NotificationService.class);
                    handlerIntent.putExtra("custom_push_msg", data);
                    // Always true from here. NotificationService still applies its own type,
                    // preference and age checks before showing anything.
                    handlerIntent.putExtra("is_show_notification", true);
                    ctx.startService(handlerIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        Log.d("GTIntentService", "onReceiveOnlineState -> " + (online ? "online" : "offline"));

    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        Log.d("GTIntentService", "onReceiveCommandResult -> " + cmdMessage);
    }
}
