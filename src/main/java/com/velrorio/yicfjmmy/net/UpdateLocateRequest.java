/*
 * Reports the device's address and coordinates to the server and receives a list of
 * LocateDatingResult items in return. request posts five address strings plus longitude and
 * latitude as form fields, using Volley's default retry policy. parserJson reads "code", forwards
 * "msg" when it is not 200, and otherwise converts "data" with Gson into the typed list for
 * onPostExecute. Setup failures are printed before network_requests_error is reported, and
 * unreadable replies report parser_error.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.LocateDatingResult;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * description: 发起地点定位
 */
public class UpdateLocateRequest extends ResultPostExecute<List<LocateDatingResult>> {
    /**
     * Coordinates are turned into text with String.valueOf, so 116.4 becomes "116.4", 120 becomes
     * "120.0", and very small values can take exponent form such as "1.0E-5".
     */
    public void request(final String city, final String province, final String country, final String district,
                        final String street, final double longitude, final double latitude) {
        try {
            MyStringRequest request = new MyStringRequest(Request.Method.POST,
                    "https://api.service.example/users/locate",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String string) {

                            parserJson(string);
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
                    // The address parts go into the map exactly as given; nothing here checks them
                    // for null or empty text.
                    Map<String, String> params = new HashMap<>();
                    params.put("city", city);
                    params.put("province", province);
                    params.put("country", country);
                    params.put("district", district);
                    params.put("street", street);
                    params.put("longitude", String.valueOf(longitude));
                    params.put("latitude", String.valueOf(latitude));
                    return params;
                }
            };
            // No retry policy is set, so Volley's default timeout and retries apply.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            // This is reached only for failures while building or enqueueing the request, not for
            // a failed send.
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String jsonString) {
        try {
            JsonObject resultAsJsonObject = new JsonParser().parse(jsonString).getAsJsonObject();
            int code = resultAsJsonObject.get("code").getAsInt();
            // A missing "msg" on a refusal throws and is reported as parser_error instead of the
            // server text.
            if (code != 200) {
                onErrorExecute(resultAsJsonObject.get("msg").getAsString());
            } else {
                Gson gson = new Gson();
                // The TypeToken subclass keeps the element type, so Gson creates
                // LocateDatingResult objects rather than generic maps.
                Type listType = new TypeToken<List<LocateDatingResult>>() {
                }.getType();
                // When "data" is absent, Gson returns null, so the success callback can receive
                // null rather than an empty list.
                List<LocateDatingResult> result = gson.fromJson(resultAsJsonObject.get("data"), listType);
                onPostExecute(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
