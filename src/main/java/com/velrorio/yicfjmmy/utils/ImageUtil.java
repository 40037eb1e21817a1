package com.velrorio.yicfjmmy.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片处理
 */
public class ImageUtil {

    /**
     * Longest side, in px, of a picture prepared for sending
     */
    private static final int MAX_SIDE = 1280;

    private static final int JPEG_QUALITY = 80;

    /**
     * Reads only the bounds: outWidth, outHeight and outMimeType (-1, -1 and null when the file is
     * not an image).
     */
    public static BitmapFactory.Options getBitmapOptions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * Prepares a picture for sending: scaled down to at most MAX_SIDE and saved as a JPEG in the
     * image folder. When it cannot be decoded or written, the original file is used as it is.
     */
    public static ImgInfo createImgInfo(String path) {
        ImgInfo info = new ImgInfo();
        info.isGif = false;
        info.imgPath = path;
        try {
            BitmapFactory.Options bounds = getBitmapOptions(path);
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null) {
                File out = new File(FileAccessorUtils.getImagePathName(), Md5Util.md5(path + System.currentTimeMillis()) + ".jpg");
                FileOutputStream fos = new FileOutputStream(out);
                try {
                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos)) {
                        info.imgPath = out.getAbsolutePath();
                    }
                } finally {
                    fos.close();
                    bitmap.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        info.totalLen = (int) new File(info.imgPath).length();
        return info;
    }

    /**
     * A GIF is sent untouched, so it keeps its animation.
     */
    public static ImgInfo createGIFImgInfo(String path) {
        ImgInfo info = new ImgInfo();
        info.isGif = true;
        info.imgPath = path;
        info.totalLen = (int) new File(path).length();
        return info;
    }
}
