/*
 * Queries the server for the payment status of a membership order and hands the parsed
 * MemberPayStatus, or an error message, to the ResultPostExecute callbacks. request picks an
 * endpoint by payment platform and queues a POST carrying the order number. The Volley listeners
 * then route the reply into parserJson or report a network error. parserJson treats any body whose
 * code is not 200 as a server error and passes its msg along.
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
import com.velrorio.yicfjmmy.model.MemberPayStatus;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.util.HashMap;
import java.util.Map;

/**
 * 会员支付状态查询
 */

public class MemberPayStatusQueryRequest extends ResultPostExecute<MemberPayStatus> {
    /**
     * The platform string is compared exactly and case-sensitively against three values. A null
     * platform throws on equals and lands in the catch below as a network error.
     */
    public void request(final String order_sn, String payPlatform){
        try {
            String url = "";
            if (payPlatform.equals("alipay")){
                url = "https://www.api.service.example/member/order/alipay/query";
            }
            else if(payPlatform.equals("wxpay")){
                url = "https://www.api.service.example/member/order/wxpay/query";
            }
            else if(payPlatform.equals("unionpay")){
                url = "https://www.api.service.example/member/order/unionpay/query";
            }
            MyStringRequest request = new MyStringRequest(Request.Method.POST,
                    url,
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
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    map.put("orderSn",order_sn);
                    return map;
                }
            };
            // No retry policy is set here, so timeouts follow whatever the request uses by
            // default.
            MyApplication.getInstance().getRequestQueue().add(request);
        }
        catch (Exception e){
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String s){
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(s).getAsJsonObject();
            // A missing code field makes get return null and the call throw. The catch then
            // reports a parse error rather than a server message.
            if(jsonObject.get("code").getAsInt()!=200) {
                onErrorExecute(jsonObject.get("msg").getAsString());
            }else{
                Gson gson = new Gson();
                MemberPayStatus ret = gson.fromJson(jsonObject.get("data"),MemberPayStatus.class);
                onPostExecute(ret);
            }

        }catch (Exception e){
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
