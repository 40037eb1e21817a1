/*
 * Submits a dating application as a form POST and reports success with the reply code. request's
 * arguments are captured in final parameters, and getParams turns them into form fields when
 * Volley sends the request. parserJson then checks for code 200.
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

public class AddDatingApplyRequest extends ResultPostExecute<Integer> {

    /**
     * Each argument becomes one form field with the matching snake_case name. Numbers go through
     * String.valueOf, so a longitude of 121.47 is sent as "121.47", and dating_time is sent in
     * whatever unit the caller passes.
     */
    public void request(final int uid, final String leave_message, final String project, final long dating_time, final int time_length, final String address, final double longitude, final double latitude) {
        try {
            MyStringRequest request = new MyStringRequest(Request.Method.POST, "https://api.app.example/dating/add", new Response.Listener<String>() {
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
                    // A HashMap gives no fixed order, so the field order in the body may vary; the
                    // server must match fields by name.
                    Map<String, String> map = new HashMap<>();
                    map.put("uid", String.valueOf(uid));
                    map.put("leave_message", leave_message);
                    map.put("project", project);
                    map.put("dating_time", String.valueOf(dating_time));
                    map.put("time_length", String.valueOf(time_length));
                    map.put("address", address);
                    map.put("longitude", String.valueOf(longitude));
                    map.put("latitude", String.valueOf(latitude));
                    return map;
                }
            };
            // The timeout is 20000 ms with one retry; a backoff of 1.0 keeps the second attempt's
            // timeout at 20000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String data) {
        try {
            JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
            int code = jsonObject.get("code").getAsInt();
            // Only 200 counts as success, and that code is what is returned. Other codes report
            // the server's msg, and a reply without msg falls to the parse error below.
            if (code != 200) {
                onErrorExecute(jsonObject.get("msg").getAsString());
            } else {
                onPostExecute(code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
