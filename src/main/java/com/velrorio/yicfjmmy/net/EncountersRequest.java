/*
 * Fetches a page of users from the encounters endpoint and delivers them as a List<User>. request
 * builds a POST whose form fields come from getParams, adds it to the application's shared Volley
 * queue and returns at once. The response listener later hands the body to parserJson, which ends
 * in onPostExecute or onErrorExecute. Transport failures, queueing failures and unparsable bodies
 * map to localized error strings. A well-formed reply whose code is not 200 forwards the server's
 * msg text instead.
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
 * 可遇见的人列表
 */
public class EncountersRequest extends ResultPostExecute<List<User>> {

    /**
     * The arguments are captured by the anonymous request's getParams, so they are read when
     * Volley builds the POST body, not at this call.
     */
    public void request(final int pageNo, final int pageSize, final String gender, final boolean is_same_city) {
        try {
            MyStringRequest stringRequest = new MyStringRequest(com.android.volley.Request.Method.POST, "https://www.api.app.example/users/encounters",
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
                    map.put("pageNo", String.valueOf(pageNo));
                    map.put("pageSize", String.valueOf(pageSize));
                    map.put("gender", gender);
                    // The flag goes over the wire as a digit: true sends is_same_city=1 and false
                    // sends is_same_city=0.
                    map.put("is_same_city", is_same_city ? String.valueOf(1) : String.valueOf(0));
                    return map;
                }
            };
            MyApplication.getInstance().getRequestQueue().add(stringRequest);
        } catch (Exception e) {
            // Any exception while constructing or queueing the request is reported with the same
            // network error text as a failed response, so callers handle a single error path.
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
            // Success means code 200 only. A reply like {"code":500,"msg":"..."} forwards msg,
            // while a missing code or msg throws and is reported below as a parser error.
            if (totalObject.get("code").getAsInt() != 200) {
                onErrorExecute(totalObject.get("msg").getAsString());
            } else {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the List<User> element type that erasure
                // would drop, so Gson builds User objects rather than generic maps.
                Type listType = new TypeToken<List<User>>() {
                }.getType();
                List<User> users = gson.fromJson(totalObject.get("data"), listType);
                onPostExecute(users);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
