/*
 * Turns file names and uris into usable paths, and reads raw resources as text. getPath returns
 * file uris directly and asks a content provider for its file path column. When that column gives
 * nothing, it copies the stream into the image folder under an MD5-based name. Errors are printed
 * and become null rather than being thrown.
 */
package com.velrorio.yicfjmmy.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 扩展名, without the dot; "" when the name has none
     */
    public static String getExtensionName(String filename) {
        if (filename != null && filename.length() > 0) {
            int dot = filename.lastIndexOf('.');
            int slash = filename.lastIndexOf('/');
            // Requiring dot > slash keeps a dot in a folder name from counting, and dot < length -
            // 1 rejects a trailing dot. For example, "a.b/c" gives "" and "x.tar.gz" gives "gz".
            if (dot > -1 && dot > slash && dot < filename.length() - 1) {
                return filename.substring(dot + 1);
            }
        }
        return "";
    }

    /**
     * The file path of a file: or content: uri. A content uri with no file path column (for
     * example from a documents provider) is copied into the image folder, and the copy's path is
     * returned. null when it cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // The query asks only for the DATA column, which holds a file path when the
                // provider has one.
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // A missing column, an empty cursor or a null value all fall through to the
                    // copy below.
                    if (index > -1 && cursor.getString(index) != null) {
                        return cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                // A failed query is printed and also falls through to the copy.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // This copy always gets a .jpg name, whatever type the content really is.
            return copyToImageDir(context, uri);
        }
        // Any scheme other than file or content gives null.
        return null;
    }

    private static String copyToImageDir(Context context, Uri uri) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            // The current time in the hashed name makes each copy a new file, so picking the same
            // uri twice keeps two copies.
            File file = new File(FileAccessorUtils.getImagePathName(), Md5Util.md5(uri.toString() + System.currentTimeMillis()) + ".jpg");
            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取raw资源文件为UTF-8文本
     */
    public static String readFileFromRaw(Context context, int rawId) {
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(rawId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The bytes are decoded only once, at the end, so a multi-byte UTF-8 character split
            // across two 4096-byte reads is still read whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
