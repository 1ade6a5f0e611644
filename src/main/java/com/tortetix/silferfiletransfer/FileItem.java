package com.tortetix.silferfiletransfer;

import android.graphics.drawable.Drawable;

/**
 * Plain holder for one file row: name, path, icon, size text, checked flag.
 */
public final class FileItem{
	public String name;
	public String path;
	public Drawable icon;
	public String sizeText;
	public boolean checked;
}
