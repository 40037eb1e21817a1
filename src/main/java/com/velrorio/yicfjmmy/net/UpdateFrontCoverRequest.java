/*
 * Sets the cover image of the user's profile page by posting its URL, and returns the string the
 * server sends back in "data". request enqueues the form POST with Volley's default retry policy.
 * parserJson forwards "msg" on any code other than 200, and otherwise passes the "data" string to
 * onPostExecute. Network and setup failures report network_requests_error, and unreadable replies
 * report parser_error.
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
 * description: 更新用户个人主页封面
 */
public class UpdateFrontCoverRequest extends ResultPostExecute<String> {

    /**
     * frontCover is sent unchanged under the key "url"; only a reference to the image is sent,
     * never the image bytes.
     */
    public void request(final String frontCover) {
        try {
            MyStringRequest request = new MyStringRequest(Request.Method.POST,
                    "https://api.service.example/users/front_cover",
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
                    params.put("url", frontCover);
                    return params;
                }
            };
            // No retry policy is set, so Volley's defaults apply.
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
                onErrorExecute(resultAsJsonObject.get("msg").getAsString());
            } else {
                // "data" must be a JSON primitive: a missing member makes get return null and
                // throw, and an object or array makes getAsString throw; both are reported as
                // parser_error.
                onPostExecute(resultAsJsonObject.get("data").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
