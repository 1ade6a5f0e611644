package com.tortetix.silferfiletransfer;

/**
 * Plain holder for one share entry and its selection flag.
 */
public final class ShareItem {
	public String name;
	public String label;
	public String path;
	public String detail;

	public boolean selected;
}
