/*
 * Posts a login code to the login_wechat endpoint and maps the reply's data object to a User for
 * onPostExecute. Network failures and exceptions while queuing report the network error text
 * through onErrorExecute. A reply code other than 200 forwards the server's msg, and any parse
 * exception reports the parser error text.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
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
 * 微信登录
 */
public class WechatLoginRequest extends ResultPostExecute<User> {

    /**
     * The code goes into the form body unchanged; a null code is not checked here.
     */
    public void request(final String code) {
        try {
            MyStringRequest myStringRequest = new MyStringRequest(Request.Method.POST, "https://api.example/users/login_wechat", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parserJson(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    map.put("code", code);
                    return map;
                }
            };
            MyApplication.getInstance().getRequestQueue().add(myStringRequest);
        } catch (Exception e) {
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String result) {
        try {
            JsonObject jsonObject = new JsonParser().parse(result).getAsJsonObject();
            int code = jsonObject.get("code").getAsInt();
            if (code != 200) {
                onErrorExecute(jsonObject.get("msg").getAsString());
            } else {
                Gson gson = new Gson();
                // Unlike UserInfoRequest, this reads data with getAsJsonObject. A data value that
                // is JSON null or not an object throws and is reported as the parser error. An
                // absent data field gives null, which reaches onPostExecute as a null user.
                JsonObject dataObject = jsonObject.getAsJsonObject("data");
                User user = gson.fromJson(dataObject, User.class);
                onPostExecute(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
