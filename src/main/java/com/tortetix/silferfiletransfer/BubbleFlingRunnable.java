package com.tortetix.silferfiletransfer;

import android.os.Build;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * Flies a bubble in 20 steps of dx and dy, 15 ms apart, fading it out, then removes its window
 * view. Transfers (fileCount not -1) send the ready signal first. It must run off the main thread
 * because it sleeps between steps.
 */
final class BubbleFlingRunnable implements Runnable
{
	final ChatBubbleManager bubbleManager;
	final TransferModels.FileHeader item;
	final WindowManager.LayoutParams params;
	final int dy;
	final int dx;
	final LinearLayout layout;

	BubbleFlingRunnable(ChatBubbleManager bubbleManager, TransferModels.FileHeader item, WindowManager.LayoutParams params, int dy, int dx, LinearLayout layout)
	{
		this.bubbleManager = bubbleManager;
		this.item = item;
		this.params = params;
		this.dy = dy;
		this.dx = dx;
		this.layout = layout;
	}

	@Override
	public final void run()
	{
		if (this.item.fileCount != -1)
		{
			SocketTransfer.sendToSocket(this.item.peerIndex, this.item.serverSide, "{@~ready@}");
		}
		for ( int i = 0; i < 20; i++ )
		{
			this.params.y += this.dy;
			this.params.x += this.dx;

			final int frame = i;
			AppUtils.runOnMainThread( new Runnable()
			{
				@Override
				public void run()
				{
					if ( Build.VERSION.SDK_INT >= 11 )
					{
						layout.setAlpha( 1 - frame / 19f );
					}
					bubbleManager.windowManager.updateViewLayout( layout, params );
				}
			} );

			try
			{
				Thread.sleep( 15 );
			}
			catch ( Exception ignored )
			{
			}
		}
		AppUtils.runOnMainThread( new Runnable()
		{
			@Override
			public void run()
			{
				bubbleManager.windowManager.removeView( layout );
			}
		} );
	}
}
