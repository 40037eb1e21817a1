package com.velrorio.yicfjmmy.config;

import android.text.TextUtils;

/**
 * Turns an OSS object key into the URL it is shown from, on the images host. Sized URLs ask the
 * image service for a resized copy through the x-oss-process query. An empty key gives "", which
 * Uri.parse accepts and image views show as no image.
 */
public class OSSImageConfig {

    /**
     * 图片服务地址
     */
    private static final String IMAGE_HOST = "http://images.example/";

    /**
     * 头像缩略图边长(px)
     */
    private static final int AVATAR_SIZE = 200;

    /**
     * 头像缩略图
     */
    public static String getAvatarUrl(String key) {
        return getPictureUrl(key, AVATAR_SIZE, AVATAR_SIZE);
    }

    /**
     * 头像原图, for the photo viewer. The type is not used.
     */
    public static String getNativeAvatarUrl(String key, int type) {
        return getPictureUrl(key);
    }

    /**
     * 原图
     */
    public static String getPictureUrl(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        return IMAGE_HOST + key;
    }

    /**
     * 按宽高裁剪缩放后的图片
     */
    public static String getPictureUrl(String key, int width, int height) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        return IMAGE_HOST + key + "?x-oss-process=image/resize,m_fill,w_" + width + ",h_" + height;
    }
}
