/*
 * Changes the current user's password by posting the new one as a single form field, and reports
 * the outcome. The request names no account; only the new password is sent. parserJson forwards
 * "msg" to onErrorExecute on any code other than 200 and otherwise delivers the code to
 * onPostExecute. Network and setup failures report network_requests_error, and unreadable replies
 * report parser_error.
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
 * description: 更新密码
 */
public class UpdatePasswordRequest extends ResultPostExecute<Integer> {

    /**
     * newPassword is put under "pwd" exactly as passed; no checks or transformations are applied
     * in this class.
     */
    public void request(final String newPassword) {
        try {
            MyStringRequest request = new MyStringRequest(Request.Method.POST,
                    "https://api.service.example/users/modify_pwd",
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
                    params.put("pwd", newPassword);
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

                // A refusal without "msg" throws here and is reported as parser_error.
                onErrorExecute(resultAsJsonObject.get("msg").getAsString());
            } else {

                // code can only be 200 in this branch, so success always delivers 200.
                onPostExecute(code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
