/*
 * Reports, after the addresses have been handled, the window title, every page call logged under
 * DeviceUrl, the latest showing dialog with its visible buttons and list items, and the next
 * started intent together with any intent wrapped in its EXTRA_INTENT.
 */
package com.ixlazo.n94927;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The launcher: starts HomeActivity under Robolectric as a device would, hands each
 * address of -Durls (space separated) to the web view's own WebViewClient as the page
 * would, then prints what the app shows and writes a screenshot to target/screen.png.
 * Its name is outside Surefire's default test names, so the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webview);
		// Trimming first means a blank or missing property splits into a single empty string,
		// which is then skipped.
		for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
			if (!url.isEmpty()) {
				shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
			}
		}
		// One idle after all the addresses runs whatever they posted to the main looper before
		// anything is printed.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Title: " + activity.getTitle());
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DeviceUrl")) {
			System.out.println("Page call: " + item.msg);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog can still be the latest one, so only a dialog that is showing gets
		// printed.
		if (dialog != null && dialog.isShowing()) {
			ShadowAlertDialog shadow = shadowOf(dialog);
			System.out.println("Dialog: " + shadow.getTitle() + " | " + shadow.getMessage());
			for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
				Button button = dialog.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					System.out.println("  button: " + button.getText());
				}
			}
			// Popup menus come as list dialogs, so their items are printed too.
			if (dialog.getListView() != null) {
				for (CharSequence item : shadow.getItems()) {
					System.out.println("  item: " + item);
				}
			}
		}
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) {
			// A share chooser carries its send intent here; for other intents this is null, and
			// only the action and title are printed.
			Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
			System.out.println("Started: " + started.getAction() + " " + started.getStringExtra(Intent.EXTRA_TITLE)
					+ (inner == null ? "" : " | " + inner.getAction() + " " + inner.getStringExtra(Intent.EXTRA_TEXT)));
		}

		View decor = activity.getWindow().getDecorView();
		// The screenshot is the decor view drawn into a bitmap of its laid-out size.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// The path is relative, so target must exist under the working directory or the stream
		// fails to open.
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
