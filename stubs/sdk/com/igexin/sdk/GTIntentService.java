// Stand-in for the Getui push SDK (not served by any registry): the app's receiving service. Each
// start intent carries the int extra "action" (one of the ACTION_* values below) and the data of
// that callback; onHandleIntent dispatches it, on the IntentService worker thread:
//   ACTION_SERVICE_PID   "pid" (int)                       -> onReceiveServicePid
//   ACTION_CLIENT_ID     "clientid" (String)               -> onReceiveClientId
//   ACTION_MESSAGE_DATA  "taskid", "messageid", "payload" (byte[]) -> onReceiveMessageData
//   ACTION_ONLINE_STATE  "online" (boolean)                -> onReceiveOnlineState
//   ACTION_COMMAND       "cmd" (int)                       -> onReceiveCommandResult
// PushManager.registerPushIntentService starts it with ACTION_CLIENT_ID.
package com.igexin.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends IntentService {
    static final String EXTRA_ACTION = "action";
    static final int ACTION_SERVICE_PID = 1;
    static final int ACTION_CLIENT_ID = 2;
    static final int ACTION_MESSAGE_DATA = 3;
    static final int ACTION_ONLINE_STATE = 4;
    static final int ACTION_COMMAND = 5;

    public GTIntentService() {
        super("GTIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        switch (intent.getIntExtra(EXTRA_ACTION, 0)) {
            case ACTION_SERVICE_PID:
                onReceiveServicePid(this, intent.getIntExtra("pid", 0));
                break;
            case ACTION_CLIENT_ID:
                onReceiveClientId(this, intent.getStringExtra("clientid"));
                break;
            case ACTION_MESSAGE_DATA:
                onReceiveMessageData(this, new GTTransmitMessage(intent.getStringExtra("taskid"),
                        intent.getStringExtra("messageid"), intent.getByteArrayExtra("payload")));
                break;
            case ACTION_ONLINE_STATE:
                onReceiveOnlineState(this, intent.getBooleanExtra("online", false));
                break;
            case ACTION_COMMAND:
                onReceiveCommandResult(this, new GTCmdMessage(intent.getIntExtra("cmd", 0)));
                break;
            default:
                break;
        }
    }

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);
}
