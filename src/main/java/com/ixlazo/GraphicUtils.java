package com.ixlazo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Contains image processing methods for resizing image, extracting EXIF
 * data and rotating image based on the EXIF data.
 *
 */
public class GraphicUtils {
	
	/**
	 * Resizes bitmap loaded from f so that it's width and height
	 * are smaller or equal to maxSize parameter.
	 *
	 * @param		f			source image file
	 * @param		maxSize		maximum size of a side of resized bitmap
	 * @return		resized bitmap
	 * @throws		IOException
	 */
	public static Bitmap resizeBitmap(File f, int maxSize) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;

		try (FileInputStream in = new FileInputStream(f)) {
			BitmapFactory.decodeStream(in, null, o);
		}

		int scale = 1;

		if (o.outHeight > maxSize || o.outWidth > maxSize) {
			double v = Math.log(maxSize / (double) Math.max(o.outHeight, o.outWidth));
			// smallest power of two that brings the larger side down to maxSize
			scale = (int) Math.pow(
					2,
					(int) Math.ceil(v / Math.log(0.5)));
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		
		try (FileInputStream in = new FileInputStream(f)) {
			return BitmapFactory.decodeStream(in, null, o2);
		}
	}

	/**
	 * Extracts EXIF orientation metadata from jpeg image.
	 *
	 * @param		imageFile		source image file
	 * @return		value of EXIF image orientation metadata
	 */
	public static int extractExifOrientation(File imageFile) {
		try {
			Metadata m = JpegMetadataReader.readMetadata(imageFile);
			
			if (m != null && m.containsDirectory(ExifDirectory.class)) {
				ExifDirectory dir = m.getDirectory(ExifDirectory.class);
			
				return dir.getInt(ExifDirectory.TAG_ORIENTATION);
			}
		} catch (Exception e) {
			Log.w("exif", "Unable to extract EXIF metadata", e);
		}
		
		return -1;
	}
	
	/**
	 * Rotates originalBitmap for degrees specified by amount parameter.
	 * 
	 * @param originalBitmap
	 * @param amount
	 * @return
	 */
	public static Bitmap rotateBitmap(Bitmap originalBitmap, int amount) {
		if (amount == 0)
			return originalBitmap;
		
		Matrix rotateMatrix = new Matrix();
		rotateMatrix.postRotate(amount);
		
		return Bitmap.createBitmap(originalBitmap, 0, 0, 
				originalBitmap.getWidth(), originalBitmap.getHeight(), 
				rotateMatrix, true);
	}
	
	/**
	 * Returns rotation amount in degrees, based on the exifOrientation
	 * parameter.
	 * 
	 * @param exifOrientation
	 * @return
	 */
	public static int getRotationAmount(int exifOrientation) {
		int amount = 0;
		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			amount = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			amount = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			amount = 270;
			break;
		}
		
		return amount;
	}
	
	/**
	 * Saves bitmap to file, using JPEG format and compression of 80.
	 * 
	 * @param bitmap
	 * @param outFile
	 * @throws IOException
	 */
	public static void saveBitmapToFile(Bitmap bitmap, File outFile) throws IOException {
		FileOutputStream outFileStream = new FileOutputStream(outFile);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outFileStream);
		outFileStream.flush();
		outFileStream.close();
	}
}
