/*
 * Posts a user id to the contact add endpoint. When the server answers with code 200, it maps the
 * reply's data object into an AddContactResult. request builds a POST whose form body comes from
 * getParams and queues it on the shared Volley queue. The listener hands the body to parserJson,
 * which calls exactly one of onPostExecute or onErrorExecute unless onPostExecute itself throws,
 * in which case the catch reports a parse error as well.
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
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.AddContactResult;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.util.HashMap;
import java.util.Map;

public class AddContactRequest extends ResultPostExecute<AddContactResult> {

    public void request(final int uid) {
        try {
            MyStringRequest request = new MyStringRequest(Request.Method.POST, "https://api.app.example/contact/add", new Response.Listener<String>() {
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
                    // The body has a single field: uid as a decimal string, read from the final
                    // parameter at send time.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("uid",String.valueOf(uid));
                    return map;
                }
            };
            // The timeout is 20000 ms with a single retry at the same timeout.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String data) {
        try {
            JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
            // A code other than 200 reports msg. A missing code or msg, or a data field of the
            // wrong shape, falls to the catch and reports a parse error.
            if (jsonObject.get("code").getAsInt() != 200) {
                onErrorExecute(jsonObject.get("msg").getAsString());
            } else {
                Gson gson = new Gson();
                // Only the data object is mapped; int fields that are absent from it keep their
                // default of 0.
                AddContactResult model = gson.fromJson(jsonObject.get("data"), AddContactResult.class);
                onPostExecute(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
