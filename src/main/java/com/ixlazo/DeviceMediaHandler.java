/*
 * Starts a camera or gallery pick for the page and later answers the page with the processed
 * picture. handle keeps the request's parameters in the static sRequest before it starts the
 * activity. The result comes back through onImageActivitySuccess or onImageActivityError, which
 * both take and clear sRequest, so each request gets at most one answer. A second request sent
 * before the result replaces the first.
 */
package com.ixlazo;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;

import com.ixlazo.n94927.HomeActivity;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMediaHandler {
	private static final String TAG = "DeviceMediaHandler";

	// parameters of the picture request that waits for its activity's result
	private static JSONObject sRequest;

	public void handle(String url, WebView view) {
		DeviceUrl deviceUrl = new DeviceUrl(url);
		JSONObject params = deviceUrl.getParamsJson();
		if (params == null) {
			return;
		}
		
		String method = deviceUrl.getMethod();
		if ("takePicture".equalsIgnoreCase(method)) {
			// It is stored before the intent starts, so it is there when the result arrives.
			sRequest = params;
			HomeActivity.mApp.startImageCaptureIntent();
		} else if ("choosePicture".equalsIgnoreCase(method)) {
			sRequest = params;
			HomeActivity.mApp.startGalleryIntent(params.optString("title"));
		}
	}

	/**
	 * Turns the picture upright, makes it no larger than the request's maxSize,
	 * saves it as a new JPEG in the cache folder and hands its path to complete.
	 */
	public static void onImageActivitySuccess(File img) {
		JSONObject request = sRequest;
		// It is cleared first, so a result that arrives with no pending request is ignored.
		sRequest = null;
		if (request == null) {
			return;
		}
		
		try {
			int orientation = GraphicUtils.extractExifOrientation(img);
			// A missing maxSize throws JSONException, which ends in the error callback just like a
			// failed decode.
			Bitmap bitmap = GraphicUtils.resizeBitmap(img, request.getInt("maxSize"));
			if (bitmap == null) {
				throw new IOException("Unable to decode " + img);
			}
			bitmap = GraphicUtils.rotateBitmap(bitmap, GraphicUtils.getRotationAmount(orientation));
			
			File outFile = File.createTempFile("picture", ".jpg", HomeActivity.mApp.getCacheDir());
			GraphicUtils.saveBitmapToFile(bitmap, outFile);
			answer(request, "complete", JSONObject.quote(outFile.getAbsolutePath()));
		} catch (IOException | JSONException e) {
			Log.e(TAG, "Unable to process picture " + img, e);
			answer(request, "error", JSONObject.quote(e.getMessage()));
		}
	}

	public static void onImageActivityError(int resultCode) {
		JSONObject request = sRequest;
		sRequest = null;
		if (request != null) {
			// The code goes out as a bare number, e.g. onError(0) for a cancelled pick.
			answer(request, "error", Integer.toString(resultCode));
		}
	}

	private static void answer(JSONObject request, String key, String value) {
		// A request without this key gets no call.
		String callbackFunctionName = request.optString(key, null);
		if (callbackFunctionName != null) {
			HomeActivity.mApp.goUrl("javascript:" + callbackFunctionName + "(" + value + ")");
		}
	}
}
