package com.velrorio.yicfjmmy.config;

import com.velrorio.yicfjmmy.manager.AppManager;

import java.util.UUID;

/**
 * OSS上传文件的object key. Each call returns a new key, "folder/uid/uuid.jpg", so uploads never
 * overwrite each other. Before login the uid is 0.
 */
public class OSSFileConfig {

    /**
     * 头像
     */
    public static String getPortraitPath() {
        return buildPath("portrait");
    }

    /**
     * 个人主页封面
     */
    public static String getFrontCoverPath() {
        return buildPath("front_cover");
    }

    /**
     * 相册图片
     */
    public static String getPicturePath() {
        return buildPath("picture");
    }

    private static String buildPath(String folder) {
        int uid = AppManager.getClientUser() == null ? 0 : AppManager.getClientUser().uid;
        return folder + "/" + uid + "/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
    }
}
