/*
 * Retrieves one page of the app list from the app_list/get_app_list endpoint and delivers it as a
 * List<AppList>. request() sends the page number and page size as form parameters and enqueues the
 * POST; parserJson reads the code field and, on 200, maps the data array with Gson. No retry
 * policy is set here, so Volley's default timeout applies.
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
import com.velrorio.yicfjmmy.model.AppList;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取应用列表
 */
public class AppListRequest extends ResultPostExecute<List<AppList>> {

    /**
     * Both values are sent unchanged as decimal strings; no range check is made, so zero or
     * negative values reach the server as they are.
     */
    public void request(final int pageNo,final int pageSize)
    {
        try
        {
            MyStringRequest request = new MyStringRequest(Request.Method.POST, "http://api.service.example/app_list/get_app_list", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parserJson(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
                }
            }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();

                    // Example: request(2, 20) sends pageNo=2 and pageSize=20.
                    params.put("pageNo",String.valueOf(pageNo));
                    params.put("pageSize",String.valueOf(pageSize));
                    return params;
                }
            };
            // Without setRetryPolicy, the request keeps the DefaultRetryPolicy that Volley gives
            // every new Request.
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
            JsonObject object = new JsonParser().parse(json).getAsJsonObject();
            int code = object.get("code").getAsInt();
            if(code != 200)
            {
                onErrorExecute(object.get("msg").getAsString());

            }
            else
            {
                Gson gson =new Gson();
                // The generic type is captured through TypeToken so each element is built as an
                // AppList; a data value of [] arrives as an empty list.
                Type type = new TypeToken<List<AppList>>(){}.getType();
                List<AppList> appLists = gson.fromJson(object.get("data"),type);
                onPostExecute(appLists);
            }

        }catch (Exception e)
        {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
