// Stand-in for the Mob SMSSDK (not served by any registry). getVerificationCode asks the stub
// server's SMS service, on a background thread, to send a code to the phone:
//   POST http://sms.example/sms/send  form: zone=<country>, phone=<phone>
// The code goes to the server's outbox, never to the app. Every registered EventHandler then gets,
// on the main thread, afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, Boolean.FALSE) on
// reply code 200, or afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, Throwable) otherwise
// (refused: the message is the reply JSON; unreachable: the I/O exception).
package cn.smssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int RESULT_COMPLETE = -1;
    private static final int RESULT_ERROR = 0;

    private static final List<EventHandler> sHandlers = new CopyOnWriteArrayList<>();

    public static void initSDK(Context context, String appKey, String appSecret) {
    }

    public static void registerEventHandler(EventHandler handler) {
        sHandlers.add(handler);
    }

    public static void unregisterAllEventHandler() {
        sHandlers.clear();
    }

    public static void getVerificationCode(final String country, final String phone) {
        Thread worker = new Thread(() -> {
            int result;
            Object data;
            try {
                JSONObject reply = send(country, phone);
                if (reply.optInt("code") == 200) {
                    result = RESULT_COMPLETE;
                    data = Boolean.FALSE;
                } else {
                    result = RESULT_ERROR;
                    data = new Throwable(reply.toString());
                }
            } catch (Exception e) {
                result = RESULT_ERROR;
                data = e;
            }
            final int finalResult = result;
            final Object finalData = data;
            new Handler(Looper.getMainLooper()).post(() -> {
                for (EventHandler handler : sHandlers) {
                    handler.afterEvent(EVENT_GET_VERIFICATION_CODE, finalResult, finalData);
                }
            });
        }, "smssdk");
        worker.setDaemon(true);
        worker.start();
    }

    private static JSONObject send(String zone, String phone) throws Exception {
        byte[] form = ("zone=" + URLEncoder.encode(zone, "UTF-8") + "&phone=" + URLEncoder.encode(phone, "UTF-8"))
                .getBytes("UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL("http://sms.example/sms/send").openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form);
            }
            int status = c.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                byte[] buf = new byte[4096];
                for (int n; in != null && (n = in.read(buf)) != -1; ) {
                    body.write(buf, 0, n);
                }
            }
            String text = body.toString("UTF-8").trim();
            JSONObject reply = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (!reply.has("code")) {
                reply.put("code", status);
            }
            return reply;
        } finally {
            c.disconnect();
        }
    }
}
