/*
 * Creates an order on the server for a given member id and payment platform, and returns the
 * OrderPay decoded from the reply. request posts both values with a 20-second timeout. parserJson
 * hands a code-200 reply's data to onPostExecute and passes the server's msg, or a localized
 * network or parse message, to onErrorExecute.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.OrderPay;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.util.HashMap;
import java.util.Map;

/**
 * 创建会员订单
 */
public class CreateMemberOrderRequest extends ResultPostExecute<OrderPay> {

    public void request(final int memberId, final String payPlatform) {
        try {
            MyStringRequest request = new MyStringRequest(
                    Request.Method.POST,
                    "http://api.example/member/order/create",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            parserJson(s);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }
            ){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String,String> map = new HashMap<>();
                    // memberId goes out under the key mid as a decimal string, so 5 is sent as
                    // "5". payPlatform goes under platform as given.
                    map.put("mid", String.valueOf(memberId));
                    map.put("platform", payPlatform);
                    return map;
                }
            };

            // The first attempt gets 20000 ms and a single retry gets 40000 ms. Because the create
            // call is re-posted on a timeout, a slow server can receive two order requests.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    1,
                    1.0f)
            );

            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String json) {
        try {
            JsonParser jsonParser = new JsonParser();
            JsonObject response = jsonParser.parse(json).getAsJsonObject();
            // The code may arrive as a number or as a numeric string, because getAsInt accepts
            // both; "200" counts as success.
            int code = response.get("code").getAsInt();
            if (code != 200) {
                onErrorExecute(response.get("msg").getAsString());
            } else {
                Gson gson = new Gson();
                // Gson maps data's members onto OrderPay fields by name and ignores any members
                // that OrderPay does not declare.
                OrderPay orderPay = gson.fromJson(response.get("data"), OrderPay.class);
                onPostExecute(orderPay);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // This also catches anything thrown inside onPostExecute, which would then be followed
            // by this parse-error report.
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
