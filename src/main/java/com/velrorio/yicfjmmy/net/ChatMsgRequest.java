/*
 * Reports to the server how many messages of one type were sent to a user, as three form fields.
 * The reply becomes onPostExecute with code 200 or onErrorExecute with a message. The reply body
 * goes to parserJson and network failures go to the error listener, the same flow as the other
 * ResultPostExecute requests.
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
 * 聊天消息统计, reported after each message sent to uid.
 */
public class ChatMsgRequest extends ResultPostExecute<Integer> {

    public void request(final int uid, final int sendCount, final int msgType)
    {
        try
        {

            // The anonymous subclass exists only to supply getParams. The headers and UTF-8
            // decoding come from MyStringRequest.
            MyStringRequest request = new MyStringRequest(Request.Method.POST, "https://www.api.app.example/chat_msg/add", new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    parserJson(s);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Network failures and HTTP error statuses all report the same generic text.
                    onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
                }
            })
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // Volley calls getParams when it builds the body, and reads the captured final
                    // arguments at that point. Each int is sent as a decimal string, e.g. uid 1024
                    // becomes "1024".
                    params.put("uid", String.valueOf(uid));
                    params.put("send_count", String.valueOf(sendCount));
                    params.put("msg_type", String.valueOf(msgType));
                    return params;
                }
            };
            MyApplication.getInstance().getRequestQueue().add(request);
        }catch (Exception e)
        {
            // Catches only failures while the request is built or queued. Later failures arrive
            // through the listeners.
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String json)
    {
        try
        {
            JsonObject object  = new JsonParser().parse(json).getAsJsonObject();

            int code = object.get("code").getAsInt();
            // Only code 200 counts as success. Any other code passes the server's msg to
            // onErrorExecute.
            if(code != 200)
            {
                onErrorExecute(object.get("msg").getAsString());
            }
            else
            {
                onPostExecute(code);
            }
        }catch (Exception e)
        {
            // Malformed JSON, a non-object root or a missing key all end here, with the parser
            // error text.
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
