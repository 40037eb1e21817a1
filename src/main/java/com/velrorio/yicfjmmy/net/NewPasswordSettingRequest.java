/*
 * Submits a new password for the forgotten-password flow, along with the phone number and SMS
 * code, and reports success as an Integer through the ResultPostExecute callbacks. request queues
 * the POST. parserJson reads only the code and msg fields of the reply, and no data payload is
 * parsed.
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
 * 新密码设置
 */

public class NewPasswordSettingRequest extends ResultPostExecute<Integer> {
    public void request(final String newPassword, final String phone, final String smsCode){
        try {
            MyStringRequest request = new MyStringRequest(Request.Method.POST,
                    "https://www.api.service.example/users/forget_pwd/modify",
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
                    }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // The form field names differ from the parameter names: newPassword goes out
                    // as password and smsCode as code.
                    Map<String, String> map = new HashMap<>();
                    map.put("password",newPassword);
                    map.put("phone",phone);
                    map.put("code",smsCode);
                    return map;
                }
            };
            // No retry policy is set here, so a timeout is handled by the request's default
            // policy.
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
            // Reading the code once lets the success branch pass that same value on.
            int code = jsonObject.get("code").getAsInt();
            if(code!=200) {
                onErrorExecute(jsonObject.get("msg").getAsString());
            }else{
                // This branch is reached only when code equals 200, so the success callback always
                // receives 200.
                onPostExecute(code);
            }

        }catch (Exception e){
            // A reply without a code, or a body that is not JSON, ends here as the parser_error
            // string.
            e.printStackTrace();
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
