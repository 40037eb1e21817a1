/*
 * Sends one activation report and turns the reply into one of two outcomes from ResultPostExecute:
 * onPostExecute with the code, or onErrorExecute with a message. The Volley queue hands the reply
 * body to parserJson and a network failure to the error listener.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

/**
 * 激活统计, sent on the first launch. The device and app details travel in the headers.
 */
public class ActivationAnalyticsRequest extends ResultPostExecute<Integer> {

    /**
     * Sends no form fields. Success reaches callers as the code, which is always 200.
     */
    public void request() {
        try {
            // The request is built and queued inside the try, so a failure at that stage reaches
            // the caller as the network error text instead of an exception.
            MyStringRequest stringRequest = new MyStringRequest(com.android.volley.Request.Method.POST, "http://api.service.example/analytics/activation",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            parserJson(s);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Any Volley failure, such as a timeout or a non-2xx status, gives the same
                    // generic text. The server's msg is not read on this path.
                    onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
                }
            });
            // Adding the request to the shared queue starts it in the background. This method
            // returns before either callback runs.
            MyApplication.getInstance().getRequestQueue().add(stringRequest);
        } catch (Exception e) {
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(final String s) {
        try {
            JsonParser parser = new JsonParser();
            JsonObject totalObject = parser.parse(s).getAsJsonObject();
            // If the "code" key is missing, get returns null and getAsInt throws. That lands in
            // the catch below and reports the parser error text.
            int code = totalObject.get("code").getAsInt();
            if (code != 200) {
                // If a non-200 reply has no "msg", the exception it causes is caught and the
                // parser error text is sent instead.
                onErrorExecute(totalObject.get("msg").getAsString());
            } else {
                onPostExecute(code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
