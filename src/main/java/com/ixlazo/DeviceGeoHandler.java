/*
 * Answers the page's getLocation request by calling the named JavaScript callback through goUrl
 * with the app's last location as JSON, or with null when there is none.
 */
package com.ixlazo;

import android.location.Location;

import com.ixlazo.n94927.HomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceGeoHandler {

	public void handle(String url) {
		DeviceUrl deviceUrl = new DeviceUrl(url);
		
		if ("getLocation".equalsIgnoreCase(deviceUrl.getMethod())) {
			handleGetLocation(deviceUrl.getParamsJson());
		}
	}
	
	public void handleGetLocation(JSONObject params) {
		if(params == null){
			return;
		}
		
		try{
			// A missing complete key throws here and is only logged, so the page gets no answer.
			String callbackFunctionName = params.getString("complete");
			Location loc = HomeActivity.mApp.getLocation();
			
			// JSONObject.NULL prints as null, which gives e.g. onLocation(null).
			Object locationData = JSONObject.NULL;
			if (loc != null) {
				JSONObject json = new JSONObject();
				json.put("latitude", loc.getLatitude());
				json.put("longitude", loc.getLongitude());
				json.put("accuracy", loc.getAccuracy());
				locationData = json;
			}
			String jsstr = "javascript:" + callbackFunctionName + "(" + locationData + ")";
			HomeActivity.mApp.goUrl(jsstr);
		} catch(JSONException ex){
			ex.printStackTrace();
		}
	}
}
