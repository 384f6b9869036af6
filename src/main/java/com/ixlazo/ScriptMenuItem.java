package com.ixlazo;

import android.graphics.Bitmap;

/**
 * An entry of a menu or dialog that the page asks for: its label, the url
 * loaded when it is chosen, and its icon's file name and bitmap.
 */
public class ScriptMenuItem {
	public String mLabel;
	public String mUrl;
	public String mIcon;
	public Bitmap mIconBmp;
}
