/*
 * Registers the device's push token with the server, together with the name of the push platform
 * that issued it. request posts both as form fields using Volley's default retry policy and
 * enqueues the call. parserJson forwards "msg" to onErrorExecute on any code other than 200, and
 * otherwise passes the code to onPostExecute. Network and setup failures report
 * network_requests_error, and unreadable replies report parser_error.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.util.HashMap;
import java.util.Map;

/**
 * description: 上传推送token
 */
public class UploadPushTokenRequest extends ResultPostExecute<Integer> {

    /**
     * pushPlatform is sent under "platform" and regToken under "token", both unchanged; nothing
     * here checks them for null or empty text.
     */
    public void request(final String pushPlatform, final String regToken) {
        try {
            MyStringRequest request = new MyStringRequest(Request.Method.POST,
                    "https://api.service.example/users/push_token",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String string) {

                            parserJson(string);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {

                            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("platform", pushPlatform);
                    params.put("token", regToken);
                    return params;
                }
            };
            // No retry policy is set, so Volley's default timeout and retry count apply.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception ex) {

            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String jsonString) {
        try {
            JsonObject resultAsJsonObject = new JsonParser().parse(jsonString).getAsJsonObject();
            int code = resultAsJsonObject.get("code").getAsInt();
            if (code != 200) {

                // A missing "msg" on a refusal throws and ends in the parser_error branch.
                onErrorExecute(resultAsJsonObject.get("msg").getAsString());
            } else {
                // code is always 200 in this branch, so callers receive the constant 200 on
                // success.
                onPostExecute(code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
