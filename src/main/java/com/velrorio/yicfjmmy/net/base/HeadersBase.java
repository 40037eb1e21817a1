/*
 * Builds a new map of per-request header values on each call. The values describe the device, the
 * app build and, when a user is logged in, the session, so a change such as logging in shows up on
 * the next call.
 */
package com.velrorio.yicfjmmy.net.base;

import android.os.Build;

import com.velrorio.yicfjmmy.manager.AppManager;

import java.util.HashMap;
import java.util.Map;

public class HeadersBase {

    public static Map<String, String> getHeaders() {
        Map<String, String> map = new HashMap<>();

        // When no user is logged in, the session_id entry is left out entirely rather than set
        // empty.
        if (AppManager.isLogin()) {
            map.put("session_id", AppManager.getClientUser().sessionId);
        }

        // 渠道
        map.put("channel", AppManager.getChannel());
        // 操作系统
        map.put("platform", "android");
        // 系统版本
        map.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        // 设备型号
        map.put("device_name", Build.MODEL);
        // 设备ID号
        map.put("device_id", AppManager.getDeviceId());
        // App版本号
        map.put("app_version", AppManager.getVersion());
        // 手机制造商
        map.put("manufacturer", Build.MANUFACTURER);
        // App版本编号
        map.put("app_version_code", String.valueOf(AppManager.getVersionCode()));
        // 应用ID
        map.put("appid", "1001");

        return map;
    }

}
