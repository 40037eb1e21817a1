/*
 * Loads one page of balance bill entries and delivers them as List<MakeMoneyBill>. request posts
 * the page number and page size through the shared Volley queue and returns at once. parserJson
 * later converts the data array with Gson when code is 200. Otherwise it forwards msg or a
 * localized error string.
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
import com.velrorio.yicfjmmy.model.MakeMoneyBill;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 余额账单
 */
public class MakeMoneyBillRequest extends ResultPostExecute<List<MakeMoneyBill>> {

    /**
     * @param pageNo   当前页
     * @param pageSize 每页条数
     */
    public void request(final int pageNo, final int pageSize) {
        // Page values are sent unchecked as decimal text, so pageNo 2 with pageSize 15 sends
        // pageNo=2 and pageSize=15. Zero or negative values reach the server unchanged.
        try {
            MyStringRequest stringRequest = new MyStringRequest(com.android.volley.Request.Method.POST, "https://www.api.app.example/make_money_bill/bill_list",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            parserJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The VolleyError is not inspected, so timeouts, HTTP error statuses and
                    // connection failures all produce the same message.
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
            // Queueing returns immediately; the page arrives later through parserJson or the error
            // listener, not as a return value.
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
            // Anything but code 200 forwards the server's msg; a missing code or msg throws and
            // becomes the parser error.
            if (totalObject.get("code").getAsInt() != 200) {
                onErrorExecute(totalObject.get("msg").getAsString());
            } else {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<MakeMoneyBill>>() {
                }.getType();
                // The TypeToken preserves MakeMoneyBill as the element type. A missing or JSON
                // null data field yields null rather than an empty list.
                List<MakeMoneyBill> mmbs = gson.fromJson(totalObject.get("data"), listType);
                onPostExecute(mmbs);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
