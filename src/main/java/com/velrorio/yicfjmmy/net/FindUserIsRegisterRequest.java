/*
 * Asks the server whether a phone number is already registered and reports the answer as a
 * Boolean. request posts phone and type with a raised timeout through the shared Volley queue.
 * When code is 200, parserJson reads the data field as the result. Failures from the network, from
 * queueing and from parsing each become a localized string passed to onErrorExecute.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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
 * 会员手机号码验证是否已注册
 */
public class FindUserIsRegisterRequest extends ResultPostExecute<Boolean> {

    /**
     * 会员手机号码验证是否已注册
     *
     * @param phone 手机号
     */
    public void request(final String phone, final int type) {
        try {
            MyStringRequest stringRequest = new MyStringRequest(com.android.volley.Request.Method.POST, "https://www.api.app.example/users/mobile_is_exist",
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
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    map.put("phone", phone);
                    // type is sent as its decimal text, so 2 becomes "2".
                    map.put("type", String.valueOf(type));
                    return map;
                }
            };
            // The initial timeout is raised to 20000 ms (20 s), while the retry count and backoff
            // multiplier stay at Volley's defaults.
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
                // getAsBoolean reads a JSON true/false directly and parses any other primitive
                // through its string form, so "true" gives true and 1 gives false. A null or
                // missing data field throws and ends as the parser error.
                onPostExecute(totalObject.get("data").getAsBoolean());
            }
        } catch (Exception e) {
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
