/*
 * Asks AMap for the location of the caller's IP and returns it as a single AMapIPLocation. request
 * queues a GET on the shared Volley queue. parserJson maps the whole reply object with Gson.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.AMapIPLocation;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

public class AMapIpLocationRequest extends ResultPostExecute<AMapIPLocation> {

	public void request() {
		try {
			MyStringRequest request = new MyStringRequest(Request.Method.GET, "https://restapi.amap.com/v3/ip?key=YOUR_AMAP_KEY", new Response.Listener<String>() {
				@Override
				public void onResponse(String s) {
					parserJson(s);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					// Network failures of any kind get one generic message.
					onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
				}
			});
			MyApplication.getInstance().getRequestQueue().add(request);
		} catch (Exception e) {
			onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
		}
	}

	private void parserJson(String data) {
		try {
			JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
			Gson gson = new Gson();
			// Unlike the around searches, this does not check status, so a reply that reports
			// failure is still returned; the caller has to read model.status and info to tell the
			// difference.
			AMapIPLocation model = gson.fromJson(jsonObject, AMapIPLocation.class);
			onPostExecute(model);
		} catch (Exception e) {
			e.printStackTrace();
			onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
		}
	}
}
