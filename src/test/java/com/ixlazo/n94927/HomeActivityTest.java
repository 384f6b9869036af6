package com.ixlazo.n94927;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {
	private static final String INDEX = "file:///android_asset/www/index.html";

	private HomeActivity activity;
	private WebView webView;

	@Before
	public void setUp() {
		// setup() runs create, start and resume, so the index is loaded and the web view's clients
		// are set before any test uses them.
		activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		webView = activity.findViewById(R.id.webview);
	}

	private void open(String url) {
		// Calling the client directly runs the app's address routing without a real page load;
		// idling then makes sure work posted to the main looper has run before the test looks.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String device(String address, String json) throws Exception {
		return "device://" + address + "/" + URLEncoder.encode(json, "UTF-8");
	}

	/** What the page was called back with through goUrl. */
	private static List<String> pageCalls() {
		return ShadowLog.getLogsForTag("DeviceUrl").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	private static String lastPageCall() {
		List<String> calls = pageCalls();
		// Null when the page has not been called yet.
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	/** The value that the last page call handed to the callback. */
	private static Object lastAnswer(String callback) throws Exception {
		String call = lastPageCall();
		// Needs a page call that contains callback(; it takes the text between that and the final
		// character, the closing parenthesis, and parses it as one JSON value. For
		// onLocation({"latitude":60.17}) this gives a JSONObject, for a quoted path a String, and
		// for null JSONObject.NULL.
		return new JSONTokener(call.substring(call.indexOf(callback + "(") + callback.length() + 1, call.length() - 1)).nextValue();
	}

	private LocationManager locationManager() {
		return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void startShowsSplashAndLoadsIndexThenResumeAndPauseFollowTheLifecycle() {
		// Only create runs here, so the state before start can be checked: splash shown, web view
		// and progress indicator hidden, and index already loaded.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).create();
		activity = controller.get();
		webView = activity.findViewById(R.id.webview);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.splashscreen).getVisibility());
		assertEquals(View.INVISIBLE, webView.getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());
		assertEquals(INDEX, shadowOf(webView).getLastLoadedUrl());

		// Start and resume begin the analytics session with the app's key, call the page's
		// onResumeApp(), and register the activity's location listener.
		controller.start().resume();
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").get(0).msg.endsWith("N94927_ANALYTICS_CODE"));
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("onResumeApp()"));
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().contains(activity.mLocationListener));
		// Pause removes the listener again.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().contains(activity.mLocationListener));
	}

	@Test
	public void backKeyGoesBackInHistoryAndClosesAtHomeOrWithoutHistory() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With no history the back key closes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());

		// Clears the finishing flag so the next presses can be judged on their own.
		shadowOf(activity).resetIsFinishing();
		shadowOf(webView).pushEntryToHistory(INDEX);
		shadowOf(webView).pushEntryToHistory(INDEX + "#_=news");
		// With an earlier entry and a current one that is not home, back goes one step in history
		// instead of closing.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		shadowOf(webView).pushEntryToHistory(INDEX + "#_=home");
		// On an entry ending in #_=home, back closes even though history remains, and goBack is
		// not called again.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void setTitleSetsTheTitle() throws Exception {
		open(device("ui/setTitle", "{\"text\": \"News\"}"));
		assertEquals("News", activity.getTitle());
		// Parameters without text leave the title as it was.
		open(device("ui/setTitle", "{\"other\": \"x\"}"));
		assertEquals("News", activity.getTitle());
	}

	@Test
	public void showDialogShowsTitleTextAndTwoButtonsThatLoadTheirUrls() throws Exception {
		// No options means no dialog.
		open(device("ui/showDialog", "{\"title\": \"Quit\", \"text\": \"Sure?\", \"options\": []}"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		open(device("ui/showDialog", "{\"title\": \"Quit\", \"text\": \"Sure?\", \"options\": ["
				+ "{\"label\": \"Yes\", \"url\": \"javascript:quit()\"}, {\"label\": \"No\", \"url\": \"javascript:stay()\"}]}"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit", shadowOf(dialog).getTitle().toString());
		assertEquals("Sure?", shadowOf(dialog).getMessage().toString());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The first option becomes the positive button and the second the negative; clicking one
		// loads its url, here javascript:quit().
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lastPageCall().endsWith("quit()"));
	}

	@Test
	public void showPopupMenuShowsItemsAndLoadsTheChosenOnesUrl() throws Exception {
		// An empty item list shows no dialog.
		open(device("ui/showPopupMenu", "{\"title\": \"Sort\", \"items\": []}"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		open(device("ui/showPopupMenu", "{\"title\": \"Sort\", \"items\": ["
				+ "{\"label\": \"By date\", \"url\": \"javascript:byDate()\"}, {\"label\": \"By name\", \"url\": \"javascript:byName()\"}]}"));
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Sort", dialog.getTitle().toString());
		assertEquals("By name", dialog.getItems()[1].toString());
		// Items keep their order, so item 1 is By name and loads javascript:byName().
		dialog.clickOnItem(1);
		assertTrue(lastPageCall().endsWith("byName()"));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void setOptionsMenuFillsTheMenuAndLoadsTheChosenItemsUrl() throws Exception {
		// Empty items leave the options menu empty.
		open(device("ui/setOptionsMenu", "{\"items\": []}"));
		assertEquals(0, shadowOf(activity).getOptionsMenu().size());
		// The first item names an icon file and the second none; both become menu entries, in
		// order.
		open(device("ui/setOptionsMenu", "{\"items\": [{\"label\": \"Home\", \"url\": \"javascript:home()\", \"icon\": \"home.png\"}, "
				+ "{\"label\": \"About\", \"url\": \"javascript:about()\"}]}"));
		assertEquals("About", shadowOf(activity).getOptionsMenu().getItem(1).getTitle().toString());
		shadowOf(activity).clickMenuItem(1);
		assertTrue(lastPageCall().endsWith("about()"));
	}

	@Test
	public void showShareMenuOpensAChooserWithTheSharedText() throws Exception {
		// Without sharedUrl nothing is started.
		open(device("ui/showShareMenu", "{\"title\": \"Share\"}"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		open(device("ui/showShareMenu", "{\"title\": \"Share\", \"sharedUrl\": \"http://example.com/a\"}"));
		// The shared text travels in the send intent wrapped inside the chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://example.com/a", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void hideSplashScreenAndActivityIndicatorShowTheirViews() throws Exception {
		// hideSplashScreen needs no JSON part; it hides the splash and shows the web view.
		open("device://ui/hideSplashScreen");
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.splashscreen).getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());

		// visible true and false show and hide the progress indicator.
		open(device("ui/showActivityIndicator", "{\"visible\": true}"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
		open(device("ui/showActivityIndicator", "{\"visible\": false}"));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void showFacebookDialogHandsTheAccessTokenToTheCallback() throws Exception {
		// Without a callback name the sign-in dialog answers nothing to the page.
		open(device("ui/showFacebookDialog", "{\"appId\": \"42\"}"));
		assertTrue(pageCalls().isEmpty());

		open(device("ui/showFacebookDialog", "{\"appId\": \"42\", \"callback\": \"onToken\"}"));
		String token = activity.getFacebook().getAccessToken();
		// The token is handed over as a JSON string, in quotes.
		assertTrue(lastPageCall().endsWith("onToken(\"" + token + "\")"));
	}

	@Test
	public void getLocationAnswersNullBeforeAFixThenTheLastLocation() throws Exception {
		// Without parameters the page gets no answer.
		open("device://geo/getLocation");
		assertTrue(pageCalls().isEmpty());
		open(device("geo/getLocation", "{\"complete\": \"onLocation\"}"));
		// Before any fix the callback is still called, with null.
		assertTrue(lastPageCall().endsWith("onLocation(null)"));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(60.17);
		fix.setLongitude(24.94);
		fix.setAccuracy(12);
		fix.setTime(System.currentTimeMillis());
		// A fix of 60.17, 24.94 with accuracy 12 goes to the shadow LocationManager; idling lets
		// it reach the registered listener, and the next request answers with those three fields.
		shadowOf(locationManager()).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		open(device("geo/getLocation", "{\"complete\": \"onLocation\"}"));
		JSONObject answer = (JSONObject) lastAnswer("onLocation");
		assertEquals(60.17, answer.getDouble("latitude"), 1e-9);
		assertEquals(24.94, answer.getDouble("longitude"), 1e-9);
		assertEquals(12, answer.getDouble("accuracy"), 1e-9);
	}

	@Test
	public void loadOpensTheAddressAndOtherAddressesLoadInTheWebView() throws Exception {
		WebView target = new WebView(activity);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(target,
				"device://load/" + URLEncoder.encode("http://example.com/a?b=c", "UTF-8"));
		assertEquals("http://example.com/a?b=c", shadowOf(target).getLastLoadedUrl());

		// Any other address is loaded into the activity's web view.
		open("http://example.com/page");
		assertEquals("http://example.com/page", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void getLocaleAnswersLocaleAndMeasurementSystem() throws Exception {
		open("device://system/getLocale");
		assertTrue(pageCalls().isEmpty());
		// The answer follows the default locale: en_US with U.S. units, and Metric for Germany.
		Locale.setDefault(Locale.US);
		open(device("system/getLocale", "{\"complete\": \"onLocale\"}"));
		assertTrue(lastPageCall().endsWith("onLocale({\"locale\":\"en_US\",\"measurementSystem\":\"U.S.\"})"));
		Locale.setDefault(Locale.GERMANY);
		open(device("system/getLocale", "{\"complete\": \"onLocale\"}"));
		assertTrue(lastPageCall().endsWith("\"measurementSystem\":\"Metric\"})"));
	}

	@Test
	public void alertAndConfirmShowDialogsAndConfirmAnswersThePage() {
		shadowOf(webView).getWebChromeClient().onJsAlert(webView, INDEX, "Saved", new JsResult(r -> { }));
		assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		JsResult result = new JsResult(r -> { });
		shadowOf(webView).getWebChromeClient().onJsConfirm(webView, INDEX, "Delete?", result);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete?", shadowOf(dialog).getMessage().toString());
		// Both the negative button and cancelling the dialog itself cancel the JsResult.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(result).wasCancelled());

		result = new JsResult(r -> { });
		shadowOf(webView).getWebChromeClient().onJsConfirm(webView, INDEX, "Delete?", result);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(result).wasCancelled());
	}

	/** Writes a landscape JPEG of 400x200 whose EXIF says to turn it by 90 degrees. */
	static File writeTurnedPicture(File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		// 6 is the value that GraphicUtils maps to a 90-degree turn; saveAttributes writes it into
		// the file.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		return file;
	}

	private void assertCompletedUpright(int maxSize) throws Exception {
		Bitmap picture = BitmapFactory.decodeStream(new FileInputStream((String) lastAnswer("onPicture")));
		// For 400x200 and maxSize 100 the picture is halved twice to 100x50 and then turned to
		// 50x100, so its height fits and exceeds its width.
		assertTrue(picture.getHeight() <= maxSize && picture.getHeight() > picture.getWidth());
	}

	@Test
	public void takeAndChoosePictureHandTheUprightSmallPictureToCompleteOrTheErrorToError() throws Exception {
		String request = "{\"title\": \"Pick\", \"maxSize\": 100, \"complete\": \"onPicture\", \"error\": \"onError\"}";
		// With no parameters, no camera is started.
		open("device://media/takePicture");
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The camera result is read from tmp_attach.jpg in external storage, so the turned picture
		// is placed there first.
		writeTurnedPicture(new File(Environment.getExternalStorageDirectory(), "tmp_attach.jpg"));
		open(device("media/takePicture", request));
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// An empty result intent is enough, because the picture comes from the file above.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertCompletedUpright(100);

		File chosen = writeTurnedPicture(new File(activity.getFilesDir(), "chosen.jpg"));
		Uri uri = Uri.parse("content://gallery.example/images/7");
		// The gallery's content uri resolves to the chosen file through a cursor whose first row
		// and column give its path.
		shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override public int getColumnIndexOrThrow(String column) { return 0; }
			@Override public boolean moveToFirst() { return true; }
			@Override public String getString(int column) { return chosen.getAbsolutePath(); }
		});
		open(device("media/choosePicture", request));
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		// The request's title travels as the gallery intent's EXTRA_TITLE.
		assertEquals("Pick", gallery.getStringExtra(Intent.EXTRA_TITLE));
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
		assertCompletedUpright(100);

		open(device("media/choosePicture", request));
		// A cancelled pick reports RESULT_CANCELED, which is 0, to onError.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(lastPageCall().endsWith("onError(0)"));

		// Three bytes that are no JPEG make decoding fail, so onError gets the message.
		Files.write(chosen.toPath(), new byte[] {1, 2, 3});
		open(device("media/choosePicture", request));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
		assertTrue(lastPageCall().contains("onError(\"Unable to decode"));

		shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
			// A path lookup that throws ends in onError(-1); -1 is the value of RESULT_OK.
			@Override public int getColumnIndexOrThrow(String column) { throw new IllegalArgumentException(column); }
		});
		open(device("media/choosePicture", request));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
		assertTrue(lastPageCall().endsWith("onError(-1)"));
	}
}
