package com.velrorio.yicfjmmy.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.velrorio.yicfjmmy.manager.AppManager;

import java.io.File;

/**
 * App folders. They live in the app's directory on external storage (the internal files
 * directory when there is none) and are created on first use.
 */
public class FileAccessorUtils {

    private static final String IMAGE_DIR = "image";
    private static final String VOICE_DIR = "voice";
    private static final String APK_DIR = "apk";

    /**
     * 根目录
     */
    public static File getDefaultPathName() {
        Context context = AppManager.getContext();
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        if (!root.exists()) {
            root.mkdirs();
        }
        return root;
    }

    /**
     * 图片目录
     */
    public static File getImagePathName() {
        return getDir(IMAGE_DIR);
    }

    /**
     * 语音目录
     */
    public static File getVoicePathName() {
        return getDir(VOICE_DIR);
    }

    /**
     * 安装包下载目录
     */
    public static File getApkPathName() {
        return getDir(APK_DIR);
    }

    private static File getDir(String name) {
        File dir = new File(getDefaultPathName(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 外部存储是否可用
     */
    public static boolean isExistExternalStore() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 可用空间, in MB, of the storage that holds the app folders
     */
    public static long getAvailaleSize() {
        StatFs stat = new StatFs(getDefaultPathName().getPath());
        return stat.getAvailableBytes() / (1024 * 1024);
    }
}
