/*
 * Submits account credentials and delivers the user object from the reply. request posts the
 * account and password as form fields through the shared Volley queue. parserJson converts the
 * data object into a User on code 200. Otherwise it forwards the server's msg, and network,
 * queueing and parse failures become localized error strings.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.util.HashMap;
import java.util.Map;

/**
 * 提交登录
 */
public class LoginRequest extends ResultPostExecute<User> {

    public void request(final String account, final String password) {
        try {
            MyStringRequest stringRequest = new MyStringRequest(com.android.volley.Request.Method.POST, "https://www.api.app.example/users/login",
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
                    map.put("account", account);
                    // The form keys differ from the argument names: password is sent under pwd,
                    // while account keeps its name.
                    map.put("pwd", password);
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
            // Only code 200 is success; a failed login reports the server's msg text, or the
            // parser error if msg is absent.
            if (totalObject.get("code").getAsInt() != 200) {
                onErrorExecute(totalObject.get("msg").getAsString());
            } else {
                Gson gson = new Gson();
                // getAsJsonObject casts data, so a JSON null data throws and ends as the parser
                // error. A missing data field instead gives a null user, which is still passed to
                // onPostExecute.
                User user = gson.fromJson(totalObject.getAsJsonObject("data"), User.class);
                onPostExecute(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
