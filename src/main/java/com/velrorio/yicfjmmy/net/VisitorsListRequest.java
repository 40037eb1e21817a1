/*
 * Loads one page of visitors. request posts pageNo and pageSize as form fields, and parserJson
 * turns a reply with code 200 into a List<Visitors>, built from its data array, for onPostExecute.
 * Every failure goes to onErrorExecute instead. Transport errors and exceptions while queuing use
 * the network error text, a non-200 code forwards the server's msg, and any parse exception uses
 * the parser error text. The callbacks in ResultPostExecute are empty, so a caller must override
 * them to see results.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.Visitors;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VisitorsListRequest extends ResultPostExecute<List<Visitors>> {

    /**
     * Neither argument is checked. Both are sent as decimal strings, so pageNo 1 with pageSize 20
     * posts pageNo=1 and pageSize=20.
     */
    public void request(final int pageNo,final int pageSize) {
        try {

            MyStringRequest stringRequest = new MyStringRequest(Request.Method.POST, "https://api.example/visitors/list", new Response.Listener<String>() {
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
                    map.put("pageNo", String.valueOf(pageNo));
                    map.put("pageSize", String.valueOf(pageSize));
                    return map;
                }

            };
            MyApplication.getInstance().getRequestQueue().add(stringRequest);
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
                // The anonymous TypeToken subclass keeps the List<Visitors> element type, which a
                // plain List.class would lose to erasure. This makes Gson build Visitors objects
                // rather than generic maps.
                Type visitorsType = new TypeToken<List<Visitors>>() {
                }.getType();
                // An empty data array yields an empty list, which still goes to onPostExecute.
                List<Visitors> visitors = gson.fromJson(jsonObject.get("data"), visitorsType);
                onPostExecute(visitors);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
