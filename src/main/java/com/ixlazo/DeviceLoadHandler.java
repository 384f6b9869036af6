package com.ixlazo;

import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DeviceLoadHandler {
	private static final String PREFIX = "device://load/";

	public void handle(String url, WebView view) {
		try {
			view.loadUrl(URLDecoder.decode(url.substring(PREFIX.length()), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
