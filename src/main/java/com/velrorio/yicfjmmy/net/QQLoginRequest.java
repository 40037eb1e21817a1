/*
 * Logs a user in through the login_qq endpoint with a token and openid, delivering the resulting
 * User or an error message through the ResultPostExecute callbacks. request posts both values as
 * form fields. parserJson checks the reply's code before mapping its data object onto User.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.util.HashMap;
import java.util.Map;

/**
 * QQ登录请求
 */

public class QQLoginRequest extends ResultPostExecute<User> {
    public void request(final String token, final String openid){
        try {
            // No retry policy is set here, so this login keeps the request's default timeout
            // behaviour.
            MyStringRequest request = new MyStringRequest(Request.Method.POST,
                    "https://www.api.service.example/users/login_qq",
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
                    }) {
                // Both values are captured as finals and read only when the request body is built.
                // They are sent under the field names token and openid.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    map.put("token", token);
                    map.put("openid", openid);
                    return map;
                }
            };
            MyApplication.getInstance().getRequestQueue().add(request);
        }
        catch (Exception e){
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String s){
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(s).getAsJsonObject();
            if(jsonObject.get("code").getAsInt()!=200) {
                onErrorExecute(jsonObject.get("msg").getAsString());
            }else{
                Gson gson = new Gson();
                // getAsJsonObject casts its value, so a data value that is JSON null, a string or
                // an array throws and is reported as a parse error. A missing data key instead
                // yields null, and so a null User.
                JsonObject dataObject = jsonObject.getAsJsonObject("data");
                User user = gson.fromJson(dataObject,User.class);
                onPostExecute(user);
            }

        }catch (Exception e){
            // Parse failures are printed and then reported with the parser_error string.
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
