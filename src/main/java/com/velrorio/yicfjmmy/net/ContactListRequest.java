/*
 * Loads the contact list as a list of integer ids. request posts without parameters and with a
 * 20-second timeout. parserJson turns the data array of a code-200 reply into List<Integer> for
 * onPostExecute. Any other code, a network failure or a parse failure is routed to onErrorExecute
 * with a message string.
 */
package com.velrorio.yicfjmmy.net;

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
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 联系人列表，返回联系人ID的集合
 */
public class ContactListRequest extends ResultPostExecute<List<Integer>> {

    public void request() {
        try {
            MyStringRequest request = new MyStringRequest(
                    Request.Method.POST,
                    "http://api.example/contact/list",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            parserJson(s);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }
            );

            // The first attempt gets 20000 ms. Because the backoff multiplier is 1.0, Volley gives
            // the single retry a 40000 ms timeout.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    1,
                    1.0f)
            );
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            // Only exceptions thrown while building or queuing the request land here; failures
            // during the exchange arrive through the error listener above.
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String json) {
        try {
            JsonParser jsonParser = new JsonParser();
            JsonObject response = jsonParser.parse(json).getAsJsonObject();
            int code = response.get("code").getAsInt();
            if (code != 200) {
                onErrorExecute(response.get("msg").getAsString());
            } else {
                Gson gson = new Gson();
                // TypeToken preserves Integer as the element type. Without it Gson would read each
                // number into a generic list as a Double, so 7 would become 7.0.
                Type type = new TypeToken<List<Integer>>() {
                }.getType();
                // An array such as [3, 8, 15] becomes a three-element list. An absent data member
                // yields null instead of an empty list.
                List<Integer> lists = gson.fromJson(response.get("data"), type);
                onPostExecute(lists);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
