/*
 * Fetches the list of membership price entries and delivers them as List<MemberPrice> through the
 * ResultPostExecute callbacks. request chooses one of two list endpoints and queues a POST with a
 * 20-second timeout. parserJson turns the reply into either the list or an error message.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.DefaultRetryPolicy;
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
import com.velrorio.yicfjmmy.model.MemberPrice;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 会员类型价格列表
 */

public class MemberPriceListRequest extends ResultPostExecute<List<MemberPrice>> {
    public void request(int type){
        try {
            String url = "https://www.api.service.example/member/price/list";
            // Only type 1 switches to the alternative price list; 0, 2 or any other value keeps
            // the default endpoint.
            if (type==1){
                url = "https://www.api.service.example/member_price/make_money_member_price_list";
            }
            // No getParams override is given here, so the request itself adds no form fields.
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
                    });
            // Volley's DefaultRetryPolicy takes a 20000 ms first timeout, one retry and a backoff
            // multiplier of 1.0. The retry therefore waits 20000 + 20000 × 1.0 = 40000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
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
            if(jsonObject.get("code").getAsInt()!=200) {
                onErrorExecute(jsonObject.get("msg").getAsString());
            }else{
                Gson gson = new Gson();
                // The TypeToken subclass keeps the List<MemberPrice> element type that erasure
                // would drop, so Gson builds MemberPrice objects instead of generic maps.
                Type listT = new TypeToken<List<MemberPrice>>(){}.getType();
                // If data is absent, Gson receives null and returns null, so onPostExecute may get
                // null instead of an empty list.
                List<MemberPrice> mps = gson.fromJson(jsonObject.get("data"),listT);
                onPostExecute(mps);
            }

        }catch (Exception e){
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
