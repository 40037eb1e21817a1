/*
 * Loads one page of follow records and delivers them as List<Follow>. request posts the page
 * number and page size through the shared Volley queue and returns immediately. parserJson later
 * checks the reply's code, converts the data array with Gson, and passes the list on. Otherwise it
 * forwards the server's msg or a localized error string.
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
import com.velrorio.yicfjmmy.model.Follow;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 关注列表
 */
public class FollowListRequest extends ResultPostExecute<List<Follow>> {

    /**
     * @param pageNo   当前页
     * @param pageSize 每页条数
     */
    public void request(final int pageNo, final int pageSize) {
        // pageNo and pageSize are not range-checked. Both are sent as decimal text exactly as
        // passed, so page 1 with 20 per page sends pageNo=1 and pageSize=20.
        try {
            MyStringRequest stringRequest = new MyStringRequest(com.android.volley.Request.Method.POST, "https://www.api.app.example/follow/list",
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
                    return map;
                }
            };
            // This call only queues the request; the list arrives later through the listeners
            // above, not as a return value.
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
            // Only code 200 counts as success; otherwise msg is forwarded. If msg itself is
            // absent, the resulting exception ends in the parser error branch.
            if (totalObject.get("code").getAsInt() != 200) {
                onErrorExecute(totalObject.get("msg").getAsString());
            } else {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<Follow>>() {
                }.getType();
                // If data is missing or JSON null, Gson yields null, and that null is passed on in
                // place of an empty list.
                List<Follow> follows = gson.fromJson(totalObject.get("data"), listType);
                onPostExecute(follows);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
