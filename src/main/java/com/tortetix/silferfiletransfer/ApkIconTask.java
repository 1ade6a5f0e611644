/*
 * Extracts the launcher icon from an APK file off the UI thread for a list thumbnail. The path is
 * read from the ImageView's tag. doInBackground reads the archive's package info, loads its icon
 * and converts it with AppUtils.drawableToBitmap. onPostExecute then sets the bitmap and caches it
 * under the bare path while the tag still matches, or shows a generic Android vector icon when
 * loading produced nothing.
 */
package com.tortetix.silferfiletransfer;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

final class ApkIconTask extends AsyncTask{
	int mode = 0; //0 caches in A_FilePicker, 1 in A_beginner_transfer
	private String path;
	final private WeakReference<ImageView> imageRef;
	
	public ApkIconTask(ImageView imageView,int mode){
		imageRef = new WeakReference<ImageView>(imageView);
		try{
			path = imageView.getTag().toString();
			this.mode = mode;
		}catch(Exception e){}
	}
	
	@Override
	protected final Object doInBackground(Object... params) {
		return loadBitmap();
	}

	@Override
	protected final void onPostExecute(Object bitmapObject){
		Bitmap bitmap = (Bitmap) bitmapObject;
		try{
			if(imageRef!=null){
				final ImageView imageView= imageRef.get();
				final String tag = imageView.getTag().toString();
				if (tag.equals(path)){
					if(bitmap!=null){
						imageView.setImageBitmap(bitmap);
						if(mode==0) A_FilePicker.cacheBitmap(path,bitmap);
						else if(mode==1) A_beginner_transfer.activityRef.get().cacheBitmap(path,bitmap);
					}else{
						// This fallback fills the slot the adapter cleared before starting the
						// task; without it, a failed load would leave the thumbnail empty.
						imageView.setImageDrawable(android.support.graphics.drawable.VectorDrawableCompat.create(MyApplication.instance.getResources(), R.drawable.ic_android_35dp, MyApplication.instance.getTheme()));
					}
				}
			}
		}catch(Exception e){}
	}

	private Bitmap loadBitmap(){
		Bitmap bitmap = null;
		try{
			bitmap = AppUtils.drawableToBitmap(getAppIcon(path));
		}catch(Exception e){}
		return bitmap;
	}
	
	private static Drawable getAppIcon(String path){
        Drawable icon = null;
    	try{
    		PackageManager pm = MyApplication.instance.packageManager;
        	PackageInfo packageInfo =  pm.getPackageArchiveInfo(path,0);
        	// Pointing both source directories at the archive lets loadIcon read resources from
        	// the uninstalled file.
        	packageInfo.applicationInfo.sourceDir = path;
			packageInfo.applicationInfo.publicSourceDir = path;
        	icon = packageInfo.applicationInfo.loadIcon(pm); 
    	}
    	catch(Exception e){   		
    	}
        // Any failure, such as an unreadable archive, leaves the icon null.
        return icon;
	}
}
