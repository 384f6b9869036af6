/*
 * Small replacement for the metadata-extractor library's Metadata: holds the EXIF data
 * that JpegMetadataReader read. Its one directory, ExifDirectory, is there when the
 * picture's orientation is defined (ExifInterface gives 0, undefined, where it has none).
 */
package com.drew.metadata;

import android.media.ExifInterface;

import com.drew.metadata.exif.ExifDirectory;

public class Metadata {
	private final ExifDirectory mExifDirectory;

	public Metadata(ExifInterface exif) {
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		mExifDirectory = orientation == ExifInterface.ORIENTATION_UNDEFINED ? null : new ExifDirectory(exif);
	}

	public boolean containsDirectory(Class<?> type) {
		return type == ExifDirectory.class && mExifDirectory != null;
	}

	public <T> T getDirectory(Class<T> type) {
		return containsDirectory(type) ? type.cast(mExifDirectory) : null;
	}
}
