/*
 * Loads album art for an audio entry off the UI thread and puts it into a list thumbnail. The
 * constructor takes the file path from the ImageView's tag. doInBackground resolves the album id,
 * either as given or looked up in MediaStore by path when the id is -10, and decodes a square
 * bitmap. onPostExecute sets the bitmap only if the view still carries the same tag, then caches
 * it under the bare path.
 */
package com.tortetix.silferfiletransfer;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;

final class AlbumArtTask extends AsyncTask{
	int mode = 0; //0 caches in A_FilePicker, 1 in A_beginner_transfer
	private String path;
	private int size;
	long albumId;
	/**
	 * Weak, so the pending task holds no strong reference to the row's view.
	 */
	final private WeakReference<ImageView> imageRef;
	final static Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
	
	public AlbumArtTask(ImageView imageView,int size,long albumId,int mode){
		imageRef = new WeakReference<ImageView>(imageView);
		try{
			// The adapter sets this tag before creating the task; onPostExecute compares against
			// it to detect a recycled row.
			path = imageView.getTag().toString();
			this.size = size;
			this.albumId = albumId;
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
				// If the row has been recycled and now carries another path, the result is
				// dropped, so a late load never paints the wrong entry.
				if (tag.equals(path)){
					if(bitmap!=null){
						imageView.setImageBitmap(bitmap);
						if(mode==0) A_FilePicker.cacheBitmap(path,bitmap);
						else if(mode==1) A_beginner_transfer.activityRef.get().cacheBitmap(path,bitmap);
					}
				}
			}
		}catch(Exception e){}
	}

	private Bitmap loadBitmap(){
		Bitmap bitmap = null;
		try{
			// -10 marks an unknown album id; the id is then looked up in MediaStore by the file
			// path.
			if(albumId!=-10){
				bitmap = loadAlbumArt(albumId,size);
			}else{
				// Matches the DATA column against the path with no wildcard, and only the first
				// row's ALBUM_ID is used.
				Cursor cur = MyApplication.instance.getContentResolver().query(	MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Audio.Media.ALBUM_ID }, MediaStore.Audio.Media.DATA + " like?", new String[] {path}, null);
			    if (cur.moveToNext()){
			    	bitmap = loadAlbumArt(cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)),size);
			    }
			    cur.close();
			}
		}catch(Exception e){}
		return bitmap;
	}
	
	private static Bitmap loadAlbumArt(Long albumId,int size){
		Bitmap bitmap = null;
		try{
			Uri albumArtUri = ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
			InputStream in = MyApplication.instance.getContentResolver().openInputStream(albumArtUri);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// Scales to size x size, so non-square art is stretched to fill the square.
			bitmap = Bitmap.createScaledBitmap(bitmap,size,size,true);
		}catch(Exception e){}
		return bitmap;		
	}
}
