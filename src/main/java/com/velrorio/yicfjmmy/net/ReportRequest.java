/*
 * Sends a report about another user, identified by uid, with free-text content, and signals
 * success with an Integer through the ResultPostExecute callbacks. request queues the POST, and
 * parserJson reads only code and msg from the reply.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.util.HashMap;
import java.util.Map;

/**
 * 举报信息
 */

public class ReportRequest extends ResultPostExecute<Integer> {
    /**
     * uid and content are final because getParams reads them later. uid goes out as its decimal
     * text, so 1024 becomes "1024".
     */
    public void request(final int uid, final String content){
        try {
            MyStringRequest request = new MyStringRequest(Request.Method.POST,
                    "https://www.api.service.example/report/add",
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
                    map.put("uid",String.valueOf(uid));
                    map.put("content",content);
                    return map;
                }
            };
            // No retry policy is set here, so the request keeps its default timeout and retry
            // behaviour.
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
            int code = jsonObject.get("code").getAsInt();
            // A non-200 code forwards the server's msg text to the error callback. If msg is
            // missing, the catch reports parser_error instead.
            if(code!=200) {
                onErrorExecute(jsonObject.get("msg").getAsString());
            }else{
                // Only code 200 reaches this line, so the Integer delivered on success is always
                // 200.
                onPostExecute(code);
            }

        }catch (Exception e){
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
