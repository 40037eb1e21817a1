/*
 * Fetches one page of sticker packs and turns the reply into a typed list. request builds a form
 * POST with the page number, page size and type, sets a longer timeout and enqueues it on the
 * shared Volley queue. Volley hands the raw reply to parserJson. parserJson reads the reply's
 * "code": 200 deserialises "data" for onPostExecute, and any other code passes "msg" to
 * onErrorExecute. Transport and setup failures report network_requests_error, and unreadable
 * replies report parser_error.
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
import com.velrorio.yicfjmmy.model.StickerPacks;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * description: 获取表情列表
 */
public class StickerPacksRequest extends ResultPostExecute<List<StickerPacks>> {
    /**
     * All three ints are sent as decimal strings, so pageNo 2, pageSize 20 and type 1 go out as
     * "2", "20" and "1".
     */
    public void request(final int pageNo, final int pageSize, final int type) {
        try {
            MyStringRequest request = new MyStringRequest(Request.Method.POST,
                    "https://api.service.example/sticker_packs/list",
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
                    }) {
                // Volley calls getParams later, when the request is actually sent, so an exception
                // thrown here is not caught by the surrounding try block.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("pageNo", String.valueOf(pageNo));
                    params.put("pageSize", String.valueOf(pageSize));
                    params.put("type", String.valueOf(type));
                    return params;
                }
            };
            // Sets a 20000 ms initial timeout and keeps Volley's default retry count and backoff
            // multiplier, giving a slow list query more time before each retry.
            request.setRetryPolicy(new DefaultRetryPolicy(20000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            // Only exceptions raised while building or enqueueing the request reach this point,
            // and they are reported the same way as a network failure.
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String result) {
        try {
            // parse throws on text that is not JSON, and getAsJsonObject throws when the top level
            // is an array or primitive; both cases end in the catch below.
            JsonObject resultAsJsonObject = new JsonParser().parse(result).getAsJsonObject();
            // A missing "code" member makes get return null, so this call throws and the reply is
            // reported as parser_error.
            int code = resultAsJsonObject.get("code").getAsInt();
            // Any code other than 200 is a server refusal and its "msg" text is passed on
            // verbatim; if "msg" is absent, the resulting exception is reported as parser_error
            // instead.
            if (code != 200) {
                onErrorExecute(resultAsJsonObject.get("msg").getAsString());
            } else {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // StickerPacks objects rather than generic maps.
                Type listType = new TypeToken<List<StickerPacks>>() {
                }.getType();
                // If "data" is absent, Gson returns null here, so onPostExecute can receive null
                // rather than an empty list.
                List<StickerPacks> stickerPacks = gson.fromJson(resultAsJsonObject.get("data"), listType);
                onPostExecute(stickerPacks);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
