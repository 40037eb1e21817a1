/*
 * Requests a list of matched users and delivers it as List<User>. request takes no arguments and
 * always sends the same two form fields through the shared Volley queue. parserJson converts the
 * data array with Gson when code is 200. Otherwise it forwards the server's msg, and network,
 * queueing and parse failures become localized error strings.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 匹配列表
 */
public class MatchPeopleRequest extends ResultPostExecute<List<User>> {

    public void request() {
        try {
            MyStringRequest stringRequest = new MyStringRequest(com.android.volley.Request.Method.POST, "https://www.api.app.example/users/match",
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
                    // Both values are fixed: every call sends pnum=4 and pageSize=20, so a caller
                    // cannot ask for a different count or page without changing this map.
                    map.put("pnum", String.valueOf(4));
                    map.put("pageSize", String.valueOf(20));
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
            // Success is code 200 only; any other code passes the server's msg to onErrorExecute.
            if (totalObject.get("code").getAsInt() != 200) {
                onErrorExecute(totalObject.get("msg").getAsString());
            } else {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<User>>() {
                }.getType();
                // The TypeToken keeps User as the element type through erasure. A missing or null
                // data field gives a null list instead of an empty one.
                List<User> users = gson.fromJson(totalObject.get("data"), listType);
                onPostExecute(users);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
