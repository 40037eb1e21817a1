/*
 * Sends feedback text to the server and reports success as an Integer. request posts a single
 * content field through the shared Volley queue. parserJson checks the reply's code and either
 * passes that code on or forwards the server's msg. Transport, queueing and parse failures become
 * localized error strings.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.AuthFailureError;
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
 * 意见反馈
 */
public class FeedbackRequest extends ResultPostExecute<Integer> {

    public void request(final String content) {
        try {
            MyStringRequest stringRequest = new MyStringRequest(com.android.volley.Request.Method.POST, "https://www.api.app.example/feedback//add",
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
                    // content is sent exactly as given: it is not trimmed, and an empty string is
                    // not rejected here.
                    map.put("content", content);
                    return map;
                }
            };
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
            int code = totalObject.get("code").getAsInt();
            // Any code other than 200 is treated as an error, so the value handed to onPostExecute
            // below is always 200.
            if (code != 200) {
                onErrorExecute(totalObject.get("msg").getAsString());
            } else {
                onPostExecute(code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Malformed JSON, a body that is not a JSON object, and a missing code field all throw
            // inside the try and end here as the parser_error string.
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
