/*
 * Submits the user's whole profile as one JSON document. request copies every argument into a
 * SubmitUserInfoModel, serialises it with Gson, and sends that text as the body of a POST whose
 * content type is application/json rather than form fields. parserJson then checks the reply's
 * "code": 200 yields true for onPostExecute, and any other code passes "msg" to onErrorExecute.
 * Unreadable replies report parser_error, and failures while building or sending report
 * network_requests_error.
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
import com.velrorio.yicfjmmy.model.SubmitUserInfoModel;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.util.List;

/**
 * description: 更新用户信息
 */
public class UpdateUserInfoRequest extends ResultPostExecute<Boolean> {

    /**
     * birthday is a long copied unchanged into the model, and its unit is not fixed here; the two
     * tag lists are serialised as JSON arrays.
     */
    public void request(final String nickname, final long birthday, final String avatarUrl, final String email,
                        final String province, final String city, final String signature, final String qq,
                        final String wechat, final String emotionStatus, final String eduLevel, final String jobs,
                        final List<String> personalityTags, final List<String> interestTags) {
        try {
            // A default Gson instance leaves out null fields, so any argument passed as null is
            // missing from the JSON body entirely rather than sent as null.
            final SubmitUserInfoModel model = new SubmitUserInfoModel();
            model.avatarUrl = avatarUrl;
            model.nickname = nickname;
            model.email = email;
            model.birthday = birthday;
            model.jobs = jobs;
            model.province = province;
            model.city = city;
            model.emotionStatus = emotionStatus;
            model.eduLevel = eduLevel;
            model.wechat = wechat;
            model.qq = qq;
            model.personalityTags = personalityTags;
            model.interestTags = interestTags;
            model.signature = signature;
            //转换为json
            final String data = new Gson().toJson(model);
            // The body text is fixed before the request exists, so later changes to the caller's
            // tag lists do not alter what is sent.
            MyStringRequest request = new MyStringRequest(Request.Method.POST,
                    "https://api.service.example/users/modify_info",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String string) {

                            parserJson(string);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {

                            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }) {
                @Override
                public byte[] getBody() throws AuthFailureError {
                    return data.getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };
            // No retry policy is set, so Volley's defaults apply.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception ex) {

            onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parserJson(String jsonString) {
        try {
            JsonObject resultAsJsonObject = new JsonParser().parse(jsonString).getAsJsonObject();
            int code = resultAsJsonObject.get("code").getAsInt();
            if (code != 200) {
                onErrorExecute(resultAsJsonObject.get("msg").getAsString());
            } else {

                // Success yields only true; the reply's "data" is not read.
                onPostExecute(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Non-JSON bodies and a missing "code" or "msg" all end here after the stack trace is
            // printed.
            onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
