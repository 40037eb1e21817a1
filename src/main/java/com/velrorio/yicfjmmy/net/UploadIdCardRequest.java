/*
 * Sends the URL of an ID card image that has already been uploaded elsewhere, and reports
 * acceptance as true. request posts the URL as a single form field with a 20-second initial
 * timeout and enqueues it on the shared Volley queue. parserJson reads the reply's "code": 200
 * gives onPostExecute(true), and any other code passes "msg" to onErrorExecute. Network and setup
 * failures report network_requests_error, and unreadable replies report parser_error.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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
 * description: 上传身份证地址
 */
public class UploadIdCardRequest extends ResultPostExecute<Boolean> {

    /**
     * Only the URL string is sent, under the key "url"; no image bytes pass through this request.
     */
    public void request(final String url) {
        try {
            MyStringRequest request = new MyStringRequest(Request.Method.POST,
                    "https://api.service.example/user/upload_id_card",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {

                            parserJson(result);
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
                    Map<String, String> params = new HashMap<>();
                    params.put("url", url);
                    return params;
                }
            };
            // Sets a 20000 ms initial timeout and keeps Volley's default retry count and backoff
            // multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(20000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception ex) {

            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String result) {
        try {
            JsonObject resultAsJsonObject = new JsonParser().parse(result).getAsJsonObject();
            int code = resultAsJsonObject.get("code").getAsInt();
            if (code != 200) {
                // A refusal without "msg" throws and is reported as parser_error rather than the
                // server text.
                onErrorExecute(resultAsJsonObject.get("msg").getAsString());
            } else {
                // The reply's "data" is ignored; true only confirms that the server answered 200.
                onPostExecute(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
