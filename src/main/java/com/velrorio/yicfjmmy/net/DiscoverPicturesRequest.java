/*
 * Fetches one page of pictures for the discover view and delivers them as a Picture list. request
 * posts the page number and size over https with a 20-second timeout. parserJson decodes the data
 * array of a code-200 reply for onPostExecute. Server refusals, network failures and parse
 * failures all go to onErrorExecute as message strings.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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
import com.velrorio.yicfjmmy.model.Picture;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取发现 的图片列表
 */
public class DiscoverPicturesRequest extends ResultPostExecute<List<Picture>> {

    public void request(final int pageNo, final int pageSize) {
        try {
            MyStringRequest request = new MyStringRequest(
                    Request.Method.POST,
                    "https://api.example/discover/picture",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            parserJson(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }
            ){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String,String> map = new HashMap<>();
                    // Both paging values are sent as decimal strings, so page 3 of size 20 sends
                    // pageNo=3 and pageSize=20.
                    map.put("pageNo", String.valueOf(pageNo));
                    map.put("pageSize", String.valueOf(pageSize));
                    return map;
                }
            };

            // The timeout starts at 20000 ms with one retry allowed. The multiplier of 1.0 raises
            // the retry's timeout to 40000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    1,
                    1.0f)
            );

            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String json) {
        try {
            JsonParser jsonParser = new JsonParser();
            JsonObject response = jsonParser.parse(json).getAsJsonObject();
            // A missing code field, or one that is not numeric, throws and ends in the parse-error
            // branch.
            int code = response.get("code").getAsInt();
            if (code != 200) {
                onErrorExecute(response.get("msg").getAsString());
            } else {
                Gson gson = new Gson();
                // The TypeToken keeps Picture as the list's element type so Gson builds Picture
                // objects rather than maps.
                Type type = new TypeToken<List<Picture>>() {
                }.getType();
                // An absent or JSON-null data member yields null instead of an empty list, and
                // null is delivered as a success.
                List<Picture> pictures = gson.fromJson(response.get("data"), type);
                onPostExecute(pictures);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The caller only receives the localized parse-error text; the exception is printed
            // and then dropped.
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
