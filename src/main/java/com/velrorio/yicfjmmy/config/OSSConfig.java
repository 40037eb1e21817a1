package com.velrorio.yicfjmmy.config;

/**
 * 阿里云OSS配置. Both values are set by AppManager.initOSSConfig before the OSS client is built.
 */
public class OSSConfig {

    /**
     * 存储空间
     */
    public static String bucketName;

    /**
     * OSS endpoint, without the scheme
     */
    public static String endPoint;
}
