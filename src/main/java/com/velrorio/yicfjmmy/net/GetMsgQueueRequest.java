/*
 * Pulls queued offline messages from the server and delivers them as List<IMessage>. Unlike most
 * requests here, it overrides no getParams, so the POST carries no form fields set by this class.
 * A raised timeout is applied before queueing. parserJson converts the data array on code 200 and
 * otherwise forwards msg or a localized error string.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 离线消息获取
 */
public class GetMsgQueueRequest extends ResultPostExecute<List<IMessage>> {

    public void request() {
        try {
            // Only the two listeners are supplied to this request, so this code sends no page,
            // size or user fields.
            MyStringRequest stringRequest = new MyStringRequest(com.android.volley.Request.Method.POST, "https://www.api.app.example/user_msg/get_offline_msg",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            parserJson(s);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
                }
            });
            // The initial timeout becomes 20000 ms, while Volley's default retry count and backoff
            // multiplier are kept.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().getRequestQueue().add(stringRequest);
        } catch (Exception e) {
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    /**
     * 解析Json
     */
    private void parserJson(final String json) {
        try {
            JsonParser parser = new JsonParser();
            JsonObject totalObject = parser.parse(json).getAsJsonObject();
            if (totalObject.get("code").getAsInt() != 200) {
                onErrorExecute(totalObject.get("msg").getAsString());
            } else {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<IMessage>>() {
                }.getType();
                // The TypeToken keeps IMessage as the element type through erasure. A missing or
                // null data field gives a null list rather than an empty one.
                List<IMessage> messages = gson.fromJson(totalObject.get("data"), listType);
                onPostExecute(messages);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
