/*
 * Small replacement for the metadata-extractor library's JPEG reader: reads a picture's
 * EXIF data through android.media.ExifInterface.
 */
package com.drew.imaging.jpeg;

import android.media.ExifInterface;

import com.drew.metadata.Metadata;

import java.io.File;
import java.io.IOException;

public class JpegMetadataReader {
	public static Metadata readMetadata(File file) throws IOException {
		return new Metadata(new ExifInterface(file.getAbsolutePath()));
	}
}
