package com.tortetix.silferfiletransfer;

/**
 * Plain holder for one transfer entry: text, path, size, type, kind.
 */
public final class TransferItem{
	public String title;
	public String summary;
	public String path;
	public boolean checked;
	
	long size;
	String type;
	int kind;
}
