/*
 * Runs an AMap around search filtered by place types and returns the places it finds as a list.
 * request builds the GET URL and adds it to the app's shared Volley queue. Volley later hands the
 * body to parserJson, which turns it into AMapPoi objects. Each outcome ends in a call to
 * onPostExecute or onErrorExecute from ResultPostExecute, which is where callers receive the
 * result.
 */
package com.velrorio.yicfjmmy.net;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.AMapPoi;
import com.velrorio.yicfjmmy.net.base.MyStringRequest;
import com.velrorio.yicfjmmy.net.base.ResultPostExecute;

import java.util.ArrayList;
import java.util.List;

public class AMapAroundSearchDatingRequest extends ResultPostExecute<List<AMapPoi>> {

	/**
	 * x and y are joined as "x,y" through Double.toString, so x=116.4 and y=39.9 send
	 * location=116.4,39.9. The radius is fixed at 50000, and types is appended as given, without
	 * URL encoding.
	 */
	public void request(double x, double y, String types) {
		try {
			String url = "https://restapi.amap.com/v3/place/around?key=YOUR_AMAP_KEY&location=" + x + "," + y + "&radius=50000&types=" + types;
			MyStringRequest request = new MyStringRequest(Request.Method.GET, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							parserJson(response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Every Volley failure, whether a timeout, no network or an HTTP
							// error, gets the same generic network message; the VolleyError itself
							// is not passed on.
							onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
						}
					});
			MyApplication.getInstance().getRequestQueue().add(request);
		} catch (Exception e) {
			// Failures while building or queueing the request are reported with the same message
			// as a network error.
			onErrorExecute(AppManager.getContext().getResources().getString(R.string.network_requests_error));
		}

	}

	private void parserJson(String response) {
		try {
			JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
			// Only status "1" counts as success; any other value reports an empty error message. A
			// missing status field makes get return null, and the outer catch reports that as a
			// parse error.
			if (!jsonObject.get("status").getAsString().equals("1")) {
				onErrorExecute("");
			} else {
				Gson gson = new Gson();
				JsonArray jsonArray = jsonObject.get("pois").getAsJsonArray();
				List<AMapPoi> data = new ArrayList<>();
				// Each POI is mapped on its own, and one that fails is skipped. The list can
				// therefore be shorter than pois, and an empty pois array yields an empty list.
				for (int i = 0; i < jsonArray.size(); i++) {
					try {
						AMapPoi model = gson.fromJson(jsonArray.get(i), AMapPoi.class);
						data.add(model);
					} catch (Exception e) {
					}
				}
				onPostExecute(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			onErrorExecute(AppManager.getContext().getResources().getString(R.string.parser_error));
		}
	}
}
