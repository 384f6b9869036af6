/*
 * Hosts one WebView that shows a bundled HTML page and links that page to device features. Each
 * URL the page navigates to goes first to UrlHandler; JavaScript alerts and confirms become native
 * dialogs; menu items supplied through setMenuItems become options-menu entries whose URLs are
 * loaded when chosen. Lifecycle callbacks sync cookies, start and stop location updates, open and
 * close Flurry sessions, and call the page's onResumeApp hook. Camera and gallery picks come back
 * through onActivityResult and are passed to DeviceMediaHandler as a File or an error code.
 */
package com.ixlazo.n94927;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.ixlazo.DeviceMediaHandler;
import com.ixlazo.ScriptMenuItem;
import com.ixlazo.UrlHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

public class HomeActivity extends Activity {
    /**
     * Name of the private SharedPreferences file that holds the "version" integer; loadVersion
     * reads it and saveVersion writes it.
     */
    public final static String PREFS_NAME = "LFiveMinutesHome";
    private static final String SETTINGS_FILENAME = "settings.properties";
    /**
     * Key looked up in settings.properties to get the value passed to FlurryAgent.onStartSession.
     */
    private static final String ANALYTICS_CODE_KEY = "analytics_code";
    private WebView mWebview;

    /**
     * Gets the first chance at every URL the page navigates to, before the WebView loads it.
     */
    UrlHandler mDeviceHandler;
    /**
     * Best fix so far. It is null until the first fix and is replaced only when isBetterLocation
     * accepts a new one.
     */
    Location mLocation;
    LocationListener mLocationListener;

    /**
     * Request codes that tell onActivityResult whether a result came from the camera or the
     * gallery chooser.
     */
    private static final int CAMERA_ACTIVITY = 1;
    private static final int GALLERY_ACTIVITY = 2;

    /**
     * Each item's index in this vector is also its menu item id, which onOptionsItemSelected uses
     * to find the item again.
     */
    private Vector<ScriptMenuItem> mMenuItems;
    /**
     * Static, but reset to 0 in every onCreate, so it holds a stored value only after loadVersion
     * runs.
     */
    private static int mVersion = 0;
    /**
     * Set to the most recently created instance in onCreate; the chrome client uses it as the
     * context for its dialogs.
     */
    public static HomeActivity mApp;

    /**
     * File the camera is told to write into; onActivityResult falls back to it when no media URI
     * comes back.
     */
    private File mImageCaptureOutputFile;
    
	private Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");	
	
	public Facebook getFacebook() {
		return facebook;
	}
	
    /**
     * Always returns true, so the WebView never follows a link on its own; any URL that handleUrl
     * declines is loaded with loadUrl in the same view.
     */
    private class IxlaZoWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!mDeviceHandler.handleUrl(view, url)) {
				view.loadUrl(url);
			}
			return true;
		}
    }

    private class IxlaZoWebChromeClient extends WebChromeClient {
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {

	    	Log.d("browser", sourceID + ": Line " + Integer.toString(lineNumber) + " : " + message);

		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {	

	    	// result.confirm() runs straight after show(), so the script carries on without
	    	// waiting for OK; the dialog only displays the message.
	    	AlertDialog.Builder dlg = new AlertDialog.Builder(mApp);
			dlg.setMessage(message);
			dlg.setPositiveButton("OK", null);
			dlg.show();

	        result.confirm();
	        return true;
		}

		/**
		 * Returning true keeps the script waiting until result is settled. OK confirms it, while
		 * Cancel or cancelling the dialog cancels it, so every way out settles result once.
		 */
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

	        AlertDialog.Builder dlg = new AlertDialog.Builder(mApp);
	        dlg.setTitle("Confirm");
	        dlg.setMessage(message);
	        dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	result.confirm();
	                }
	            });
	        dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    result.cancel();
	                }
	            });
	        dlg.setCancelable(true);
	        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialog) {
	                    result.cancel();
	                }
	            });
	        dlg.create();
	        dlg.show();
	        return true;
		}

    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set before the first page load so that dialogs raised by that page already have a
        // context.
        mApp = this;
        mVersion = 0;

        mDeviceHandler = new UrlHandler();
        mLocationListener = new LocationListener();

        // CookieSyncManager.getInstance() throws unless createInstance has run, so this must come
        // before runWithAssets and onResume use it.
        CookieSyncManager.createInstance(this);
        runWithAssets();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = true;
        if ((mWebview != null) && (keyCode == KeyEvent.KEYCODE_BACK)) {
        	// If we are Not on the home URL, just go up a level
        	if (mWebview.canGoBack() && !mWebview.getUrl().contains("#_=home")) {
        	    mWebview.goBack();
        	}
        	// or if we are on the 'Top Level' URL, then go back to the Main Screen
        	else {
        		finish(); // exit the application
        	}

        } else {
        	result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Every "javascript:" prefix gains a call to the page's deviceUrlProcessed hook ahead of the
     * script, so "javascript:foo()" becomes "javascript: if (deviceUrlProcessed) {
     * deviceUrlProcessed(); }foo()".
     */
    public void goUrl(String url) {
    	if (url.contains("javascript:")) {
    		url = url.replace("javascript:", "javascript: " +
    			"if (deviceUrlProcessed) { deviceUrlProcessed(); }");
    	}
    	Log.d("DeviceUrl", url);
        mWebview.loadUrl(url);
    }

    /**
     * Tells the page that a device request has finished by calling its deviceUrlProcessed
     * function.
     */
    public void deviceUrlProcessed() {
    	mWebview.loadUrl("javascript: if (deviceUrlProcessed) { deviceUrlProcessed(); }");
    }

    public void setMenuItems(Vector<ScriptMenuItem> menuItems) {
    	mMenuItems = menuItems;
    	// Makes the system call onPrepareOptionsMenu again, so the menu is rebuilt from the new
    	// list.
    	invalidateOptionsMenu();
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {  
		boolean result;

	   	// With no list, returning false keeps the menu hidden. Otherwise the menu is cleared and
	   	// rebuilt in full, with item i given id i.
	   	if (mMenuItems == null) {
	   		result = false;
	   	} else {
	   		menu.clear();  
	   	    for (int i = 0; i < mMenuItems.size(); i++) {
	   	        MenuItem item = menu.add(Menu.NONE, i, Menu.NONE, mMenuItems.elementAt(i).mLabel);
	   	        if (mMenuItems.elementAt(i).mIconBmp != null) {
	   	        	BitmapDrawable bmp = new BitmapDrawable(mMenuItems.elementAt(i).mIconBmp); 
	   	        	item.setIcon(bmp);
	   	        }
	   	    }
	   		result = true;
	    }

	    return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ScriptMenuItem menuItem;
		int id = item.getItemId();
		// The bounds check ignores ids that fall outside the current list. Every selection is
		// reported as handled.
		if (mMenuItems != null && id < mMenuItems.size()) {
			menuItem = mMenuItems.elementAt(id);
		    if (menuItem.mUrl != null) {
		    	goUrl(menuItem.mUrl);
		    }
		}

		return true;
	}
	
    @Override
    protected void onResume() {
        super.onResume();
		// Restarts the cookie syncing and location updates that onPause stopped.
		CookieSyncManager.getInstance().startSync();
        startLocationUpdates();

        if (mWebview != null) {
        	// Lets the page react to the app coming back to the foreground, but only if it defines
        	// onResumeApp.
        	mWebview.loadUrl("javascript: if (typeof onResumeApp == 'function') { onResumeApp(); }");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
		// Flushes pending cookies before syncing stops.
		CookieSyncManager.getInstance().sync();
        CookieSyncManager.getInstance().stopSync();
        stopLocationUpdates();
    }

    @Override
    protected void onStart() {
    	// The session opens before super.onStart, and onStop closes it.
    	initFlurry();
        super.onStart();
    }

    protected void initFlurry() {
    	String analyticsCode = null;

    	// read analytics code configured in settings.properties
    	Resources resources =  getResources();
    	AssetManager assetManager = resources.getAssets();
    	// If the asset is missing or can't be read, the error is logged and analyticsCode stays
    	// null. It is also null when the key is absent, and the session still starts with that
    	// null.
    	try (InputStream inputStream = assetManager.open(SETTINGS_FILENAME)) {
    		Properties props = new Properties();
			props.load(inputStream);
			analyticsCode = (String) props.get(ANALYTICS_CODE_KEY);
			
		} catch (IOException e) {
			Log.e("settings", "Error while reading analytics code from settings", e);
		}
    	
    	FlurryAgent.onStartSession(this, analyticsCode);
    }

    @Override
    protected void onStop() {
    	FlurryAgent.onEndSession(this);
    	super.onStop();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    public void hideSplashScreen() {

		// Hide the Splash Screen
    	findViewById(R.id.splashscreen).setVisibility(View.INVISIBLE);
    	// Works on views directly, so it must run on the UI thread.
    	findViewById(R.id.webview).setVisibility(View.VISIBLE);
    }

    /**
     * Posts its change to the UI thread, so it can be called from any thread. A null argument
     * throws when it is unboxed.
     */
    public void showActivityIndicator(Boolean visible) {
    	if (visible) {
    		runOnUiThread(new Runnable() {
    		    public void run() {
    		    	findViewById(R.id.progress).setVisibility(View.VISIBLE);
    		    }
    		});
    	} else {
    		runOnUiThread(new Runnable() {
    		    public void run() {
    		    	findViewById(R.id.progress).setVisibility(View.INVISIBLE);
    		    }
    		});
    	}
    }

    /**
     * Sets the layout, turns on JavaScript, attaches both clients and then loads the bundled start
     * page. The clients are set before the load so that they see it.
     */
    void runWithAssets() {
    	// Show the Splash Screen
    	setContentView(R.layout.main);

        CookieSyncManager.getInstance().startSync();

    	mWebview = findViewById(R.id.webview);

        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebview.setWebViewClient(new IxlaZoWebViewClient());
        mWebview.setWebChromeClient(new IxlaZoWebChromeClient());
        mWebview.requestFocus();
        mWebview.setFocusableInTouchMode(true);

    	// Set the Default Content (index.html)
       	mWebview.loadUrl("file:///android_asset/www/index.html");
    }
    
    void runWithVersion() {
    }

    /**
     * Returns 0 unless loadVersion has run since onCreate.
     */
    public int getVersion() {
    	return mVersion;
    }
    
    void loadVersion() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	// Defaults to 0 when nothing has been saved.
    	mVersion = settings.getInt("version", 0);
    }
    
    void saveVersion() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("version", mVersion);
        // commit() writes synchronously and returns only when the write is done.
        editor.commit();	   
    }
    
    void stopLocationUpdates() {
        LocationManager locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        locManager.removeUpdates(mLocationListener);
    }
    
    void startLocationUpdates() {
        LocationManager locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Both GPS and network providers are asked for updates at most every 15 s (15*1000 ms),
        // with no minimum distance, and both feed the same listener.
        locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15*1000, 0, mLocationListener);
        locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15*1000, 0, mLocationListener);
    }

    /**
     * Restarting the updates asks for a fresh fix, but the current best is returned at once, so it
     * may be stale or null. The new fix arrives later through onLocationChanged.
     */
    public Location getLocation() {
    	stopLocationUpdates();
    	startLocationUpdates();
    	return mLocation;
    }
    
    private class LocationListener implements android.location.LocationListener{
		/**
		 * One minute in ms (1000*60 = 60000), the age gap beyond which a fix counts as
		 * significantly newer or older.
		 */
		private static final int TIME_DISTANCE = 1000 * 60;

		public void onLocationChanged(Location loc) {
			// After any fix, accepted or not, the listener removes itself from both providers.
			// Further fixes wait until the next startLocationUpdates call.
			if (isBetterLocation(loc, mLocation)) {
				mLocation = loc;
			}

			// Stop the updates, to save CPU
	        LocationManager locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			locManager.removeUpdates(this);
		}

		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}

		/**
		 * Age is checked first and accuracy second. Example: the current fix is 20 m accurate and
		 * the new one, 10 s newer, is 30 m. timeDelta 10000 is within 60000, and accuracyDelta is
		 * 10: less accurate, but not by more than 200. The result is true only if both come from
		 * the same provider.
		 */
		protected boolean isBetterLocation(Location location, Location currentBestLocation) {
			boolean result;
		    if (currentBestLocation == null) {
		        // A new location is always better than no location
		    	result = true;
		    } else {
		    	// Check whether the new location fix is newer or older
		        long timeDelta = location.getTime() - currentBestLocation.getTime();
		        boolean isSignificantlyNewer = timeDelta > TIME_DISTANCE;
		        boolean isSignificantlyOlder = timeDelta < -TIME_DISTANCE;
		        boolean isNewer = timeDelta > 0;

		        // If it's been more than a minute since the current location, use the new location
		        // because the user has likely moved
		        if (isSignificantlyNewer) {
		        	result = true;
		        	// If the new location is more than a minute older, it must be worse
		        } else if (isSignificantlyOlder) {
		        	result = false;
		        } else { /* Check whether the new location fix is more or less accurate */
		        	// Accuracy is in meters, with smaller meaning better; the difference is
		        	// truncated to an int.
		        	int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			        boolean isLessAccurate = accuracyDelta > 0;
			        boolean isMoreAccurate = accuracyDelta < 0;
			        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
			        // Check if the old and new location are from the same provider
			        boolean isFromSameProvider = isSameProvider(location.getProvider(),
			                currentBestLocation.getProvider());
	
			        if (isMoreAccurate) {
			        	result = true;
			        } else if (isNewer && !isLessAccurate) {
			        	result = true;
			        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			        	result = true;
			        } else {
			        	result = false;
			        }
		        }
		    }

		    return result;
		}

		private boolean isSameProvider(String provider1, String provider2) {
			// Treats two null providers as the same.
			return provider1 == null ? provider2 == null : provider1.equals(provider2);
		}
    }

	public void startImageCaptureIntent() {
		Intent imageCaptureIntent = new Intent("android.media.action.IMAGE_CAPTURE");

		// Sets the field before launching, so it is ready when the CAMERA_ACTIVITY result comes
		// back.
		mImageCaptureOutputFile = new File(Environment.getExternalStorageDirectory(), "tmp_attach.jpg");
		
		imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mImageCaptureOutputFile));
			
		startActivityForResult(imageCaptureIntent, CAMERA_ACTIVITY);	
	}

	public void startGalleryIntent(String title) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// The title is shown on the system chooser; the result comes back under GALLERY_ACTIVITY.
		startActivityForResult(Intent.createChooser(intent, title),	GALLERY_ACTIVITY);
	}

	/**
	 * Reads the DATA column from the first row of the query for the URI. Both callers catch any
	 * exception thrown here, for example when the column is missing.
	 */
	public String getPathFromMediaStore(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		File	img;
		
		switch (requestCode) {
		
		case CAMERA_ACTIVITY:
			if (resultCode == Activity.RESULT_OK) {
				// Uses the path of the media URI when the camera returns one; a missing intent or
				// URI drops into the fallback below.
				try	{
					// Try and get the file data as stored by the camera (with focus, exposure etc)
			        Uri capturedImageUri = data.getData();
					if (capturedImageUri == null) {
				        throw new FileNotFoundException();
				    }
			        String capturedImagePath = getPathFromMediaStore(capturedImageUri);			    
			        img = new File(capturedImagePath);
				    
				    Log.d("camera", "Photo was captured into media album");
					DeviceMediaHandler.onImageActivitySuccess(img);

				} catch (Exception exception) {
					// Fall back to the output file passed to the camera
					Log.d("camera", "Photo was captured into file " + mImageCaptureOutputFile.getAbsolutePath());
					try {
						MediaStore.Images.Media.insertImage(getContentResolver(), mImageCaptureOutputFile.getAbsolutePath(), null, null);
					} catch (FileNotFoundException e) {
						Log.e("camera", "Failed save file to media album: " + e.getMessage());
					}
					DeviceMediaHandler.onImageActivitySuccess(mImageCaptureOutputFile);
				}

			} else {
				DeviceMediaHandler.onImageActivityError(resultCode);
			}
					    		
			break;
		case GALLERY_ACTIVITY:
			if (resultCode == RESULT_OK) {
				try {
		        Uri selectedImageUri = data.getData();
		        String selectedImagePath = getPathFromMediaStore(selectedImageUri);

		        img = new File(selectedImagePath);
	
		        DeviceMediaHandler.onImageActivitySuccess(img);
				} catch (Exception exception) {
					Log.e("gallery", "Unable to find the path of the chosen picture", exception);
					// The error is reported with the RESULT_OK code, because the failure came from
					// resolving the path, not from the chooser.
					DeviceMediaHandler.onImageActivityError(resultCode);
				}
		        
			} else {
				DeviceMediaHandler.onImageActivityError(resultCode);
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
		// Every result, whatever its request code, is also passed to Facebook's authorizeCallback.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

}
