package com.ixlazo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.ixlazo.n94927.HomeActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceUiHandler {
private static final String TAG = "DeviceUiHandler";
	/**
	 * A URL must start with this prefix to be handled here; the method name begins right after it.
	 */
	private String mPrefix;
	
	public DeviceUiHandler(){
		mPrefix = "device://ui/";
	}
	
	public void handle(String url){
		if (!url.startsWith(mPrefix)){
			return; // fast exit
		}
		int startInd = mPrefix.length();
		int endInd = url.indexOf('/', startInd+1);
		if (endInd < 0){
			endInd = url.length();
		}
		
		String method = url.substring(startInd, endInd);
		
		if (method.equals("setTitle")){
			handleSetTitle(url, endInd+1);
		}
		else if (method.equals("showDialog")){
			handleShowDialog(url, endInd+1);
		}
		else if (method.equals("showPopupMenu")){
			handleShowPopupMenu(url, endInd+1);
		}
		else if (method.equals("setOptionsMenu")){
			handleSetOptionsMenu(url, endInd+1);
		}
		else if (method.equals("showShareMenu")){
			handleShowShareMenu(url, endInd+1);
		}
		else if (method.equals("hideSplashScreen")){
			handleHideSplashScreen(url, endInd+1);
		}
		else if (method.equals("showActivityIndicator")){
			handleShowActivityIndicator(url, endInd+1);
		}
		else if(method.equals("showFacebookDialog")){
			handleShowFacebookDialog(new DeviceUrl(url));
		}
		else{
			Log.d("model", "Dont know how to handle: " + url.substring(0, endInd));
		}
		
		
	}
	
	/**
	 * Logs out any current session, sets the app id from "appId" and requests authorization with
	 * four fixed permissions. On success the access token goes to the JavaScript function named by
	 * "callback"; errors and cancel are only logged, so the page gets no callback in those cases.
	 */
	private void handleShowFacebookDialog(DeviceUrl deviceUrl){
		JSONObject paramsJson = deviceUrl.getParamsJson();
		if(paramsJson == null){
			return;
		}
		
		try{
			String appId = paramsJson.getString("appId");
			final String callback = paramsJson.getString("callback");
			
			final Facebook facebook = HomeActivity.mApp.getFacebook();
			
			// A failed logout is logged and does not stop the authorization that follows.
			try {
				facebook.logout(HomeActivity.mApp.getBaseContext());
			} catch (Exception e){
				Log.e(TAG, "Facebook error ", e);
			}
			
			facebook.setAppId(appId);
			
			final String[] permissions = {
					"offline_access", 
					"read_friendlists", 
					"publish_stream", 
					"manage_friendlists"};
			
			facebook.authorize(HomeActivity.mApp, 
					permissions, 
					-1,
					new Facebook.DialogListener(){

						@Override
						public void onFacebookError(FacebookError e) {
							Log.e(TAG, "Facebook error : " + e.getMessage());
							
						}

						@Override
						public void onError(DialogError e) {
							Log.e(TAG, "Facebook error : " + e.getMessage());
						}
						
						@Override
						public void onComplete(Bundle values) {
							String accessToken = facebook.getAccessToken();
							// Example: callback "onLogin" with token "abc" loads
							// javascript:onLogin("abc").
							String jsstr = "javascript:" + callback + "(\"" + accessToken + "\")";
							
							HomeActivity.mApp.goUrl(jsstr);
						}

						@Override
						public void onCancel() {
							Log.d(TAG, "Facebook cancel");
						}
			});
			
		}catch(JSONException ex){
			Log.e(TAG, "Exception ocurred with json parameters");
		}
	}
	
	/**
	 * Ignores its arguments; the URL only needs to name the method.
	 */
	private void handleHideSplashScreen(String data, int start){
		HomeActivity.mApp.hideSplashScreen();
	}

	/**
	 * Reads only the first JSON value. If it is an object, its "visible" flag shows or hides the
	 * indicator; a missing or unreadable flag ends in the caught JSONException.
	 */
	private void handleShowActivityIndicator(String data, int start){
		
		String value;
		try {
			value = URLDecoder.decode(data.substring(start), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return;
		}
		JSONTokener tokener = new JSONTokener(value); 
		Object obj;
		try {
			obj = tokener.nextValue();

			if(obj == null){
				return;
			}
			
			// Exact class comparison, so arrays, strings and numbers at the top level are skipped.
			if (obj.getClass() == JSONObject.class) {
				JSONObject jobj = (JSONObject)obj;
				Boolean visible = jobj.getBoolean("visible");
				HomeActivity.mApp.showActivityIndicator(visible);
			} 
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
	
	}
	
	/**
	 * Unlike the other handlers, it keeps reading values after the first. Every top-level object
	 * with a "text" value sets the title in turn, so the last one wins; objects without "text" are
	 * skipped.
	 */
	private void handleSetTitle(String data, int start){
		String value;
		try {
			value = URLDecoder.decode(data.substring(start), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return;
		}
		JSONTokener tokener = new JSONTokener(value); 
		Object obj;
		try {
			while ((obj = tokener.nextValue()) != null){
				if (obj.getClass() == JSONObject.class) {
					JSONObject jobj = (JSONObject)obj;
					String title = getString("text", jobj);
					if (title != null){
						HomeActivity.mApp.setTitle(title);
					}
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Takes title, text and options from the first top-level object. Only two options become
	 * buttons: the first is the positive button and the second the negative one, and later options
	 * are ignored.
	 */
	private void handleShowDialog(String data, int start){
		String value;
		try {
			value = URLDecoder.decode(data.substring(start), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return;
		}
		
		String title = null;
		String text = null;
		JSONArray options = null;
		
		JSONTokener tokener = new JSONTokener(value); 
		Object obj;
		try {
			while ((obj = tokener.nextValue()) != null){
				if (obj.getClass() == JSONObject.class) {
					JSONObject jobj = (JSONObject)obj;
					title = getString("title", jobj);
					text = getString("text", jobj);
					options = getJSONArray("options", jobj);
					break;
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		Vector<ScriptMenuItem> labels = new Vector<ScriptMenuItem>();
		// A single option that isn't an object aborts the whole dialog, because the loop returns
		// on the exception.
		if (options != null){
			for (int a=0; a<options.length(); a++){
				JSONObject label = null;
				
				try {
					label = options.getJSONObject(a);
				}catch (JSONException ex){
					ex.printStackTrace();
					return;
				}
					
				if (label != null){
					ScriptMenuItem entry = new ScriptMenuItem();
					entry.mLabel = getString("label", label);
					entry.mUrl = getString("url", label);

					labels.add(entry);
				}
				
			}
		}
		
		// Without at least one option no dialog appears, even if title or text were given.
		if (labels.size() < 1){
			return; // nothing to show
		}
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(HomeActivity.mApp);
		
		if(title != null){
			dlg.setTitle(title);
		}
		
		if(text != null){
			dlg.setMessage(text);
		}
		
		final ScriptMenuItem posbut = labels.elementAt(0);
		// An option without a label gets no button but still takes its slot, so an unlabeled first
		// option leaves only the negative button.
		if (posbut.mLabel != null){
			dlg.setPositiveButton(posbut.mLabel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// With an empty or missing url the button only closes the dialog.
	            	if (posbut.mUrl != null && posbut.mUrl.length() != 0){
	            		HomeActivity.mApp.goUrl(posbut.mUrl);
	            	}
	            }
	        });
		}
		
		if (labels.size() > 1){
			final ScriptMenuItem nobut = labels.elementAt(1);
			if (nobut.mLabel != null){
				dlg.setNegativeButton(nobut.mLabel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	if (nobut.mUrl != null && nobut.mUrl.length() != 0){
		            		HomeActivity.mApp.goUrl(nobut.mUrl);
		            	}
		            }
		        });
			}
		}
		
		dlg.show();
	}
	
	/**
	 * Returns null instead of throwing when the lookup fails, for example on a missing key; the
	 * handlers treat null as "not given".
	 */
	String getString(String key, JSONObject obj){
		String val = null;
		try {
			val = obj.getString(key);
		} catch (JSONException e) {}
		return val;
	}
	
	/**
	 * Same pattern for arrays: null when the key is absent or its value isn't an array.
	 */
	JSONArray getJSONArray(String key, JSONObject obj){
		JSONArray val = null;
		try {
			val = obj.getJSONArray(key);
		} catch (JSONException e) {}
		return val;
	}

	/**
	 * Lists each item's label from the first object's "items" array. Tapping row n loads the url
	 * of the n-th item when that url is not null; an item that isn't an object aborts the popup.
	 */
	private void handleShowPopupMenu(String data, int start){
		String value;
		try {
			value = URLDecoder.decode(data.substring(start), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return;
		}
		String title = null;
		JSONArray items = null;
		
		JSONTokener tokener = new JSONTokener(value); 
		Object obj;
		try {
			while ((obj = tokener.nextValue()) != null){
				if (obj.getClass() == JSONObject.class) {
					JSONObject jobj = (JSONObject)obj;
					title = getString("title", jobj);
					items = getJSONArray("items", jobj);
					break;
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		final Vector<ScriptMenuItem> labels = new Vector<ScriptMenuItem>();
		if (items != null){
			for (int a=0; a<items.length(); a++){
				JSONObject label = null;
				
				try {
					label = items.getJSONObject(a);
				}catch (JSONException ex){
					ex.printStackTrace();
					return;
				}
					
				if (label != null){
					ScriptMenuItem entry = new ScriptMenuItem();
					entry.mLabel = getString("label", label);
					entry.mUrl = getString("url", label);
					entry.mIcon = getString("icon", label);

					labels.add(entry);
				}
			}
		}
		
		if (labels.size() < 1) return; 
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(HomeActivity.mApp);
		
		if (title != null){
			dlg.setTitle(title);
		}
		
		// Rows follow the order of labels, so the clicked index maps straight back to its entry.
		String dialogitems[] = new String[labels.size()];
		for (int a=0; a<labels.size(); a++){
			dialogitems[a] = labels.elementAt(a).mLabel;
		}
		
		dlg.setItems(dialogitems, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (labels.size() > whichButton){
					final ScriptMenuItem btn = labels.elementAt(whichButton);
					if (btn.mUrl != null){
						HomeActivity.mApp.goUrl(btn.mUrl);
					}
				}
			}
		});
		
		dlg.show();
	}
	
	/**
	 * Inserts a density folder before the file name. A density scale of 1.5 or more gives hdpi,
	 * 1.0 up to 1.5 gives mdpi, 0.75 up to 1.0 gives ldpi, and anything lower throws. Example:
	 * "icons/add.png" at density 2.0 becomes "icons/hdpi/add.png".
	 */
	private String getDpiDependentFileName(final String imageFile){
		final DisplayMetrics metrics = new DisplayMetrics();
		HomeActivity.mApp.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		final String densityId;
		if(metrics.density >= 1.5){
			densityId = "hdpi";
		}else if(metrics.density >= 1.0){
			densityId = "mdpi";
		}else if(metrics.density >= 0.75){
			densityId = "ldpi";
		}else{
			throw new RuntimeException("unknown density: " + metrics.density);
		}
			
		final String basename = new File(imageFile).getName();
		return imageFile.replace(basename, densityId + "/" + basename);
	}
	
	/**
	 * Builds options-menu entries from the "items" array of the first top-level object and loads
	 * each non-empty icon as a bitmap from the assets. The list goes to setMenuItems.
	 */
	private void handleSetOptionsMenu(String data, int start){
		String value;
		try {
			value = URLDecoder.decode(data.substring(start), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return;
		}
		JSONArray items = null;
		
		JSONTokener tokener = new JSONTokener(value); 
		Object obj;
		try {
			while ((obj = tokener.nextValue()) != null){
				if (obj.getClass() == JSONObject.class) {
					JSONObject jobj = (JSONObject)obj;
					items = getJSONArray("items", jobj);
					break;
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		Vector<ScriptMenuItem> labels = new Vector<ScriptMenuItem>();
		if (items != null){
			for (int a=0; a<items.length(); a++){
				JSONObject label = null;
				
				try {
					label = items.getJSONObject(a);
				}catch (JSONException ex){
					ex.printStackTrace();
					return;
				}
					
				if (label != null){
					ScriptMenuItem entry = new ScriptMenuItem();
					entry.mLabel = getString("label", label);
					entry.mUrl = getString("url", label);
					entry.mIcon = getString("icon", label);
					
					if(entry.mIcon != null && !entry.mIcon.equals("")){
						// Example: icon "img/save.png" on a density 1.0 screen opens asset
						// "www/img/mdpi/save.png". A density below 0.75 throws a RuntimeException
						// that this method does not catch.
						final String fname = "www/" + getDpiDependentFileName(entry.mIcon); 
						InputStream is;
						try {
							is = HomeActivity.mApp.getAssets().open(fname);
							entry.mIconBmp = BitmapFactory.decodeStream(is);
							is.close();
						} catch (IOException e) {
							// A missing or unreadable icon leaves mIconBmp unset, but the entry is
							// still added.
							e.printStackTrace();
						}
					}
					
					labels.add(entry);
				}
			}
		}
		
		// An empty or missing items array leaves setMenuItems uncalled.
		if (labels.size() >= 1){
			HomeActivity.mApp.setMenuItems(labels);
		}
		
	}
	
	/**
	 * Opens the system chooser for a plain-text ACTION_SEND carrying "sharedUrl" as its text, with
	 * "title" as the chooser title. Both keys are required; if either is missing, nothing happens.
	 */
	private void handleShowShareMenu(String data, int start) {
		String value;
		try {
			value = URLDecoder.decode(data.substring(start), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return;
		}
		
		JSONTokener tokener = new JSONTokener(value);
		Object obj;
		JSONObject jobj;
		try {
			// Skips leading non-object values until the first JSON object.
			do {
				obj = tokener.nextValue();
				if (obj == null) 
					return;
			} while (obj.getClass() != JSONObject.class);

			jobj = (JSONObject)obj;
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		
		String title = getString("title", jobj);
		String sharedUrl = getString("sharedUrl", jobj);
		
		if (title == null || sharedUrl == null)
			return;
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, sharedUrl);
		
		HomeActivity.mApp.startActivity(Intent.createChooser(sendIntent, title));
	}

}
