/*
 * Downloads an APK named by intent extras on the IntentService worker thread, writes it into the
 * directory from FileAccessorUtils, shows whole-percent progress in one notification, then opens
 * the package installer and asks the media scanner to index the file. onHandleIntent drives the
 * whole flow. It sets up the notification fields that updateProgress reuses, checks the target
 * path with resolveInDir before opening it, and passes the finished file to installAPk. On any
 * exception the notification is cancelled and a partial file is deleted. The streams are closed in
 * every case.
 */
package com.velrorio.yicfjmmy.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.utils.FileAccessorUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <p><b>包路径：</b>com.velrorio.yicfjmmy.service.DownloadService</p>
 * <p><b>类名称：</b>DownloadService</p>
 * <p><b>类描述：</b>下载apk文件服务</p>
 */
public class DownloadService extends IntentService {

    private final static String TAG = "DownloadService";

    /**
     * Every notify and cancel call uses this one id, so each progress update replaces the same
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 0;

    private NotificationManager mNotifyManager;

    private NotificationCompat.Builder mBuilder;

    /**
     * Reads in chunks of 10 * 1024 = 10240 bytes, so progress is recomputed at most once per
     * chunk.
     */
    private static final int BUFFER_SIZE = 10 * 1024;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Recreated for each intent. updateProgress depends on both fields being set here before
        // the read loop starts.
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        String appName = intent.getStringExtra("app_name");
        String apkPackageName = intent.getStringExtra("apk_package_name");
        // The app's own icon serves as the notification's small icon.
        int smallIconId = getApplicationInfo().icon;
        mBuilder.setContentTitle(appName).setSmallIcon(smallIconId);
        String urlStr = intent.getStringExtra("apk_download_url");
        InputStream in = null;
        FileOutputStream out = null;
        File apkFile = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setConnectTimeout(10 * 1000);
            urlConnection.setReadTimeout(10 * 1000);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Charset", "UTF-8");
            // identity asks the server not to compress the body, so the Content-Length matches the
            // bytes actually read and the percentage stays meaningful.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            urlConnection.connect();
            // getContentLength gives -1 when the server sends no length; the progress calculation
            // below then stays at 0.
            long bytetotal = urlConnection.getContentLength();
            long bytesum = 0;
            int byteread;
            in = urlConnection.getInputStream();
            File dir = FileAccessorUtils.getApkPathName();
            // The file name is appName_packageName.apk, built from caller-supplied extras.
            // resolveInDir rejects any name whose canonical path would fall outside dir.
            String apkFileName = appName + "_" + apkPackageName + ".apk";
            apkFile = resolveInDir(dir, apkFileName);
            out = new FileOutputStream(apkFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int oldProgress = 0;
            while ((byteread = in.read(buffer)) != -1) {
                bytesum += byteread;
                out.write(buffer, 0, byteread);
                // Example: 5242880 of 10485760 bytes gives 5242880 * 100 / 10485760 = 50.
                // Multiplying by 100L before dividing stops integer division from truncating every
                // partial value to 0.
                int progress = bytetotal > 0 ? (int) (bytesum * 100L / bytetotal) : 0;
                // 如果进度与之前进度相等，则不更新，如果更新太频繁，否则会造成界面卡顿
                if (progress != oldProgress) {
                    updateProgress(progress);
                }
                oldProgress = progress;
            }
            // 下载完成
            installAPk(apkFile);
            // The scan broadcast lets the media store index the new file. The notification is
            // cancelled only after the installer activity has been started.
            Intent mediaScanIntent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(apkFile);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
            mNotifyManager.cancel(NOTIFICATION_ID);
        } catch (Exception e) {
            Log.e(TAG, "download apk file error");
            mNotifyManager.cancel(NOTIFICATION_ID);
            // Deletes a partial download so no truncated APK stays in the directory.
            if (apkFile != null && apkFile.exists()) {
                apkFile.delete();
            }
        } finally {
            // Each stream is closed in its own try, so an exception from closing out still lets in
            // be closed.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * 更新下载进度
     *
     * @param progress
     */
    private void updateProgress(int progress) {
        // Fills the download_apk_progress string with the percentage and sets a determinate bar
        // out of 100. The content intent wraps an empty Intent. Exceptions are only printed, so a
        // notification failure never stops the read loop.
        try {
            // Sets the progress indicator to a max value, the current completion
            // percentage, and "determinate" state
            mBuilder.setContentText(getString(R.string.download_apk_progress, progress)).setProgress(100, progress, false);
            // Issues the notification
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(contentIntent);
            mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在目录中生成文件，文件必须位于该目录之内
     *
     * @param dir
     * @param name
     */
    private static File resolveInDir(File dir, String name) throws IOException {
        // Canonical paths resolve ".." and symbolic links, so a name such as "../x.apk" resolves
        // outside base and is refused with an IOException. onHandleIntent's catch block then
        // handles it. A null dir falls back to the current directory via new File("").
        File file = new File(dir, name);
        String base = (dir != null ? dir : new File("")).getCanonicalPath();
        // The trailing separator stops a sibling directory such as /data/apk2 from passing the
        // prefix test for /data/apk.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("invalid apk file name");
        }
        return file;
    }

    /**
     * 安装apk文件
     *
     * @param file
     */
    private void installAPk(File file) {
        Intent intent = new Intent(
                Intent.ACTION_VIEW);
        try {
            // chmod 644 makes the file readable by other apps, which the installer activity needs.
            // The process is started but not waited on, and a failure to start it is ignored.
            String[] command = {"chmod", "644", file.toString()};
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.start();
        } catch (IOException e) {
        }
        // This MIME type routes ACTION_VIEW to the package installer. FLAG_ACTIVITY_NEW_TASK is
        // required because a Service has no task for the activity to join.
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
