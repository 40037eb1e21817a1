/*
 * Handles a tap on an app notification. If AppManager reports the app alive and a user with uid
 * above 0 is present, MainActivity opens at tab 2. Otherwise LauncherActivity starts, marked as
 * coming from a notification.
 */
package com.velrorio.yicfjmmy.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrorio.yicfjmmy.activity.LauncherActivity;
import com.velrorio.yicfjmmy.activity.MainActivity;
import com.velrorio.yicfjmmy.manager.AppManager;

/**
 * APP通知栏点击事件广播
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The null check runs first, so uid is never read from a null user.
        if (AppManager.isAppAlive(context, AppManager.getPackageName()) && (AppManager.getClientUser() != null) && (AppManager.getClientUser().uid > 0)) {
            Intent main = new Intent(context, MainActivity.class);
            // NEW_TASK is needed to start an activity from a receiver's context. Together with
            // CLEAR_TASK, it replaces any existing task with a fresh MainActivity.
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            main.putExtra("current_tab", 2);
            context.startActivity(main);
        } else {
            Intent launcher = new Intent(context, LauncherActivity.class);
            launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            launcher.putExtra("is_notification_msg", true);
            context.startActivity(launcher);
        }
    }

}
