/*
 * Queries the payment status of an order by posting its order number to a platform-specific query
 * endpoint and returns the data field as BeansCoinPayStatus. request() picks the URL from the
 * payPlatform string, attaches orderSn as a form parameter and enqueues the POST without a custom
 * retry policy; parserJson then routes the reply by its code field. Each failure is reported
 * through onErrorExecute.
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
import com.velrorio.yicfjmmy.model.BeansCoinPayStatus;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.util.HashMap;
import java.util.Map;

/**
 * 充值查询
 */
public class BeansCoinPayStatusQueryRequest extends ResultPostExecute<BeansCoinPayStatus> {

    /**
     * payPlatform is compared case-sensitively against "alipay", "wxpay" and "unionpay"; a null
     * payPlatform makes equals throw, which the catch reports as a network error.
     */
    public void request(final String order_sn,String payPlatform){



        try
        {   String url = "";
            if(payPlatform.equals("alipay")){
                url = "http://api.service.example/beans/order/alipay/query";

            }else if(payPlatform.equals("wxpay")){
                url = "http://api.service.example/beans/order/wxpay/query";
            }else if(payPlatform.equals("unionpay")){
                url = "http://api.service.example/beans/order/unionpay/query";
            }

            MyStringRequest request = new MyStringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {

                    parserJson(s);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
                }
            }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // The form key is orderSn while the Java parameter is order_sn; the value is
                    // passed through without conversion.
                    params.put("orderSn", order_sn);
                    return params;
                }
            };
            // Each call enqueues a single query, and this class keeps no state between calls.
            MyApplication.getInstance().getRequestQueue().add(request);

        }catch (Exception e)
        {
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }

    }
    private void parserJson(String json)
    {
        try
        {
            JsonObject object = new JsonParser().parse(json).getAsJsonObject();

            int code = object.get("code").getAsInt();
            if(code != 200)
            {
                onErrorExecute(object.get("msg").getAsString());
            }
            else
            {
                Gson gson = new Gson();
                // The status object is built from data alone; a missing data member gives null,
                // which is still delivered as a success.
                BeansCoinPayStatus payStatus = gson.fromJson(object.get("data"),BeansCoinPayStatus.class);
                onPostExecute(payStatus);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
