package com.ixlazo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceUrl {

	private static final String URL_PREFIX = "device://";
	
	private String url;
	private String method;
	private String handler;
	private JSONObject paramsJson;
	
	public DeviceUrl(String url){
		createFromUrl(url);
	}
	
	public String getUrl(){
		return url;
	}
	
	public String getMethod(){
		return method;
	}
	
	public String getHandler(){
		return handler;
	}
	
	public JSONObject getParamsJson(){
		return paramsJson;
	}
	
	private void createFromUrl(String url){
		this.url = url;
		String[] urlParts = url.substring(URL_PREFIX.length()).split("/");
		
		handler = urlParts[0];
		method = urlParts[1];
		paramsJson = null;
		
		// paramsJson stays null when the segment is absent or invalid JSON.
		if(urlParts.length >= 3){
			try {
				paramsJson = getJson(urlParts[2]);
			} catch (JSONException e) {
				e.printStackTrace();
				paramsJson = null;
			}
		}
		
	}
	
	private JSONObject getJson(String data) throws JSONException {
		String jsonString;
		try {
			jsonString = URLDecoder.decode(data, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		}
		JSONTokener tokener = new JSONTokener(jsonString); 
		return (JSONObject)tokener.nextValue();
	}
	
	
	
}
