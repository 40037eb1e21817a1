/*
 * Submits an SMS verification code for a phone number and reports whether the server accepted it.
 * request posts phone, zone, code and type as form fields with a 20-second initial timeout. Volley
 * passes the reply to parserJson, which forwards the server's "msg" on any code other than 200 and
 * otherwise delivers the integer 200 to onPostExecute. Network and setup failures yield
 * network_requests_error, and unreadable replies yield parser_error.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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
 * description: 提交验证码
 */
public class SubmitCaptchaRequest extends ResultPostExecute<Integer> {

    /**
     * phoneCode is sent under the key "zone" and the verification code under "code"; only type is
     * converted, so type 2 goes out as "2".
     */
    public void request(final String phoneCode, final String phone, final String code, final int type) {
        try {
            MyStringRequest request = new MyStringRequest(Request.Method.POST,
                    "https://api.service.example/sms/verify",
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
                    // Volley builds this map on its network thread when the request is sent,
                    // outside the try block in request.
                    Map<String, String> params = new HashMap<>();
                    params.put("phone", phone);
                    params.put("zone", phoneCode);
                    params.put("code", code);
                    params.put("type", String.valueOf(type));
                    return params;
                }
            };
            // Sets a 20000 ms initial timeout and keeps Volley's default retry count and backoff
            // multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(20000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception ex) {
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String jsonString) {
        try {
            JsonObject resultAsJsonObject = new JsonParser().parse(jsonString).getAsJsonObject();
            // This is the reply's status code; it has nothing to do with the verification code
            // passed to request, which parserJson cannot see.
            int code = resultAsJsonObject.get("code").getAsInt();
            if (code != 200) {
                onErrorExecute(resultAsJsonObject.get("msg").getAsString());
            } else {

                // Success always delivers the constant 200, so the value says only that the code
                // was accepted.
                onPostExecute(200);
            }
        } catch (Exception e) {

            // Non-JSON bodies and a missing "code" or "msg" all land here, and nothing is logged
            // before the error is reported.
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
