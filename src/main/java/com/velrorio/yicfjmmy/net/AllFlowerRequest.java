/*
 * Fetches the list of Flower entries from the flower/list endpoint with a POST and delivers it as
 * a List<Flower>. request() enqueues the Volley call with a 20-second timeout; parserJson then
 * checks the code field and, when it is 200, maps the data array with Gson. Failures of any kind
 * go to onErrorExecute with either the server's msg or a localized string.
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
import com.velrorio.yicfjmmy.model.Flower;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 获取鲜花列表
 */
public class AllFlowerRequest extends ResultPostExecute<List<Flower>> {
    public void request()
    {
        try
        {
            // This class adds no getParams override, so it supplies no form parameters of its own.
            MyStringRequest request = new MyStringRequest(Request.Method.POST, "http://api.service.example/flower/list", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parserJson(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
                }
            });
            //设置超时时间
            request.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            MyApplication.getInstance().getRequestQueue().add(request);
        }catch (Exception e)
        {
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String json)
    {
        try
        {
            // A body that is not a JSON object, such as a bare array, makes getAsJsonObject throw,
            // which ends in the parser error text.
            JsonObject object = new JsonParser().parse(json).getAsJsonObject();

            int code = object.get("code").getAsInt();
            if(code != 200)
            {
                onErrorExecute(object.get("msg").getAsString());
            }
            else
            {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps List<Flower> available at runtime,
                // letting Gson create a Flower for each array element.
                Type type = new TypeToken<List<Flower>>(){}.getType();
                // If data is an object rather than an array, Gson throws and the catch reports the
                // parser error; if data is absent, the result is null and is still passed on.
                List<Flower> flowers = gson.fromJson(object.get("data"), type);

                onPostExecute(flowers);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }

}
