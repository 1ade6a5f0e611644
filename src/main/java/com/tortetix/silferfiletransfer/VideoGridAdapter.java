/*
 * Binds video TransferItems to grid cells that show a 140dp thumbnail, plus a check mark and a
 * dimmed photo for selected videos; selection is read from A_FilePicker.selectedPaths, not from
 * the item's own flag. A tap on a cell's overlay asks A_FilePicker.updateItemSelected to add or
 * remove the path. Only when that call returns true does it update the cell, the matching entry of
 * VideoFragment.videoItems and VideoFragment.selectedCount, while the selection UI and select icon
 * are refreshed either way. A long press opens a VideoDialogFragment for the file if it exists on
 * disk, or shows a toast.
 */
package com.tortetix.silferfiletransfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public final class VideoGridAdapter extends ArrayAdapter
{
    List<TransferItem> items;
    /**
     * Pixel size of 140dp kept as a short, so the cast drops any bits above 16; it is concatenated
     * into the cache key as a plain decimal number.
     */
    private final short thumbSize;
    private int selectedPosition;
    
    public VideoGridAdapter(final Context p_context, final List<TransferItem> p_arrayList)
    {
        super(p_context, R.layout.ffp_video_grid, p_arrayList);
        items = p_arrayList;
        thumbSize = (short)MainActivity.dpToPixel(140);
    }
    
    @Override
    public final int getCount()
    {
        // A null list or any other failure from size reports zero cells.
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
        return p_position;
    }
         
        static final class GridViewHolder
        {
        	ImageView photoView;
        	ImageView checkView;
        	ImageView overlayView;
        }
        
        @Override
        public final View getView(final int position, View convertView, ViewGroup parent)
        {
            // Como la lista es muy larga, en vez de inflar cada item 
            // utilizamos views recicladas
            final View view;
            GridViewHolder holder;
            
            if (convertView == null)
            {
                // item nuevo: lo inflamos new
                view = LayoutInflater.from(getContext()).inflate(R.layout.ffp_video_grid, null);
                holder = new GridViewHolder();
                holder.photoView = (ImageView)view.findViewById(R.id.imv_photo);
            	holder.checkView= (ImageView) view.findViewById( R.id.iv_selected );
            	holder.overlayView= (ImageView) view.findViewById( R.id.iv_over );
                
                view.setTag(holder); // guardamos la informacion en el
            }
            else
            {
                // item reciclado !
                view = convertView; // nos traemos la view
                holder = (GridViewHolder)view.getTag();//traemos holder
            }
            
            final TransferItem item = items.get(position);
            holder.photoView.setTag(item.path);//Para evitar el glitch
            // Clearing the bitmap keeps a recycled cell from showing the previous video's
            // thumbnail until the cached or newly made one is set.
            holder.photoView.setImageBitmap(null);
            
            final GridViewHolder capturedHolder = holder;
            
            // Checked on every bind because recycled cells keep whatever check mark and alpha
            // their previous item had.
            if( A_FilePicker.selectedPaths.contains(item.path))
            {
        		holder.checkView.setVisibility(View.VISIBLE);
            	if( android.os.Build.VERSION.SDK_INT >= 11)
            		holder.photoView.setAlpha(0.5F);
            }
            else
            {
        		holder.checkView.setVisibility(View.INVISIBLE);
            	if( android.os.Build.VERSION.SDK_INT >= 11)
            		holder.photoView.setAlpha(1F);
            }
            
            // Same key scheme as the other adapters: path plus size, so /a.mp4 with a size of 280
            // looks up /a.mp4280.
            Bitmap bm =  A_FilePicker.getCachedBitmap( item.path + thumbSize);
        	
            if( bm != null)
            {
                holder.photoView.setImageBitmap(bm);
            }
            else
            {
            	new VideoThumbnailTask(holder.photoView, thumbSize, 0 ).execute();
            }
            
            // Overwritten on every bind, so it holds the most recently bound position, which need
            // not be the tapped one.
            selectedPosition = position;
            holder.overlayView.setOnClickListener( new View.OnClickListener() 
            {
                @Override
                public void onClick(View p_view)
                {
                	if( A_FilePicker.selectedPaths.contains(item.path))
                	{
                		// The cell changes only when updateItemSelected reports success; otherwise
                		// the check mark, alpha and count stay as they were.
                		if(A_FilePicker.updateItemSelected(item.path, false))
                		{
                			capturedHolder.checkView.setVisibility(View.INVISIBLE);
                			// Indexed by this adapter's position, so videoItems must be ordered
                			// exactly like items.
                			VideoFragment.videoItems.get(position).checked = false;
                			VideoFragment.selectedCount--;
                        	
                        	if( android.os.Build.VERSION.SDK_INT >= 11)
                        		capturedHolder.photoView.setAlpha(1F);
                		}
                	}
                	else
                	{
                		if( A_FilePicker.updateItemSelected(item.path, true) )
	                	{
                			VideoFragment.videoItems.get(position).checked = true;
                            
                            if( android.os.Build.VERSION.SDK_INT >= 11)
                        		capturedHolder.photoView.setAlpha(0.5F);
                            
                            VideoFragment.selectedCount++;
                            
                            capturedHolder.checkView.setVisibility(View.VISIBLE);
	                	}
                	}
                    A_FilePicker.updateSelectionUi();
                	VideoFragment.updateSelectIcon();
                    // The browser list is redrawn only when it exists and the path contains its
                    // current folder as a substring, e.g. currentPath /sdcard matches
                    // /sdcard/DCIM/a.mp4.
                    if( FileBrowserFragment.fragmentRef.get().listView != null && item.path.contains(FileBrowserFragment.currentPath))
                        FileBrowserFragment.fragmentRef.get().listView.invalidateViews();
                }
            });
            
            holder.overlayView.setOnLongClickListener( new View.OnLongClickListener() 
            {
                @Override
                public boolean onLongClick(View p_view)
                {
                    if( new File(item.path).exists())
                    {
                        // The dialog is added over frameLayout_main under the tag ff and put on
                        // the back stack, so Back removes it again.
                        android.support.v4.app.FragmentTransaction ft = A_FilePicker.instanceRef.get().getSupportFragmentManager().beginTransaction();
                        VideoDialogFragment fragment = VideoDialogFragment.newInstance(item.path);
                        ft.add(R.id.frameLayout_main, fragment, "ff");
                        ft.show(fragment);
                        ft.addToBackStack((String) null);
                        ft.commit();
                    }
                    else
                        Toast.makeText(getContext(), R.string.mm8, Toast.LENGTH_LONG).show();

                	// Returning true consumes the long press whether or not the file exists.
                	return true;
                }
            });
            
            return view;
        }
}
