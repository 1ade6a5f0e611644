/*
 * Builds a small video-frame thumbnail off the UI thread for a list row. The path comes from the
 * ImageView's tag. doInBackground asks ThumbnailUtils for a MICRO_KIND frame. onPostExecute sets
 * the frame only if the view still carries that tag, then caches it under path+size.
 */
package com.tortetix.silferfiletransfer;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

final class VideoThumbnailTask extends AsyncTask{
	int mode = 0; //0 caches in A_FilePicker, 1 in A_beginner_transfer
	private String path;
	/**
	 * Used only in the cache key; the thumbnail's dimensions come from MICRO_KIND.
	 */
	private int size;
	private WeakReference<ImageView> imageRef;
	
	public VideoThumbnailTask(ImageView imageView,int size,int mode){
		try{
			imageRef = new WeakReference<ImageView>(imageView);
			path = imageView.getTag().toString();
			this.size = size;
			this.mode = mode;
		}catch(Exception e){}
	}
	
	@Override
	protected final Object doInBackground(Object... params) {
		return loadVideoThumbnail();
	}

	@Override
	protected final void onPostExecute(Object bitmapObject){
		Bitmap bitmap = (Bitmap) bitmapObject;
		try{
			final ImageView imageView = imageRef.get();
			final String tag = imageView.getTag().toString();
			if (tag.equals(path)){
				if(bitmap!=null){
					imageView.setImageBitmap(bitmap);
					if(mode==0) A_FilePicker.cacheBitmap(path+size,bitmap);
					else if(mode==1) A_beginner_transfer.activityRef.get().cacheBitmap(path+size,bitmap);
				}
			}
		}catch(Exception e){}
	}
	
	private Bitmap loadVideoThumbnail(){
		Bitmap thumbnail = null;
		try{
			thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
		}catch(Exception e){}
		return thumbnail;
	}	
	
}
