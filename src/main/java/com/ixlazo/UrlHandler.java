package com.ixlazo;

import android.webkit.WebView;

import com.ixlazo.n94927.HomeActivity;

public class UrlHandler {

	DeviceUiHandler mDeviceUIHandler;
	DeviceGeoHandler mDeviceGeoHandler;
	DeviceLoadHandler mLoadHandler;
	DeviceMediaHandler mMediaHandler;
	DeviceSystemHandler mSystemHandler;
	
	
	
	public UrlHandler(){
		
		mDeviceUIHandler = new DeviceUiHandler();
		mDeviceGeoHandler = new DeviceGeoHandler();
		mLoadHandler = new DeviceLoadHandler();
		mMediaHandler = new DeviceMediaHandler();
		mSystemHandler = new DeviceSystemHandler();
	}
	
	public boolean handleUrl(WebView view, String url) {
		boolean handled = true;
		
		if (url.startsWith("device://ui/")) {
			mDeviceUIHandler.handle(url);
		} else if (url.startsWith("device://geo/")) {
			mDeviceGeoHandler.handle(url);
		} else if (url.startsWith("device://load/")) {
			mLoadHandler.handle(url,view);
		} else if (url.startsWith("device://media/")) {
			mMediaHandler.handle(url, view);
		} else if (url.startsWith("device://system/")) {
			// Only the system handler gets a parsed DeviceUrl; the others get the raw string, and
			// load and media also get the WebView.
			mSystemHandler.handle(new DeviceUrl(url));
		}
		else {
			handled = false;
		}
		
		HomeActivity.mApp.deviceUrlProcessed();
		return handled;
	}
}
