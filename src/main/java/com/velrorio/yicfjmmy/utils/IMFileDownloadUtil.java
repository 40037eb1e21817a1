/*
 * Downloads the file attached to a chat message from OSS storage and retries failed downloads.
 * downloadIMFile records each message in a shared static map keyed by msgId, then starts a
 * download task. The task's error callback removes that entry and passes it to retryDownload,
 * which requests again and re-registers it. On success, the message listener is notified so the
 * item can refresh.
 */
package com.velrorio.yicfjmmy.utils;

import com.velrorio.yicfjmmy.config.OSSConfig;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.listener.MessageCallbackListener;
import com.velrorio.yicfjmmy.net.OSSIMFileDownloadRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class IMFileDownloadUtil {

	private static IMFileDownloadUtil sInstance;
	/**
	 * Keyed by msgId, so downloading the same message again replaces its entry and resets its
	 * retry count.
	 */
	private static final Map<String, SyncMsgEntry> mSyncMsgEntry = new HashMap<>();

	public static IMFileDownloadUtil getInstance() {
		if(sInstance == null)
			sInstance = new IMFileDownloadUtil();
		return sInstance;
	}

	public void downloadIMFile(IMessage msg) {
		if (mSyncMsgEntry != null)
			mSyncMsgEntry.put(msg.msgId, new SyncMsgEntry(msg));
		new OSSFileDownloadTask().request(OSSConfig.bucketName, msg.fileUrl, msg);
	}

	public String getFileLocalPath(IMessage msg) {
		String localPath = null;
		// only image and voice messages are stored as local files
		if (msg.msgType == IMessage.MessageType.IMG || msg.msgType == IMessage.MessageType.VOICE) {
			File dir = null;
			if (msg.msgType == IMessage.MessageType.IMG) {
				dir = FileAccessorUtils.getImagePathName();
			} else if (msg.msgType == IMessage.MessageType.VOICE) {
				dir = FileAccessorUtils.getVoicePathName();
			}
			String fileExt = FileUtils.getExtensionName(msg.fileUrl);
			// The file name is the MD5 of the current time in milliseconds plus the URL's
			// extension, so it does not come from the message itself.
			File localFile = new File(dir, Md5Util.md5(String.valueOf(System.currentTimeMillis())) + "." + fileExt);
			localPath = localFile.getAbsolutePath();
		}
		// Null for any other message type.
		return localPath;
	}


	/**
	 * For example, the first attempt has count 1, and failures retry at counts 2 and 3. A third
	 * failure hits the limit, so the entry stays removed after three attempts in all.
	 */
	private void retryDownload(SyncMsgEntry entry) {
		if (entry != null && entry.msg != null && !entry.isRetryLimit()) {
			entry.increase();
			new OSSFileDownloadTask().request(OSSConfig.bucketName, entry.msg.fileUrl, entry.msg);
			mSyncMsgEntry.put(entry.msg.msgId, entry);
		}
	}

	

	public class SyncMsgEntry {
		IMessage msg;
		private int retryCount = 1;

		public SyncMsgEntry(IMessage msg) {
			this.msg = msg;
		}

		public void increase() {
			retryCount++;
		}

		public boolean isRetryLimit() {
			return retryCount >= 3 ? true : false;
		}
	}


	class OSSFileDownloadTask extends OSSIMFileDownloadRequest {

		@Override
		public void onPostExecute(IMessage result) {
			MessageCallbackListener.getInstance().notifyMessageItemChange(result.msgId);
		}

		@Override
		public void onErrorResult(IMessage result) {
			SyncMsgEntry entry = mSyncMsgEntry.remove(result.msgId);
			if (entry != null) {
				retryDownload(entry);
			}
		}
	}
}
