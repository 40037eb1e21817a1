// Stand-in internals for the Yuntongxun IM SDK (not served by any registry): plain HTTP to the stub
// server's IM relay (http://im.example/im/...), the conversion between
// ECMessage and the relay's JSON/form fields, and the worker/main-thread plumbing of ECDevice and
// ECChatManager. No thread exists until the first login, send or download.
package com.yuntongxun.ecsdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Relay {
    static final String BASE = "http://im.example/im/";
    /** errorCode when the relay cannot be reached, its reply is not JSON or a local file is missing. */
    static final int UNREACHABLE = -1;

    private static ExecutorService sWorker;

    private Relay() {
    }

    /** Runs logins, sends and downloads one after another on a single daemon thread. */
    static synchronized void background(Runnable task) {
        if (sWorker == null) {
            sWorker = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "ecsdk-worker");
                t.setDaemon(true);
                return t;
            });
        }
        sWorker.execute(task);
    }

    static void onMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    static JSONObject get(String path) throws IOException, JSONException {
        return call("GET", BASE + path, null, null);
    }

    static JSONObject post(String path, Map<String, String> form) throws IOException, JSONException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return call("POST", BASE + path, "application/x-www-form-urlencoded; charset=UTF-8",
                sb.toString().getBytes("UTF-8"));
    }

    /** The reply's JSON; a reply without "code" gets the HTTP status as its code. */
    private static JSONObject call(String method, String url, String contentType, byte[] body)
            throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            String text = in == null ? "" : new String(read(in), "UTF-8").trim();
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (!json.has("code")) {
                json.put("code", status);
            }
            return json;
        } finally {
            c.disconnect();
        }
    }

    /** Stores the bytes at url in the file at path; 200, the HTTP status, or UNREACHABLE. */
    static int download(String url, String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                int status = c.getResponseCode();
                if (status != 200) {
                    return status;
                }
                File file = new File(path);
                file.getParentFile().mkdirs();
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    out.write(read(in));
                }
                return 200;
            } finally {
                c.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return UNREACHABLE;
        }
    }

    /** A file body not yet on the relay is uploaded and gets its remote url; 200 when done or nothing to do. */
    static int upload(ECMessage message) {
        if (!(message.getBody() instanceof ECFileMessageBody)) {
            return 200;
        }
        ECFileMessageBody body = (ECFileMessageBody) message.getBody();
        if (!TextUtils.isEmpty(body.getRemoteUrl()) || TextUtils.isEmpty(body.getLocalUrl())) {
            return 200;
        }
        try {
            File file = new File(body.getLocalUrl());
            byte[] bytes;
            try (InputStream in = new FileInputStream(file)) {
                bytes = read(in);
            }
            String name = TextUtils.isEmpty(body.getFileName()) ? file.getName() : body.getFileName();
            JSONObject reply = call("POST", BASE + "file?name=" + URLEncoder.encode(name, "UTF-8"),
                    "application/octet-stream", bytes);
            int code = reply.optInt("code", UNREACHABLE);
            if (code == 200) {
                body.setRemoteUrl(reply.getString("url"));
                if (TextUtils.isEmpty(body.getFileName())) {
                    body.setFileName(name);
                }
                if (body.getLength() == 0) {
                    body.setLength(bytes.length);
                }
            }
            return code;
        } catch (IOException | JSONException e) {
            return UNREACHABLE;
        }
    }

    /** The form of POST /im/send. */
    static Map<String, String> toForm(ECMessage message) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("from", message.getForm());
        form.put("to", message.getTo());
        form.put("type", message.getType().name());
        form.put("msgId", message.getMsgId());
        form.put("time", String.valueOf(message.getMsgTime()));
        form.put("userData", message.getUserData());
        ECMessageBody body = message.getBody();
        if (body instanceof ECTextMessageBody) {
            form.put("text", ((ECTextMessageBody) body).getMessage());
        }
        if (body instanceof ECFileMessageBody) {
            ECFileMessageBody file = (ECFileMessageBody) body;
            form.put("remoteUrl", file.getRemoteUrl());
            form.put("fileName", file.getFileName());
            form.put("length", String.valueOf(file.getLength()));
        }
        if (body instanceof ECVoiceMessageBody) {
            form.put("duration", String.valueOf(((ECVoiceMessageBody) body).getDuration()));
        }
        return form;
    }

    /** A message from GET /im/poll, as received (direction RECEIVE, status SUCCESS); null if its type is unknown. */
    static ECMessage toMessage(JSONObject o) {
        ECMessage.Type type;
        try {
            type = ECMessage.Type.valueOf(o.optString("type"));
        } catch (IllegalArgumentException e) {
            return null;
        }
        ECMessage message = ECMessage.createECMessage(type);
        message.setMsgId(o.optString("msgId"));
        message.setForm(o.optString("from"));
        message.setTo(o.optString("to"));
        // The session of a received message is its sender.
        message.setSessionId(message.getForm());
        message.setMsgTime(o.optLong("time", System.currentTimeMillis()));
        message.setUserData(o.isNull("userData") ? null : o.optString("userData"));
        message.setDirection(ECMessage.Direction.RECEIVE);
        message.setMsgStatus(ECMessage.MessageStatus.SUCCESS);
        if (type == ECMessage.Type.TXT) {
            message.setBody(new ECTextMessageBody(o.optString("text")));
        } else {
            ECFileMessageBody body = type == ECMessage.Type.IMAGE
                    ? new ECImageMessageBody() : new ECVoiceMessageBody(null, o.optInt("duration"));
            body.setRemoteUrl(o.optString("remoteUrl"));
            body.setFileName(o.optString("fileName"));
            body.setLength(o.optLong("length"));
            message.setBody(body);
        }
        return message;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
