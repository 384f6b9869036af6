/*
 * Checks GraphicUtils under Robolectric with native graphics, so bitmaps really encode, decode and
 * rotate: the EXIF-to-degrees mapping, resizing by halving, closing of files and reading of
 * orientation.
 */
package com.ixlazo;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicUtilsTest {

	@Test
	public void rotationFollowsTheExifOrientation() {
		assertEquals(90, GraphicUtils.getRotationAmount(6));
		assertEquals(180, GraphicUtils.getRotationAmount(3));
		assertEquals(270, GraphicUtils.getRotationAmount(8));
		assertEquals(0, GraphicUtils.getRotationAmount(1));
		// Turning 40x20 by 270 degrees swaps the sides, so the width becomes 20.
		assertEquals(20, GraphicUtils.rotateBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 270).getWidth());
	}

	@Test
	public void resizeHalvesUntilTheLargerSideFitsAndAPictureWithoutOrientationGivesMinusOne() throws Exception {
		File file = File.createTempFile("plain", ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// 400x200 already fits 400; 399 takes one halving, to 200; 101 takes two, from 400 to 200
		// to 100.
		assertEquals(400, GraphicUtils.resizeBitmap(file, 400).getWidth());
		assertEquals(200, GraphicUtils.resizeBitmap(file, 399).getWidth());
		assertEquals(100, GraphicUtils.resizeBitmap(file, 101).getWidth());
		// Counts the process's open file descriptors around one more resize, to show that it
		// leaves no file open.
		int openFiles = new File("/proc/self/fd").list().length;
		GraphicUtils.resizeBitmap(file, 101);
		assertEquals(openFiles, new File("/proc/self/fd").list().length);
		assertEquals(-1, GraphicUtils.extractExifOrientation(file));
		// A missing file also gives -1 instead of throwing.
		assertEquals(-1, GraphicUtils.extractExifOrientation(new File(file.getParent(), "missing.jpg")));
	}
}
