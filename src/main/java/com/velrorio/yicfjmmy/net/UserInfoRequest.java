/*
 * Fetches one user's profile. request posts the uid as a form field, and the reply or failure
 * comes back through callbacks inherited from ResultPostExecute. The base versions of those
 * callbacks do nothing, so a caller must override them. A reply with code 200 gives a User, mapped
 * from its data field, to onPostExecute. Transport errors, any other code and unparseable replies
 * go to onErrorExecute with a message string.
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
 * 获取用户信息
 */
public class UserInfoRequest extends ResultPostExecute<User> {

    /**
     * The reply is handled later in the listeners, not in this call. An exception while building
     * or queuing the request reports the same network error text as a failed response, so a caller
     * cannot tell the two apart.
     */
    public void request(final int uid) {
        try {
            MyStringRequest stringRequest = new MyStringRequest(Request.Method.POST, "https://api.example/users/info", new Response.Listener<String>() {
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
                    // For uid 42 the form body carries uid=42.
                    Map<String, String> map = new HashMap<>();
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
     * A missing code field, or a non-200 reply without msg, throws inside the try. It is then
     * reported as the parser error text, not the server message.
     */
    private void parserJson(String result) {
        try {
            JsonObject jsonObject = new JsonParser().parse(result).getAsJsonObject();
            int code = jsonObject.get("code").getAsInt();
            if (code != 200) {
                onErrorExecute(jsonObject.get("msg").getAsString());
            } else {
                Gson gson = new Gson();
                User user = gson.fromJson(jsonObject.get("data"), User.class);
                onPostExecute(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
