/*
 * Binds a list of TransferItem folder entries to album cells. Each cell shows a thumbnail, the
 * item's title and type text, and a check mark with a dimmed photo when the item is checked. A tap
 * on a cell's overlay is passed on as an item click of VideoFragment's grid. A long press checks
 * or unchecks every video in the matching group of VideoFragment.folderGroups, keeping
 * A_FilePicker.selectedPaths, VideoFragment.selectedCount and several views in step. Thumbnails
 * come from A_FilePicker's bitmap cache, keyed by path plus pixel size, or else from a new
 * VideoThumbnailTask.
 */
package com.tortetix.silferfiletransfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class AlbumAdapter extends ArrayAdapter
{
    /**
     * The same list object handed to the ArrayAdapter superclass; every count and lookup in this
     * class reads it directly.
     */
    List<TransferItem> items;
    final int thumbSize;
    
    public AlbumAdapter(final Context p_context, final List<TransferItem> p_arrayList)
    {
        super(p_context, R.layout.ffp_video_album, p_arrayList);
        items = p_arrayList;
        // Thumbnail edge in pixels for 48dp, which is also part of the cache key, so thumbnails
        // cached at other sizes are not reused here.
        thumbSize = MainActivity.dpToPixel(48);
    }
    
    @Override
    public final int getCount()
    {
        // Any exception from the size call, such as a null list, reports an empty adapter instead
        // of failing while the grid lays out.
        try
        {
            return items.size();
        }
        catch( Exception e )
        {
            return 0;
        }
    }
    
    @Override
    public final Object getItem(int p_position)
    {
        return items.get(p_position);
    }
    
    @Override
    public final long getItemId(int p_position)
    {
        // Ids are just positions, so an item's id changes if the list is reordered.
        return p_position;
    }
         
        /**
         * Caches a cell's child views in the view's tag so that recycled cells skip the
         * findViewById lookups.
         */
        static final class AlbumViewHolder
        {
        	ImageView photoView;
        	ImageView selectedOverlay;
        	ImageView checkView;
        	TextView folderNameView;
        	TextView countView;
        }
        
        @Override
        public final View getView(final int position, View convertView, ViewGroup parent)
        {
            // Como la lista es muy larga, en vez de inflar cada item 
            // utilizamos views recicladas
            final View view;
            AlbumViewHolder holder;
            
            // New cells are inflated with no parent, so the layout root's own layout parameters
            // are not resolved against the grid.
            if (convertView == null)
            {
                // item nuevo: lo inflamos new
                view = LayoutInflater.from(getContext()).inflate(R.layout.ffp_video_album, null);
                holder = new AlbumViewHolder();
                holder.photoView = (ImageView)view.findViewById(R.id.ffp_iv_photo);
                holder.selectedOverlay = (ImageView)view.findViewById(R.id.iv_selected_over);
                holder.folderNameView = (TextView)view.findViewById(R.id.tv_foder_name);
                holder.countView = (TextView)view.findViewById(R.id.tv_num_file);
                holder.checkView = (ImageView)view.findViewById(R.id.iv_selected);
                
                view.setTag(holder); // guardamos la informacion en el
            }
            else
            {
                // item reciclado !
                view = convertView; // nos traemos la view
                holder = (AlbumViewHolder)view.getTag();//traemos holder
            }
            
            // Final copy of the holder for the long-press listener, which updates this cell's
            // check mark and alpha directly.
            final AlbumViewHolder capturedHolder = holder;
            final TransferItem item = items.get(position);
            
            holder.photoView.setTag(item.summary);
            holder.countView.setText( item.type );
            holder.folderNameView.setText( item.title );
            
            //Seleccionada
            if( item.checked )
            {
            	// setAlpha needs API 11, so older devices show the selection through the check
            	// mark only.
            	if( android.os.Build.VERSION.SDK_INT >= 11)
            		holder.photoView.setAlpha(0.5F);
            	
            	holder.checkView.setVisibility(View.VISIBLE);
            }
            else
            {
            	if( android.os.Build.VERSION.SDK_INT >= 11)
            		holder.photoView.setAlpha(1F);
            	
            	holder.checkView.setVisibility(View.INVISIBLE);
            }
            
            // Forward the overlay click to the grid's item click
            holder.selectedOverlay.setOnClickListener( new View.OnClickListener() 
            {
                @Override
                public void onClick(View p_view)
                {
                    // The grid only has children for visible cells, so the adapter position is
                    // turned into a child index. With first visible 12 and position 15, the index
                    // is 3.
                    int innerPosition = VideoFragment.instance.get().gridView.getFirstVisiblePosition();
                    int pos = position - innerPosition;
                    
                    // The clicked child view and the adapter position go to the grid's item click
                    // handling, with a fixed id passed instead of getItemId.
                    VideoFragment.instance.get().gridView.performItemClick(VideoFragment.instance.get().gridView.getChildAt(pos), position, 2131296591L);
                }
            });
            
            holder.selectedOverlay.setOnLongClickListener( new View.OnLongClickListener() 
            {
                @Override
                public boolean onLongClick(View p_view)
                {
                	// Looked up by this cell's position, so folderGroups must be ordered exactly
                	// like items.
                	ArrayList<TransferItem> folder = VideoFragment.folderGroups.get(position);
               
                    // When folderSelected is set and the folder's first path lies at or under a
                    // selected path, the long press is consumed with no change.
                    if(A_FilePicker.instanceRef.get().folderSelected )
                    {
                    	for(String path : A_FilePicker.selectedPaths )
                    	{
                    		// Appending the separator to both sides matches whole path segments
                    		// only: folder /sdcard/DCIM against selected /sdcard/DC compares
                    		// /sdcard/DCIM/ with /sdcard/DC/ and does not match.
                    		if((folder.get(0).path + File.separator).startsWith(path + File.separator))
                    		{
                    			return true;
                    		}
                    	}
                    }
                	
                	// The folder entry's own checked flag decides the direction, so one long press
                	// checks the whole group and the next unchecks it.
                	if(folder.get(0).checked == false)
                	{
                		// In this loop, i skips element 0, the folder's own entry.
                		int i=0;
                		for(TransferItem video: folder )
                		{
                			if( i==0)
                			{
                				i++;
                				continue;
                			}
                			// Videos already in selectedPaths are left as they are, so
                			// updateItemSelected is called only for paths being added and their
                			// checked flags stay untouched.
                			if(!A_FilePicker.selectedPaths.contains(video.path))
                			{
                				video.checked = true;
                				A_FilePicker.updateItemSelected(video.path, video.checked);
                			}
                		}
                		
                		folder.get(0).checked = true;
                		
                		// The count rises by one per folder, not by the number of videos just
                		// added.
                		VideoFragment.selectedCount++;
                		
                		capturedHolder.checkView.setVisibility(View.VISIBLE);
                    	if( android.os.Build.VERSION.SDK_INT >= 11)
                    		capturedHolder.photoView.setAlpha(0.5F);
                	}
                	else
                	{
                		int i=0;
                		for(TransferItem video: folder )
                		{
                			if( i==0)
                			{
                				i++;
                				continue;
                			}
                			
                			// Only videos currently selected are cleared, mirroring the checking
                			// branch.
                			if( A_FilePicker.selectedPaths.contains(video.path))
                			{
                				video.checked =false;
                				A_FilePicker.updateItemSelected(video.path, video.checked);
                			}
                		}
                		
                		folder.get(0).checked = false;
                		
                		VideoFragment.selectedCount--;
                		
                		capturedHolder.checkView.setVisibility(View.INVISIBLE);
                    	if( android.os.Build.VERSION.SDK_INT >= 11)
                    		capturedHolder.photoView.setAlpha(1F);
                	}
                	// Both branches end here: the select icon, the picker's selection UI and the
                	// file browser list are refreshed, so views showing the same paths pick up the
                	// new state.
                	VideoFragment.updateSelectIcon();
                    A_FilePicker.updateSelectionUi();
                    FileBrowserFragment.fragmentRef.get().listView.invalidateViews();
                	// Returning true consumes the long press, so the overlay's click listener does
                	// not also fire.
                	return true;
                }
            });
            
            // With path /sdcard/DCIM/a.mp4 and a thumbSize of 96 the key is /sdcard/DCIM/a.mp496;
            // on a miss the task is started with the photo view and the same size.
            Bitmap bm =  A_FilePicker.getCachedBitmap( item.path + thumbSize);
        	
            if( bm != null)
            {
                holder.photoView.setImageBitmap(bm);
            }
            else
            {
            	new VideoThumbnailTask(holder.photoView, thumbSize, 0 ).execute();
            }
            
            return view;
        }
    
    
}
