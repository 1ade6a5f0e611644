/*
 * Binds video TransferItems to list rows showing the title, the summary, the type text in the
 * duration field, a 48dp thumbnail, and a selected or unselected check image chosen from
 * A_FilePicker.selectedPaths. Tapping a thumbnail opens a VideoDialogFragment for the file in
 * full-screen mode. From API 12 the thumbnail first stretches vertically and springs back, and the
 * dialog opens when that animation ends; older devices open it at once or show a toast if the file
 * is gone. Thumbnails come from A_FilePicker's cache, keyed by path plus size, or from a new
 * VideoThumbnailTask.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public final class VideoListAdapter extends ArrayAdapter
{
    List<TransferItem> items;
    /**
     * Pixel size of 48dp stored as a short, used both as the thumbnail size and as part of the
     * cache key.
     */
    final short thumbSize;
    
    public VideoListAdapter(final Context p_context, final List<TransferItem> p_arrayList)
    {
        super(p_context, R.layout.ffp_video, p_arrayList);
        items = p_arrayList;
        thumbSize = (short)MainActivity.dpToPixel(48);
    }
    
    @Override
    public final int getCount()
    {
        // Reports zero rows when the list is null or size fails.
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
         
        static final class VideoViewHolder
        {
            TextView nameView;
            TextView artistView;
            TextView durationView;
            ImageView thumbView;
            ImageView checkView;
        }
    
        @Override
        public final View getView(final int position, View convertView, ViewGroup parent)
        {
            // Como la lista es muy larga, en vez de inflar cada item 
            // utilizamos views recicladas
            final View view;
            VideoViewHolder holder;
            
            if (convertView == null)
            {
                // item nuevo: lo inflamos new
                view = LayoutInflater.from(getContext()).inflate(R.layout.ffp_video, null);
                holder = new VideoViewHolder();
                holder.nameView = (TextView)view.findViewById(R.id.ffp_video_name);
                holder.artistView = (TextView)view.findViewById(R.id.ffp_video_artist);
                holder.durationView = (TextView)view.findViewById(R.id.ffp_video_duration);
                holder.thumbView = (ImageView)view.findViewById(R.id.ffp_video_vv);
                holder.checkView= (ImageView) view.findViewById( R.id.iv_selected );
                
                view.setTag(holder); // guardamos la informacion en el
                
                // Set only when a row is first inflated, since recycled rows already carry it;
                // from API 12 the layout's own background is kept.
                if(Build.VERSION.SDK_INT < 12)
                    view.setBackgroundResource(R.drawable.bg_transparent_clicable);
                
            }
            else
            {
                // item reciclado !
                view = convertView; // nos traemos la view
                holder = (VideoViewHolder)view.getTag();//traemos holder
            }
            
            final TransferItem item = items.get(position);
            holder.durationView.setText(item.type);
            // Tagging with the path and clearing the old bitmap stop a recycled row from showing
            // the previous video's thumbnail until the new one is set.
            holder.thumbView.setTag(item.path);//Para evitar el glitch
            holder.thumbView.setImageBitmap(null);

            final VideoViewHolder capturedHolder = holder;
            // A new listener is set on every bind so that it captures this row's item and holder
            // rather than those of the view's earlier item.
            holder.thumbView.setOnClickListener( new View.OnClickListener() 
            {
                @Override
                public void onClick(View p_view)
                {
                    if(Build.VERSION.SDK_INT >= 12)
                    {
                        // ViewPropertyAnimator needs API 12. The 200 ms stretch to 1.5 is followed
                        // by a 200 ms return to 1, so the dialog opens about 400 ms after the tap.
                        capturedHolder.thumbView.animate().scaleY(1.5f).setDuration(200).setListener(new AnimatorListenerAdapter(){
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                super.onAnimationEnd(animation);
                                // Calling animate again on the same view returns the same
                                // animator, so this setListener replaces the listener whose
                                // callback is running and the chain stops after this second step.
                                capturedHolder.thumbView.animate().scaleY(1).setDuration(200).setListener(new AnimatorListenerAdapter(){
                                    @Override
                                    public void onAnimationEnd(Animator animation)
                                    {
                                        super.onAnimationEnd(animation);
                                        if( new File(item.path).exists())
                                        {
                                            // Full-screen mode is switched on before the dialog
                                            // fragment is added.
                                            A_FilePicker.setFullScreen(true);
                                            android.support.v4.app.FragmentTransaction ft = A_FilePicker.instanceRef.get().getSupportFragmentManager().beginTransaction();
                                            VideoDialogFragment fragment = VideoDialogFragment.newInstance(item.path);
                                            ft.add(R.id.frameLayout_main, fragment, "ff");
                                            ft.show(fragment);
                                            ft.addToBackStack((String) null);
                                            ft.commit();
                                        }
                                    }
                                });
                            }
                        });
                    }
                    else
                    {
                        // Without the animation, the file check and the transaction run straight
                        // from the click.
                        if( new File(item.path).exists())
                        {
                            A_FilePicker.setFullScreen(true);
                            android.support.v4.app.FragmentTransaction ft = A_FilePicker.instanceRef.get().getSupportFragmentManager().beginTransaction();
                            VideoDialogFragment fragment = VideoDialogFragment.newInstance(item.path);
                            ft.add(R.id.frameLayout_main, fragment, "F_video_display");
                            ft.show(fragment);
                            ft.addToBackStack((String) null);
                            ft.commit();
                        }
                        else
                            Toast.makeText(getContext(), R.string.mm8, Toast.LENGTH_LONG).show();
                    }
                }
            });
            
                // Asociamos informacion particular a cada widget al item 
                // correspondiente (position)
                
                holder.nameView.setText( item.title);
                holder.artistView.setText( item.summary);
            
                // The check image is set on every bind because recycled rows keep the image of
                // their previous item.
                if( A_FilePicker.selectedPaths.contains(item.path))
                	holder.checkView.setImageResource(R.drawable.selected);
                else
                	holder.checkView.setImageResource(R.drawable.unselected);
                
                // With path /v.mp4 and a thumbSize of 96 the key is /v.mp496; AlbumAdapter also
                // uses 48dp, so it builds the same key for the same path.
                Bitmap bm =  A_FilePicker.getCachedBitmap( item.path + (int)thumbSize);
            	
                
                if( bm != null)
                {
                    holder.thumbView.setImageBitmap(bm);
                }
                else
                {
                	// On a miss, the task receives the row's image view and the same size used in
                	// the key.
                	new VideoThumbnailTask(holder.thumbView, thumbSize, 0 ).execute();
                }
            
            return view;
        }
}
