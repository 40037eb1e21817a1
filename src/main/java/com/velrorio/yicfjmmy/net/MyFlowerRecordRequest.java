/*
 * Loads one page of flower gift records and delivers them as List<FlowerRecord>, or an error
 * message, through the ResultPostExecute callbacks. request posts the record type together with
 * the page number and size, using a 20-second timeout and one retry. parserJson reads the reply's
 * code, msg and data fields to decide which callback fires.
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
import com.google.gson.reflect.TypeToken;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.FlowerRecord;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的鲜花赠送记录
 */

public class MyFlowerRecordRequest extends ResultPostExecute<List<FlowerRecord>> {
    /**
     * All three arguments are final because the anonymous getParams override reads them later,
     * when the queue sends the request.
     */
    public void request(final String type, final int pageNo, final int pageSize){
        try {
            MyStringRequest request = new MyStringRequest(Request.Method.POST,
                    "https://www.api.service.example/flower/record",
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
                    }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    map.put("type",type);
                    // Numbers travel as text form fields, so pageNo 2 and pageSize 20 become "2"
                    // and "20". The type string is sent unchanged.
                    map.put("pageNo",String.valueOf(pageNo));
                    map.put("pageSize",String.valueOf(pageSize));
                    return map;
                }
            };
            // The first attempt times out after 20000 ms. With multiplier 1.0, the single retry is
            // given 40000 ms.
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
            // Any code other than 200 ends in an error callback. It carries the msg text when
            // present; if msg is missing, the catch reports the parse error instead.
            if(jsonObject.get("code").getAsInt()!=200) {
                onErrorExecute(jsonObject.get("msg").getAsString());
            }else{
                Gson gson = new Gson();
                Type listT = new TypeToken<List<FlowerRecord>>(){}.getType();
                List<FlowerRecord> frs = gson.fromJson(jsonObject.get("data"),listT);
                onPostExecute(frs);
            }

        }catch (Exception e){
            // Malformed JSON, a non-object root, or a data value that does not fit the list type
            // all end here as the parser_error string.
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
