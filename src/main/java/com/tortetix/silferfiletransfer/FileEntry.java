package com.tortetix.silferfiletransfer;

// entry object
public final class FileEntry {
	public String name;
	public String path;
	/**
	 * FileListAdapter compares this to choose the thumbnail loader: video, picture, audio or apk.
	 */
	public int iconRes;
	public String receivedPath;
	public boolean checked;
	
	public String info = "";	///info under item name
	/**
	 * In FileListAdapter, -1, -2 and -3 select special rows; 0 or more is shown as an item count.
	 */
	public int count;
}
