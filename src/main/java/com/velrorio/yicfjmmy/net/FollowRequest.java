/*
 * Follows the user with the given id and reports success as an Integer. request posts uid through
 * the shared Volley queue. parserJson then passes the reply's code on when it is 200 and forwards
 * the server's msg otherwise. Network, queueing and parse failures map to localized error strings.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.AuthFailureError;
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
 * 关注
 */
public class FollowRequest extends ResultPostExecute<Integer> {

    public void request(final int uid) {
        try {
            MyStringRequest stringRequest = new MyStringRequest(com.android.volley.Request.Method.POST, "https://www.api.app.example/follow/add",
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
                    // uid is sent as decimal text, so 1024 becomes "1024". No check is made here
                    // that it is positive.
                    map.put("uid", String.valueOf(uid));
                    return map;
                }
            };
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
            int code = totalObject.get("code").getAsInt();
            // Success requires code 200, so onPostExecute below only ever receives 200; the value
            // tells the caller nothing beyond success.
            if (code != 200) {
                onErrorExecute(totalObject.get("msg").getAsString());
            } else {
                onPostExecute(code);
            }
        } catch (Exception e) {
            // Malformed JSON, a non-object body or a missing code field all reach this branch and
            // produce the parser_error string.
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
