/*
 * Sends a flower to another user and delivers the server's SendFlowerResult, or an error message,
 * through the ResultPostExecute callbacks. request posts the receiver and flower ids as form
 * fields with a 20-second timeout and one retry. Once the code is 200, parserJson maps the reply's
 * data onto SendFlowerResult.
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
import com.velrorio.yicfjmmy.model.SendFlowerResult;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.util.HashMap;
import java.util.Map;

/**
 * 赠送鲜花结果请求
 */

public class SendFlowerResultRequest extends ResultPostExecute<SendFlowerResult> {
    /**
     * The arguments take the flower first and the receiver second, while the form lists the
     * receiver first. For example, request(5, 42) sends uid=42 and fid=5.
     */
    public void request(final int flower_id, final int receive_uid){
        try {
            MyStringRequest request = new MyStringRequest(Request.Method.POST,
                    "https://www.api.service.example/flower/send",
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
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    map.put("uid", String.valueOf(receive_uid));
                    map.put("fid", String.valueOf(flower_id));
                    return map;
                }
            };
            // The first attempt times out after 20000 ms, and the single retry, with multiplier
            // 1.0, gets 40000 ms.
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
            // The code check runs before data is read, so an error reply never reaches Gson even
            // if it carries a data field.
            if(jsonObject.get("code").getAsInt()!=200) {
                onErrorExecute(jsonObject.get("msg").getAsString());
            }else{
                Gson gson = new Gson();
                // Unlike getAsJsonObject, get passes any JSON element to Gson. A missing data key
                // yields a null result.
                SendFlowerResult result = gson.fromJson(jsonObject.get("data"),SendFlowerResult.class);
                onPostExecute(result);
            }

        }catch (Exception e){
            // Parse failures end here as the parser_error message. So does any exception thrown
            // from inside onPostExecute, since that call runs within this try.
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
