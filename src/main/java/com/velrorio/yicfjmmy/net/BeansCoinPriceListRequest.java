/*
 * Loads the list of bean-coin price entries from the beans_coin/price/list endpoint and delivers
 * it as a List<BeansCoinPrice>. request() sends a POST with no parameters and a 20-second timeout
 * through the application's request queue; parserJson checks the code field and converts the data
 * array with Gson. Any exception while building, sending or parsing becomes a call to
 * onErrorExecute with a localized message, and a non-200 code delivers the server's msg.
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
import com.velrorio.yicfjmmy.model.BeansCoinPrice;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 获取豆币价格列表
 */

public class BeansCoinPriceListRequest extends ResultPostExecute<List<BeansCoinPrice>> {
    public void request()
    {
        try
        {

            // The URL is fixed and no parameters are attached, so every call asks for the same
            // list.
            MyStringRequest request = new MyStringRequest(Request.Method.POST, "http://api.service.example/beans_coin/price/list", new Response.Listener<String>() {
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

            // The call returns right after enqueueing; the prices come back later through
            // onPostExecute.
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
            JsonObject object  = new JsonParser().parse(json).getAsJsonObject();

            int code = object.get("code").getAsInt();
            if(code != 200)
            {
                // Example: a body of {"code":401,"msg":"denied"} delivers "denied"; the data
                // member is not read in that case.
                onErrorExecute(object.get("msg").getAsString());
            }
            else
            {
                Gson gson = new Gson();
                Type type = new TypeToken<List<BeansCoinPrice>>(){}.getType();
                // The list keeps the order of the data array in the response; nothing here sorts
                // or filters the entries.
                List<BeansCoinPrice> prices = gson.fromJson(object.get("data"), type);
                onPostExecute(prices);
            }

        }catch (Exception e)
        {
            // The stack trace is logged, and callers only receive the parser_error string.
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }

}
