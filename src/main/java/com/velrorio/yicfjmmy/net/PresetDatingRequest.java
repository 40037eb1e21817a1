/*
 * Creates a preset dating on the server. The message, project, both times, the address and the
 * coordinates are sent in one form POST. The outcome is onPostExecute with the code, or
 * onErrorExecute with the server's msg, the parser error text or the network error text. The reply
 * uses the same code and msg shape as the other requests in this package. Headers, the 20-second
 * timeout and UTF-8 decoding come from MyStringRequest.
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
 * 预置约会: a dating found near the user's location, placed at a nearby point of interest. On
 * success it passes the server code, which is always 200.
 */
public class PresetDatingRequest extends ResultPostExecute<Integer> {

    /**
     * Every argument is sent as a form field named in snake_case. The numbers are converted with
     * String.valueOf.
     */
    public void request(final String leave_message, final String project, final long dating_time, final long create_time, final String address, final double longitude, final double latitude) {
        try {
            // Building and queuing sit inside the try, so an exception there is reported as the
            // network error text and is not thrown to the caller.
            MyStringRequest request = new MyStringRequest(Request.Method.POST, "https://api.app.example/dating/preset", new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    parserJson(s);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Every Volley failure maps to the same message, whatever its HTTP status.
                    onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // getParams runs when Volley encodes the body, not when request is called. The
                    // captured final arguments are read at that point.
                    Map<String, String> map = new HashMap<>();
                    map.put("leave_message", leave_message);
                    map.put("project", project);
                    // Times are longs sent as plain digits, e.g. 1500000000000 becomes
                    // "1500000000000". Their unit is whatever the caller used.
                    map.put("dating_time", String.valueOf(dating_time));
                    map.put("create_time", String.valueOf(create_time));
                    map.put("address", address);
                    // Doubles use Double.toString, e.g. 116.4 becomes "116.4", while values below
                    // 0.001 take the exponent form, e.g. 0.0001 becomes "1.0E-4".
                    map.put("longitude", String.valueOf(longitude));
                    map.put("latitude", String.valueOf(latitude));
                    return map;
                }
            };
            // Adding to the shared queue sends the request in the background. The result arrives
            // later through parserJson or the error listener.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String data) {
        try {
            JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
            int code = jsonObject.get("code").getAsInt();
            if (code != 200) {
                // A non-200 code passes the server text on. A missing msg is caught below and
                // reported as the parser error.
                onErrorExecute(jsonObject.get("msg").getAsString());
            } else {
                onPostExecute(code);
            }
        } catch (Exception e) {
            // Malformed JSON, a non-object root or a missing code key all report the parser error
            // text.
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
