/*
 * Asks the server to remove one user, identified by uid, from the blacklist. request posts the uid
 * asynchronously. parserJson then checks the reply's code and calls onPostExecute on success, or
 * calls onErrorExecute with the server's msg, a network message or a parse message.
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
 * 取消黑名单
 */
public class CancelBlacklistRequest extends ResultPostExecute<Integer> {

    public void request(final int uid) {
        try {
            MyStringRequest request = new MyStringRequest(
                    Request.Method.POST,
                    "http://api.example/blacklist/delete",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            parserJson(s);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }
            ){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String,String> map = new HashMap<>();
                    // The id travels as a decimal string, so uid 42 is sent as "42".
                    map.put("uid", String.valueOf(uid));
                    return map;
                }
            };

            // No retry policy is set here, so the request keeps the policy it was constructed
            // with.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String json) {
        try {
            JsonParser jsonParser = new JsonParser();
            JsonObject response = jsonParser.parse(json).getAsJsonObject();
            int code = response.get("code").getAsInt();
            // A missing code, or a missing msg on a failure reply, throws NullPointerException.
            // That is then reported as a parse error instead of the server's text.
            if (code != 200) {
                onErrorExecute(response.get("msg").getAsString());
            } else {
                // This branch is only reached when code equals 200, so the delivered value is
                // always 200.
                onPostExecute(code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
