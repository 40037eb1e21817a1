// Stand-in for the Yuntongxun IM SDK (not served by any registry): sends and downloads messages
// through the stub server's IM relay (see Relay).
// sendMessage sets a msg id and the status SENDING before it returns; a file body is first uploaded
// (POST http://im.example/im/file?name=<fileName>, raw bytes), then POST http://im.example/im/send
// hands the message over; onSendMessageComplete follows on the main thread with SUCCESS and
// ECError(200), or FAILED and the relay's code (-1 when unreachable).
// The downloads fetch the remote (or thumbnail) url into the body's local url and report
// ECError(200) on success, else the HTTP status or -1.
package com.yuntongxun.ecsdk;

import android.text.TextUtils;

import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;

import org.json.JSONException;

import java.io.IOException;
import java.util.UUID;

public class ECChatManager {
    public interface OnSendMessageListener {
        void onSendMessageComplete(ECError error, ECMessage message);

        void onProgress(String msgId, int total, int progress);
    }

    public interface OnDownloadMessageListener {
        void onDownloadMessageComplete(ECError error, ECMessage message);

        void onProgress(String msgId, int total, int progress);
    }

    ECChatManager() {
    }

    public void sendMessage(final ECMessage message, final OnSendMessageListener listener) {
        if (TextUtils.isEmpty(message.getMsgId())) {
            message.setMsgId(UUID.randomUUID().toString());
        }
        message.setMsgStatus(ECMessage.MessageStatus.SENDING);
        Relay.background(() -> {
            int code = Relay.upload(message);
            if (code == 200) {
                try {
                    code = Relay.post("send", Relay.toForm(message)).optInt("code", Relay.UNREACHABLE);
                } catch (IOException | JSONException e) {
                    code = Relay.UNREACHABLE;
                }
            }
            final int result = code;
            Relay.onMain(() -> {
                message.setMsgStatus(result == 200 ? ECMessage.MessageStatus.SUCCESS : ECMessage.MessageStatus.FAILED);
                if (listener != null) {
                    listener.onSendMessageComplete(new ECError(result), message);
                }
            });
        });
    }

    public void downloadThumbnailMessage(ECMessage message, OnDownloadMessageListener listener) {
        ECFileMessageBody body = (ECFileMessageBody) message.getBody();
        String url = body.getRemoteUrl();
        if (body instanceof ECImageMessageBody && !TextUtils.isEmpty(((ECImageMessageBody) body).getThumbnailFileUrl())) {
            url = ((ECImageMessageBody) body).getThumbnailFileUrl();
        }
        download(message, url, body.getLocalUrl(), listener);
    }

    public void downloadMediaMessage(ECMessage message, OnDownloadMessageListener listener) {
        ECFileMessageBody body = (ECFileMessageBody) message.getBody();
        download(message, body.getRemoteUrl(), body.getLocalUrl(), listener);
    }

    private void download(final ECMessage message, final String url, final String localUrl,
                          final OnDownloadMessageListener listener) {
        Relay.background(() -> {
            final int code = Relay.download(url, localUrl);
            Relay.onMain(() -> {
                if (listener != null) {
                    listener.onDownloadMessageComplete(new ECError(code), message);
                }
            });
        });
    }
}
