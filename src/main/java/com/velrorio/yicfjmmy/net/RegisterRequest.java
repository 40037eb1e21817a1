/*
 * Registers a new account from nickname, password, avatar URL, phone, SMS code and sex, delivering
 * the created User or an error message through the ResultPostExecute callbacks. request builds the
 * form fields lazily in getParams and queues the POST with a 20-second timeout and one retry.
 * parserJson checks the reply's code before mapping its data object onto User.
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
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户注册请求
 */

public class RegisterRequest extends ResultPostExecute<User> {
    public void request(final String nickname, final String password, final String portrait, final String phone, final String smsCode, final int sex){
        try {
            MyStringRequest request = new MyStringRequest(Request.Method.POST,
                    "https://www.api.service.example/users/register",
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
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    map.put("nickname", nickname);
                    map.put("password", password);
                    // The portrait argument is sent under the avatar_url field.
                    map.put("avatar_url", portrait);
                    String phoneS = phone;
                    // A null phone or SMS code is replaced by an empty string, so these two fields
                    // are still present in the map. Nickname, password and portrait are put as
                    // given.
                    if (phoneS == null) {
                        phoneS = "";
                    }
                    map.put("phone", phoneS);
                    // sex is sent as its decimal text, so 1 becomes "1".
                    map.put("sex", String.valueOf(sex));
                    String smsCodeS = smsCode;
                    if (smsCodeS == null) {
                        smsCodeS = "";
                    }
                    map.put("sms_code", smsCodeS);
                    return map;
                }
            };
            // The first timeout is 20000 ms with one retry; with multiplier 1.0 the retry waits
            // 40000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
            MyApplication.getInstance().getRequestQueue().add(request);
        }
        catch (Exception e){
            // Besides reporting the network error, this catch prints the stack trace.
            e.printStackTrace();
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
                // A missing data key gives Gson null and so a null User. A data value that is not
                // an object throws and is reported as a parse error.
                User user = gson.fromJson(jsonObject.getAsJsonObject("data"),User.class);
                onPostExecute(user);
            }

        }catch (Exception e){
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
