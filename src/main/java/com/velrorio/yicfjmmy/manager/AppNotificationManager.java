/*
 * Builds and posts one notification for an incoming IM message, using the preferences for privacy,
 * vibration and sound. getInstance lazily creates a single instance bound to AppManager's Context,
 * so AppManager.setContext must run first. getNotification clears every existing notification
 * before building a new one, and showMessageNotification posts it with ID 0. Each message
 * therefore replaces the previous one instead of stacking.
 */
package com.velrorio.yicfjmmy.manager;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.db.manager.ConversationSqlManager;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.receiver.NotificationReceiver;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * 功能:APP消息提示管理类
 */
public class AppNotificationManager {
    /**
     * Static and reassigned by the constructor, so it holds whatever Context AppManager had when
     * the instance was first created.
     */
    public static Context mContext = null;

    public static AppNotificationManager mInstance = null;

    public static AppNotificationManager getInstance() {
        if (mInstance == null) {
            mInstance = new AppNotificationManager(AppManager.getContext());
        }
        return mInstance;
    }

    private AppNotificationManager(Context context) {
        mContext = context;
    }

    public void showMessageNotification(IMessage imMsg) {
        try {
            Notification notifyFly = getNotification(imMsg);
            if (notifyFly != null) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
                notifyFly.flags |= Notification.FLAG_AUTO_CANCEL;
                // The fixed ID 0 makes each post replace the previous message notification.
                notificationManager.notify(
                        0,
                        notifyFly);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Notification getNotification(IMessage imMsg) {
        if (imMsg == null) {
            return null;
        }

        // Cancellation happens while building, so calling getNotification alone also clears the
        // app's visible notifications.
        this.cancelNotification();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

        int unReadNum = ConversationSqlManager.getConversationUnReadMsgNum();

        String title = "";
        String content = "";

        // When message details are hidden, the body shows counts instead: unread contacts fill the
        // first placeholder of notification_tips and unread messages the second.
        boolean isShow = PreferencesUtils.getShowMessageInfo(mContext);
        if (isShow) {
            title = TextUtils.isEmpty(imMsg.nickname) ?
                    mContext.getResources().getString(R.string.app_name) : imMsg.nickname;
            content = getTickerText(imMsg);
        } else {
            int unContactNum = ConversationSqlManager.getConversationUnReadContactNum();
            title = mContext.getResources().getString(R.string.app_name);
            content = String.format(mContext.getResources().getString(R.string.notification_tips), unContactNum, unReadNum);
        }

        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        boolean shock = PreferencesUtils.getNoticeShock(mContext);
        if (shock) {
            // Waits 300 ms, vibrates 100 ms, pauses 300 ms, then vibrates 100 ms.
            builder.setVibrate(new long[]{300, 100, 300, 100});
        }

        boolean isVoice = PreferencesUtils.getNoticeVoice(mContext);
        if (isVoice) {
            // Points at the bundled raw sound by resource ID through an android.resource URI.
            builder.setSound(Uri.parse("android.resource://" + AppManager.getPackageName() + "/" + R.raw.notification_sound));
        }

        builder.setNumber(unReadNum);
        builder.setWhen(System.currentTimeMillis());

        Intent aboutItIntent = new Intent(mContext, NotificationReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so tapping always
        // broadcasts to NotificationReceiver.
        PendingIntent pIntent = PendingIntent.getBroadcast(mContext, 0, aboutItIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pIntent);

        return builder.build();
    }

    /**
     * TEXT and DATING use the sender's nickname, IMG, VOICE, LOCATION and STICKER use symbol
     * strings, and any other type yields "".
     */
    public final String getTickerText(IMessage message) {
        if (message.msgType == IMessage.MessageType.TEXT) {
            return message.nickname + "给你发了一条消息";
        } else if (message.msgType == IMessage.MessageType.VOICE) {
            return mContext.getResources().getString(R.string.voice_symbol);
        } else if (message.msgType == IMessage.MessageType.IMG) {
            return mContext.getResources().getString(R.string.image_symbol);
        } else if (message.msgType == IMessage.MessageType.LOCATION) {
            return mContext.getResources().getString(R.string.location_symbol);
        } else if (message.msgType == IMessage.MessageType.STICKER) {
            return mContext.getResources().getString(R.string.sticker_symbol);
        } else if (message.msgType == IMessage.MessageType.DATING) {
            return message.nickname + "向你发起了一个约会申请";
        }

        return "";
    }

    /**
     * Removes all of this app's notifications, including any posted by the Xiaomi push client, not
     * only ID 0.
     */
    public void cancelNotification() {
        NotificationManagerCompat
                .from(mContext)
                .cancelAll();
        MiPushClient.clearNotification(mContext);
    }
}
