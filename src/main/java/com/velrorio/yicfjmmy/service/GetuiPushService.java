package com.velrorio.yicfjmmy.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 个推推送服务. The Getui SDK runs its push connection in this service; the app's own code is
 * only the class handed to PushManager.initialize. Messages arrive in GetuiIntentService.
 */
public class GetuiPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
