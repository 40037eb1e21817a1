/*
 * Sends a new status for a dating record, identified by id, and reports success or failure.
 * request posts id and status as form fields using Volley's default retry policy. parserJson reads
 * the reply's "code": when it is not 200, "msg" goes to onErrorExecute, and when it is 200, an
 * empty string goes to onPostExecute. The class extends the raw ResultPostExecute type, so the
 * success value is untyped and carries no data from the reply.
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
 * description: 约会状态更新
 */
public class UpdateDatingStatusRequest extends ResultPostExecute {

    /**
     * Both ints are sent as decimal strings, so id 57 with status 3 goes out as "57" and "3".
     */
    public void request(final int id, final int status) {
        try {
            MyStringRequest request = new MyStringRequest(Request.Method.POST,
                    "https://api.service.example/dating/status_up",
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
                    params.put("id", String.valueOf(id));
                    params.put("status", String.valueOf(status));
                    return params;
                }
            };
            // No retry policy is set, so Volley's default timeout and retry count apply.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {

            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String result) {
        try {
            JsonObject resultAsJsonObject = new JsonParser().parse(result).getAsJsonObject();
            int code = resultAsJsonObject.get("code").getAsInt();
            if (code != 200) {
                // If the refusal has no "msg", get returns null and the exception is reported as
                // parser_error.
                onErrorExecute(resultAsJsonObject.get("msg").getAsString());
            } else {
                // "data" is never read; the empty string only signals that the server answered
                // 200.
                onPostExecute("");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Non-JSON bodies and a missing "code" member both end here after the stack trace is
            // printed.
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
