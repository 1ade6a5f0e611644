/*
 * Decodes a downscaled bitmap of an image file off the UI thread for an ImageView. The path is
 * taken from the view's tag. decodeSampledBitmap first reads only the image dimensions, picks a
 * power-of-two sample size with calculateInSampleSize, and decodes in RGB_565. onPostExecute
 * applies the result only while the view's tag still matches, caching it under path+width unless
 * the two-size constructor was used.
 */
package com.tortetix.silferfiletransfer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

final class FileImageTask extends AsyncTask<Object, Object, Object>{
	private int mode = 0; //0 caches in A_FilePicker, 1 in A_beginner_transfer
	private String path;
	private int width,height;
	/**
	 * Set by the two-size constructor; its results are shown but never cached under path+width.
	 */
	private boolean exactSize;
	private WeakReference<ImageView> imageRef;
	
	public FileImageTask(ImageView imageView,int w){
		try{
			imageRef = new WeakReference<ImageView>(imageView);
			path = imageView.getTag().toString();
			width=w;
			// Square request: the height equals the width.
			height = width;
		}catch(Exception e){}
	}
	
	public FileImageTask(ImageView imageView,int w, int h){
		try{
			imageRef = new WeakReference<ImageView>(imageView);
			path = imageView.getTag().toString();
			width=w;
			height = h;
			exactSize = true;
			mode = 0;
		}catch(Exception e){}
	}
	
	@Override
	protected final Object doInBackground(Object... arg0) {
		return loadBitmap();
	}

	@Override
	protected final void onPostExecute(Object bitmapObject){
		Bitmap bitmap = (Bitmap) bitmapObject;
		try{
			if(imageRef!=null){
				final ImageView imageView = imageRef.get();
				String tag = imageView.getTag().toString();
				if (tag.equals(path)){
					if(bitmap!=null){
						if(imageView!=null){
							if(!exactSize){
								if(mode==0) A_FilePicker.cacheBitmap(path+width,bitmap);
								else if(mode==1) A_beginner_transfer.activityRef.get().cacheBitmap(path+width,bitmap);
							}
							imageView.setImageBitmap(bitmap);
						}
					}
				}
			}
		}catch(Exception e){}
	}

	private Bitmap loadBitmap(){
		Bitmap bitmap = null;
		try{
			bitmap = decodeSampledBitmap(path,width,height);
		}catch(Exception e){
		}
		return bitmap;
	}
	
	public static Bitmap decodeSampledBitmap(String path,int reqWidth,int reqHeight){
		Bitmap bitmap = null;
		try{
			final BitmapFactory.Options options = new BitmapFactory.Options();
		    // This bounds-only pass fills outWidth and outHeight without allocating pixels; the
		    // flag is cleared before the real decode.
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(path, options);
		    options.inJustDecodeBounds = false;
		    // On API 11 and below, a request over 250 px for a file over 600000 bytes is halved,
		    // e.g. 600x600 becomes 300x300, which shrinks the decoded bitmap.
		    if(Build.VERSION.SDK_INT<=11){
		    	if(reqWidth>250||reqHeight>250){
		    		if(new File(path).length()>600000){
		    			reqWidth = reqWidth/2;
		    			reqHeight = reqHeight/2;
		    		}
		    	}
		    }
		    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		    // RGB_565 stores two bytes per pixel instead of four.
		    options.inPreferredConfig = Bitmap.Config.RGB_565;
		    options.inDither = true;
		    bitmap = BitmapFactory.decodeFile(path, options);
		}catch(Exception e){}
		return bitmap;
	}
	
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
		int inSampleSize = 1;
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;	    
	    if (height > reqHeight || width > reqWidth){
	        final int halfHeight = height/2;
	        final int halfWidth = width/2;
	        // Doubles the sample size while both halved sides stay above the request, so the
	        // decoded image stays at least the requested size. Example: 4000x3000 to 48x48 gives
	        // halves 2000x1500 and stops at 32, because 1500/32 = 46 is not above 48; the decoded
	        // image is about 125x93.
	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth){
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}
}
