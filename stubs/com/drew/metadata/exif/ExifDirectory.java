/*
 * Small replacement for the metadata-extractor library's ExifDirectory: the EXIF tags
 * of a picture, read through android.media.ExifInterface. Only the orientation tag is mapped.
 */
package com.drew.metadata.exif;

import android.media.ExifInterface;

public class ExifDirectory {
	public static final int TAG_ORIENTATION = 0x0112;

	private final ExifInterface mExif;

	public ExifDirectory(ExifInterface exif) {
		mExif = exif;
	}

	public int getInt(int tagType) {
		if (tagType != TAG_ORIENTATION) {
			throw new IllegalArgumentException("Unmapped EXIF tag " + tagType);
		}
		return mExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
	}
}
