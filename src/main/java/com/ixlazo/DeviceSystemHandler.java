/*
 * Answers the "getLocale" command: it reads the device's default Locale, derives a measurement
 * system from its country, and passes both as JSON to the JavaScript function named by the
 * "complete" parameter through HomeActivity.mApp.goUrl.
 */
package com.ixlazo;

import com.ixlazo.n94927.HomeActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSystemHandler {

	public void handle(DeviceUrl deviceUrl) {
		String method = deviceUrl.getMethod();
			
		if ( "getLocale".equalsIgnoreCase(method)) {
			handleGetLocale(deviceUrl.getParamsJson());
		}
	}
	
	public void handleGetLocale(JSONObject params) {
		if(params == null){
			return;
		}
		
		try{
			String callbackFunctionName = params.getString("complete");
			Locale loc = Locale.getDefault();
			String measurementSystem = getMeasurementSystem(loc);
			
			JSONObject localeData = new JSONObject();
			localeData.put("locale", loc.toString());
			localeData.put("measurementSystem", measurementSystem);
			// For default locale en_US and complete "cb", cb is called with locale "en_US" and
			// measurementSystem "U.S.". A missing "complete" throws JSONException, so no callback
			// is made.
			String jsstr = "javascript:" + callbackFunctionName + "(" + localeData + ")";
			HomeActivity.mApp.goUrl(jsstr);
		} catch(JSONException ex){
			ex.printStackTrace();
		}
	}
	
	private String getMeasurementSystem(Locale locale){
		String measurementSystem = "Metric";
		
		// Only country "US", in any case, gives "U.S."; every other country, including an empty
		// one, stays "Metric".
		if("US".equalsIgnoreCase(locale.getCountry())){
			measurementSystem = "U.S.";
		}
		
		return measurementSystem;
	}
	
}
