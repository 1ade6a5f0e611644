/*
 * Shows SelectedFileDialog.selectedFiles as rows with a name, an info line, a thumbnail and a
 * close button, and lets the user drop an entry by tapping close or by swiping the row. getView
 * recycles rows through FileViewHolder, shows a cached bitmap or starts a loading task chosen by
 * the file's icon type, then installs a click listener and, on API 12 and up, a touch listener
 * that drives the swipe. Each removal path invalidates FileBrowserFragment's list, removes the
 * entry from the adapter, calls SelectedFileDialog.deselectFile, and dismisses the host dialog
 * once A_FilePicker.selectedPaths is empty. The adapter-wide flags touchActive, dragging and
 * actionReady keep gestures from overlapping across rows.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Adapter for the selected-files list. Count, items and rows all come from
 * SelectedFileDialog.selectedFiles, while the inherited remove() acts on the list given to the
 * constructor.
 */
public final class SelectedFileAdapter extends ArrayAdapter
{                   
    /**
     * Pixel sizes are worked out once per adapter. thumbSize is also part of the thumbnail cache
     * key: if dpToPixel(48) returns 96, the key for "/a.mp4" is "/a.mp496".
     */
    final int thumbSize;
    /**
     * Applied as both the width and the height of each row's close icon when the row is inflated.
     */
    final int checkSize;
        
    /**
     * The leading space lets a count be prefixed directly, as in count + pluralSuffix.
     */
    final String singularSuffix;
    final String pluralSuffix;
        
    /**
     * One drawable, created once in the constructor and set on the close image of every inflated
     * row.
     */
    Drawable closeIcon;
	/**
	 * Must be set and still reachable before any row is tapped or swiped, since the listeners
	 * below call hostRef.get() directly.
	 */
	WeakReference<SelectedFileDialog> hostRef;
    
    /**
     * Resources and the theme come from MyApplication.instance, so the application instance must
     * exist before the adapter is built.
     */
    public SelectedFileAdapter(final Context p_context, final List<FileEntry> p_arrayList)
    {
        super(p_context, R.layout.ffp_file, p_arrayList);
        thumbSize = MainActivity.dpToPixel(48);
        checkSize = MainActivity.dpToPixel(24);
        singularSuffix = " " + MyApplication.instance.getResources().getString(R.string.item);
        pluralSuffix = " " + MyApplication.instance.getResources().getString(R.string.items);
        
        closeIcon = android.support.graphics.drawable.VectorDrawableCompat.create(MyApplication.instance.getResources(), R.drawable.ic_close_mycolor_24dp, MyApplication.instance.getTheme());
    }
    
    @Override
    public final int getCount()
    {
        // Falls back to 0 rather than throwing if selectedFiles cannot be read, for example while
        // it is null.
        try
        {
            return SelectedFileDialog.selectedFiles.size();
        }
        catch( Exception e )
        {
            return 0;
        }
    }
    
    @Override
    public final Object getItem(int p_position)
    {
        // Indexes selectedFiles directly, so p_position must stay below getCount().
        return SelectedFileDialog.selectedFiles.get(p_position);
    }
    
    @Override
    public final long getItemId(int p_position)
    {
        // The row id is just the position, so ids shift when a row is removed.
        return p_position;
    }
         
        /**
         * The views are looked up once per inflation. overlayView's tag holds a Boolean that
         * records whether the video overlay is currently shown.
         */
        static final class FileViewHolder
        {
            TextView nameView;
            TextView infoView;
            ImageView photoView;
            ImageView overlayView;
            RelativeLayout selectedLayout;
        }
    
    
        /**
         * These flags are shared by every row of this adapter, so only one row can be swiped or
         * removed at a time. touchActive rejects a second ACTION_DOWN until the current gesture
         * ends, and actionReady ignores new remove taps until the last one has finished.
         */
        boolean touchActive = false; 
        /**
         * Set once a move passes the touch slop. After UP it stays true until the release
         * animation's end action clears it.
         */
        boolean dragging = false;
        boolean actionReady = true;
    
        @Override
        public final View getView(final int p_position, View convertView, ViewGroup parent)
        {
            // Como la lista es muy larga, en vez de inflar cada item 
            // utilizamos views recicladas
            final FileEntry entry = SelectedFileDialog.selectedFiles.get(p_position);
            FileViewHolder holder;
            final View view;
            
            if (convertView == null)
            {
                // item nuevo: lo inflamos new
                view = LayoutInflater.from(getContext()).inflate(R.layout.ffp_file, null);
                holder = new FileViewHolder();
                holder.nameView = (TextView)view.findViewById(R.id.row_cf_tv_name);
                holder.infoView = (TextView)view.findViewById(R.id.row_cf_tv_info);
                holder.photoView = (ImageView)view.findViewById(R.id.row_cf_imv_photo);
                holder.selectedLayout = (RelativeLayout) view.findViewById( R.id.rl_selected );
                holder.overlayView = (ImageView)view.findViewById(R.id.iv_over);
                // The close image is set up only at inflation, with its icon and size, so it is
                // not kept in the holder.
                ImageView selectedImage = (ImageView)view.findViewById(R.id.iv_selected);
                selectedImage.setImageDrawable( closeIcon );
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)selectedImage.getLayoutParams();
                lp.width = checkSize;
                lp.height = checkSize;
                selectedImage.setLayoutParams(lp);
                
                // The overlay tag records whether the video overlay is shown. It starts false, and
                // the checks below only change visibility and background when the state has to
                // flip.
                holder.overlayView.setTag(false);
                
                // Only below API 12, where the close tap removes the row without animation, does
                // the close area get the bg_transparent_clicable background.
                if( android.os.Build.VERSION.SDK_INT < 12)
                {
                    holder.selectedLayout.setBackgroundResource(R.drawable.bg_transparent_clicable);
                }
                // Not clickable, so the photo does not consume taps that belong to the row.
                holder.photoView.setClickable(false);
                
                // holder asociado a la view
                view.setTag(holder); // guardamos la informacion en el
            }
            else
            {
                // item reciclado !
                view = convertView; // nos traemos la view
                holder = (FileViewHolder)view.getTag();//traemos holder
            }
            
            
            // For APK rows this name may be replaced below by a matching entry in
            // ApkFragment.apkList.
            holder.nameView.setText( entry.name);
                // The path tag is set before any thumbnail task starts below, so a task started
                // for this bind finds this entry's path on the view, not the one the recycled view
                // held before.
                holder.photoView.setTag(entry.path);//Para evitar el glitch
                
            // Both video icons count as video: overlay visible and a black38 background. Every
            // other type gets a white background and the overlay GONE.
            if(entry.iconRes == R.drawable.video || entry.iconRes == R.drawable.video_unsuport)
            {
                if(holder.overlayView.getTag().equals(false))
                {
                    holder.overlayView.setTag(true);
                    holder.overlayView.setVisibility(View.VISIBLE);
                    holder.photoView.setBackgroundColor(MyApplication.instance.getResources().getColor(R.color.black38));
                }
            }
            else
            {
                if(holder.overlayView.getTag().equals(true))
                {
                    holder.overlayView.setTag(false);
                    holder.overlayView.setVisibility(View.GONE);
                    holder.photoView.setBackgroundColor(0xffffffff);
                }
            }
            
            if(entry.iconRes == R.drawable.video || entry.iconRes == R.drawable.video_unsuport)
            {
                // Video and picture thumbnails are cached under path + thumbSize, but audio and
                // APK icons are cached under the bare path. Changing either key form means cache
                // misses.
                Bitmap bm = A_FilePicker.getCachedBitmap(entry.path+thumbSize);
                
                if( bm != null)
                {
                    holder.photoView.setImageBitmap(bm);
                }
                else
                {
                    // Cleared so a recycled row does not keep the previous entry's image while the
                    // task runs.
                    holder.photoView.setImageBitmap(null);
                    new VideoThumbnailTask(holder.photoView, thumbSize, 0).execute();
                }
            }
            else if(entry.iconRes==R.drawable.file_picture)
            {
                Bitmap bm = A_FilePicker.getCachedBitmap(entry.path+thumbSize);
            	
                if( bm != null)
                {
                    holder.photoView.setImageBitmap(bm);
                }
                else
                {
                    // The generic picture icon shows until the task supplies the thumbnail.
                    holder.photoView.setImageResource(entry.iconRes);
                	new FileImageTask(holder.photoView, thumbSize).execute();
                }
	                 	    	
            }
            else if(entry.iconRes==R.drawable.file_audio)
            {
            	Bitmap bm = A_FilePicker.getCachedBitmap(entry.path);
            	
            	if( bm != null)
            	{
            		holder.photoView.setImageBitmap(bm);
            	}
            	else
            	{
            		holder.photoView.setImageResource(entry.iconRes);
            		new AlbumArtTask(holder.photoView, thumbSize, -10L, 0).execute();
            	}
            }
            else if(entry.iconRes==R.drawable.file_apk)
            {
            	Bitmap bm = A_FilePicker.getCachedBitmap(entry.path);
            	
            	if( bm != null)
            	{
            		holder.photoView.setImageBitmap(bm);
            	}
            	else
            	{
            		// Cleared so a recycled row does not show the previous entry's icon while
            		// ApkIconTask runs.
            		holder.photoView.setImageBitmap(null);
            		new ApkIconTask(holder.photoView, 0).execute();
            	}
            	
            	// Runs on every bind of an APK row. When several apkList items share the path, the
            	// last match sets the name.
            	for (FileItem item : ApkFragment.apkList)
            	{
            		if(entry.path.equals(item.path))
            		{
            			holder.nameView.setText(item.name);
            		}
            	}
            }
            else
            {
            	holder.photoView.setImageResource(entry.iconRes);
            }
            
            // A non-negative count shows "N" plus a suffix: 0 and 1 use singularSuffix, 2 and up
            // use pluralSuffix. A negative count shows entry.info instead.
            if( entry.count >= 0)
            {
                if(entry.count >1)
                    holder.infoView.setText(entry.count + pluralSuffix);
                else
                    holder.infoView.setText(entry.count + singularSuffix);    
            }
            else
                holder.infoView.setText(entry.info);
            
            // Final copies let the listeners below act on this bind's holder and row view.
            final FileViewHolder capturedHolder = holder;
            final View capturedView = view;
            // The listener is replaced on every bind, so it always uses the position of the latest
            // bind of this view.
            holder.selectedLayout.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public final void onClick(View p_view)
                {
                    // animate() needs API 12. Older devices remove the row at once, with no
                    // animation.
                    if( android.os.Build.VERSION.SDK_INT >= 12)
                    {
                        // The tap is ignored while a removal is still animating, about 500 ms in
                        // all (200 + 300), and the list stays disabled until it ends.
                        if(actionReady)
                        {
                            // Cleared before the animations start, so every tap that arrives
                            // during them fails the check above.
                            actionReady = false;
                            hostRef.get().listView.setEnabled(false);
                            // The close area pops to 1.25x and shrinks back over 200 ms. After
                            // that, the row slides right by its full width and fades out over 300
                            // ms.
                            capturedHolder.selectedLayout.setScaleX(1.25F);
                            capturedHolder.selectedLayout.setScaleY(1.25F);
                            capturedHolder.selectedLayout.animate().scaleX(1).scaleY(1).setDuration(200).setListener(new AnimatorListenerAdapter(){
                                @Override
                                public void onAnimationEnd(Animator animation)
                                {
                                    super.onAnimationEnd(animation);
                                    // The slide distance is the row's width, read when the pop
                                    // animation ends.
                                    capturedView.animate().translationX(capturedView.getWidth()).alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter()
                                    {
                                        @Override
                                        public void onAnimationEnd(Animator animation)
                                        {
                                            super.onAnimationEnd(animation);
                                            // The animator keeps its listener, so it is dropped
                                            // before a swipe on the recycled view ends again.
                                            capturedView.animate().setListener(null);
                                            
                                            try
                                            {
                                                // Translation and alpha are restored before the data
                                                // changes, because this view will be recycled for
                                                // another entry.
                                                hostRef.get().listView.setEnabled(true);
                                                capturedView.setTranslationX(0);
                                                capturedView.setAlpha(1);

                                                // deselectFile and remove each look up
                                                // selectedFiles.get(p_position) separately, so each
                                                // sees the list as it stands at that moment. Here
                                                // deselectFile runs before remove, the reverse of
                                                // the swipe path.
                                                FileBrowserFragment.fragmentRef.get().listView.invalidateViews();
                                                // ArrayAdapter.remove notifies observers again by
                                                // default, so the list is redrawn after the removal
                                                // as well.
                                                SelectedFileAdapter.this.notifyDataSetChanged();
                                                SelectedFileDialog.deselectFile( SelectedFileDialog.selectedFiles.get(p_position) );
                                                remove( SelectedFileDialog.selectedFiles.get(p_position) );
                                                // When no selected paths are left, the dialog
                                                // closes.
                                                if(A_FilePicker.selectedPaths.size() == 0)
                                                    hostRef.get().dismiss();

                                                // Reached only when every step above succeeded; the
                                                // catch covers the other case.
                                                actionReady = true;
                                            }
                                            catch( Exception e )
                                            {
                                                // actionReady is reset even if the removal throws,
                                                // so later taps still work.
                                                actionReady= true;
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                    else
                    {
                        if ( actionReady) 
                        {
                            try
                            {
                                // Set and cleared within this one call, since nothing on this path
                                // is deferred.
                                actionReady = false;
                                FileBrowserFragment.fragmentRef.get().listView.invalidateViews();
                                SelectedFileDialog.deselectFile( SelectedFileDialog.selectedFiles.get(p_position) );
                                remove( SelectedFileDialog.selectedFiles.get(p_position) );
                                notifyDataSetChanged();
                                if(A_FilePicker.selectedPaths.size() == 0)
                                    hostRef.get().dismiss();
                            }
                            catch( Exception e)
                            {
                                //no-op
                            }
                            
                            // Reset after the try block, so a failed removal does not block
                            // further taps.
                            actionReady= true;
                        }
                    }
                }
            });

            // Swipe a row sideways to remove it from the selection
            if( android.os.Build.VERSION.SDK_INT >= 12)
            {
                // A new listener is attached on every bind, so startX and touchSlop start fresh
                // for each bind of the row.
                view.setOnTouchListener( new View.OnTouchListener()
                {
                
                    // The X of the accepted down event in view coordinates, the origin that later
                    // moves are measured from.
                    float startX;
                    private int touchSlop = -1;
                    
                    @Override
                    public boolean onTouch(final View v, MotionEvent event)
                    {
                        
                        // The touch slop is fetched lazily on the first event; -1 marks it as not
                        // fetched yet.
                        if(touchSlop < 0)
                        {
                             // The slop is read through the picker activity held by
                             // A_FilePicker.instanceRef.
                             final ViewConfiguration configuration = ViewConfiguration.get(A_FilePicker.instanceRef.get());
                                        touchSlop = configuration.getScaledTouchSlop();
                        }
                        
                        switch (event.getAction())
                        {
                        case MotionEvent.ACTION_DOWN:
                            // A down event while another gesture on any row is active is refused
                            // by returning false.
                            if( !touchActive)
                            {
                                touchActive = true;
                                startX = event.getX();
                            }
                            else
                                return false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float x = event.getX();
                            // Event X is relative to the translated view, so adding translationX
                            // gives the finger's position as if the row had not moved. With
                            // translation 30, x 70 and startX 50, newX is 100 and dx is 50.
                            float newX = v.getTranslationX() + x;
                            float dx = Math.abs( newX - startX );
                            
                            // Dragging starts only once movement passes the touch slop. The
                            // ListView is then told not to intercept, so it cannot take over the
                            // gesture.
                            if( !dragging && dx > touchSlop)
                            {
                                dragging = true;

                                hostRef.get().listView.requestDisallowInterceptTouchEvent(true);
                            }
                            
                            if( dragging)
                            {
                                // The row follows the finger, and alpha falls linearly with
                                // distance. With width 400 and dx 100, alpha is 0.75.
                                v.setTranslationX(event.getX() + v.getTranslationX() - startX);
                                v.setAlpha( 1 - dx/v.getWidth());
                            
                            }
                            break;
                        // Without a drag, UP only ends the gesture, and the event is still
                        // consumed.
                        case MotionEvent.ACTION_UP:
                            if( dragging)
                            {
                                // Same measure as dx during the moves: the finger's distance from
                                // startX, ignoring the row's own translation.
                                float mX = Math.abs(event.getX() + v.getTranslationX() - startX);
                                boolean dismiss = false;
                                float endX= 0;
                                float endAlpha = 1;
                                float alphaX;

                                // The row is dismissed when released more than a quarter of its
                                // width away (integer division, so width 401 gives 100). It then
                                // slides off on the side it was dragged toward.
                                if( mX > v.getWidth()/4)
                                {
                                    dismiss = true;
                                    endX = v.getWidth();
                                    endAlpha = 0;
                                    // Capped at 1 so a release beyond the row's width gives a
                                    // duration of 0 instead of a negative one.
                                    alphaX = mX/v.getWidth();
                                    if( alphaX > 1)
                                        alphaX = 1;

                                    // A release left of the start sends the row off to the left,
                                    // at minus its width.
                                    if( event.getX() + v.getTranslationX() - startX  < 0)
                                    {
                                        endX = - v.getWidth();
                                    }
                                }
                                else
                                {
                                    // A short drag snaps back. The nearer the release is to the
                                    // start, the closer alphaX is to 1 and the faster the snap.
                                    alphaX = 1 - mX/v.getWidth();
                                }

                                // duration = (1 - alphaX) * 250 ms. Width 400, release at 300:
                                // dismiss, alphaX 0.75, 62 ms. Release at 80: snap back, alphaX
                                // 0.8, 50 ms.
                                long time = (int)((1 - alphaX)*250);
                                final boolean dismissRow = dismiss;

                                // The list is disabled until the end action re-enables it, on both
                                // the dismiss and the snap-back path.
                                hostRef.get().listView.setEnabled( false );
                                // The end action runs once, after the animation completes, so this
                                // path leaves no listener behind on the animator.
                                v.animate().setDuration( time ).alpha(endAlpha).translationX(endX).withEndAction(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                            // Restore animated values
                                                v.setAlpha(1);
                                                v.setTranslationX(0);
                                                if( dismissRow)
                                                {
                                                // Read before remove(), so deselectFile still
                                                // receives this entry afterwards.
                                                FileEntry entry = SelectedFileDialog.selectedFiles.get(p_position);
                                                // Only the dismiss branch re-enables the list here;
                                                // the snap-back branch does it below.
                                                hostRef.get().listView.setEnabled( true );
                                                dragging = false;
                                                FileBrowserFragment.fragmentRef.get().listView.invalidateViews();
                                                // Both remove and the earlier read use p_position
                                                // from the latest bind of this view.
                                                remove( SelectedFileDialog.selectedFiles.get(p_position) );
                                                notifyDataSetChanged();
                                                SelectedFileDialog.deselectFile(entry);
                                                if(A_FilePicker.selectedPaths.size() == 0)
                                                    hostRef.get().dismiss();
                                                }
                                                else
                                                {
                                                    dragging = false;
                                                    hostRef.get().listView.setEnabled( true );
                                                }
                                    }
                                });
                            }

                            // Cleared on every UP, whether or not a drag took place.
                            touchActive = false;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            // CANCEL snaps the row back at once and ends the gesture.
                            v.setAlpha(1);
                            v.setTranslationX(0);

                            dragging = false;
                            touchActive = false;
                        break;
                        default:
                            // Other actions are not consumed.
                            return false;
                        }
                        
                        // DOWN, MOVE, UP and CANCEL are all consumed, so after an accepted DOWN
                        // the row keeps receiving the rest of the gesture.
                        return true;
                    }
                });
            }
            
            // The view returned is either the recycled convertView or the row inflated above, now
            // bound to entry.
            return view;
        }
    
}
