/*
 * Fetches a token object with a POST that has no parameters and hands the decoded StsToken to the
 * ResultPostExecute callbacks. request enqueues the Volley call, and parserJson checks the reply's
 * "code": 200 decodes the "data" object, and any other code passes "msg" to onErrorExecute. Unlike
 * the other requests here, an unreadable reply ends in onPostExecute(null), so success callers
 * must be ready for null.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.StsToken;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

/**
 * description: 获取STS TOKEN
 */
public class StsTokenRequest extends ResultPostExecute<StsToken> {
    public void request() {
        try {
            // No form parameters and no custom retry policy are set, so Volley's default timeout
            // and retries apply.
            MyStringRequest request = new MyStringRequest(Request.Method.POST,
                    "https://api.service.example/aliyun/oss/sts",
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
                    });
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception ex) {

            // This catches only failures while building or enqueueing the request.
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String result) {
        try {
            JsonObject resultAsJsonObject = new JsonParser().parse(result).getAsJsonObject();
            int code = resultAsJsonObject.get("code").getAsInt();
            if (code != 200) {
                onErrorExecute(resultAsJsonObject.get("msg").getAsString());
            } else {
                Gson gson = new Gson();
                // getAsJsonObject casts the member: a missing "data" gives null, which Gson turns
                // into a null token, while a "data" that is not an object throws and is caught
                // below.
                JsonObject data = resultAsJsonObject.getAsJsonObject("data");
                StsToken stsToken = gson.fromJson(data, StsToken.class);
                onPostExecute(stsToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Parse failures, including a missing "code" or "msg", are delivered as null through
            // the success callback instead of through onErrorExecute.
            onPostExecute(null);
        }
    }
}
