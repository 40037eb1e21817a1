/*
 * Calls the logout endpoint and reports success as an Integer. request posts with no form fields
 * of its own and a raised timeout through the shared Volley queue. parserJson passes the code on
 * when it is 200 and forwards the server's msg otherwise. Network, queueing and parse failures map
 * to localized error strings.
 */
package com.velrorio.yicfjmmy.net;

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

/**
 * 退出登录
 */
public class LogoutLoginRequest extends ResultPostExecute<Integer> {

    public void request() {
        try {
            // No getParams override is attached, so the request carries no form fields from this
            // class.
            MyStringRequest stringRequest = new MyStringRequest(com.android.volley.Request.Method.POST, "https://www.api.app.example/users/logout",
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
            // A 20000 ms initial timeout is set, with Volley's default retry count and backoff
            // multiplier kept.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().getRequestQueue().add(stringRequest);
        } catch (Exception e) {
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    /**
     * Reads the logout reply: success passes the code, which is then always 200, and any other
     * code forwards msg. A missing code or msg field throws and is reported as the parser error.
     */
    private void parserJson(final String s) {
        try {
            JsonParser parser = new JsonParser();
            JsonObject totalObject = parser.parse(s).getAsJsonObject();
            int code = totalObject.get("code").getAsInt();
            if (code != 200) {
                onErrorExecute(totalObject.get("msg").getAsString());
            } else {
                onPostExecute(code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
