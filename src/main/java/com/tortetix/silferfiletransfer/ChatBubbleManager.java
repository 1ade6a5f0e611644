/*
 * Shows incoming transfers and messages as small floating windows over other apps, and lets the
 * user open, drag, fling or delete them. The constructor adds a full-screen delete overlay once
 * and records its drop point. showBubble then either refreshes a bubble whose header matches, or
 * inflates a new one, finds it a free slot and adds it as its own window, keeping it in
 * bubbleViews with its header as tag. Each bubble's touch listener hands taps to MainActivity,
 * drags the window, raises the delete icon while touched, and removes the bubble on a drop near
 * the icon or a downward fling, sending the ready signal for transfers.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortetix.silferfiletransfer.TransferModels.FileHeader;

import java.util.ArrayList;

/**
 * Manages floating chat bubbles drawn over other apps through WindowManager, plus a delete target
 * at the bottom centre that bubbles can be dragged onto. Screen size and orientation are read
 * once, in the constructor.
 */
final class ChatBubbleManager
{
    /**
     * Adds, moves and removes both the delete overlay and every bubble window.
     */
    WindowManager windowManager;
    Context context;
    /**
     * Bubbles currently added to the window manager. Every removeView below is paired with a
     * remove here, and this list drives both the reuse lookup and the slot search.
     */
    ArrayList<LinearLayout> bubbleViews;
    /**
     * The delete icon's margins inside the overlay, which set its resting position and therefore
     * the drop target.
     */
    LinearLayout.LayoutParams iconParams;
    ImageView deleteIcon;
    LinearLayout deleteLayout;
    int screenWidth;//screen width
    int screenHeight;//screen height
    /**
     * Spacing between slots when a new bubble looks for a free spot.
     */
    private final int bubbleGap;
    /**
     * Drop target in window coordinates. It is compared with a bubble's top-left corner, not with
     * its centre.
     */
    int deleteTop, deleteLeft;
    /**
     * Used as the bubble's width and height when clamping drags, and as the radius of both the
     * clash test and the drop test.
     */
    int bubbleSize;
    /**
     * How far the delete icon rises while a bubble is touched. deleteTop is offset by the same
     * amount.
     */
    final int bubbleHeight;
    int orientation;
    /**
     * False while the delete icon spins after a drop, so touch-up and cancel do not start a second
     * slide-down of the icon at the same time.
     */
    boolean bubbleIdle = true;
    
    public ChatBubbleManager(Context context)
    {
        // At density 3 these are 144, 330 and 9 px.
        bubbleSize = MainActivity.dpToPixel(48);
        bubbleHeight = MainActivity.dpToPixel(110);
        bubbleGap = MainActivity.dpToPixel(3);
        
        this.context = context;
        this.bubbleViews = new ArrayList<LinearLayout>();
        
        this.windowManager = (WindowManager)this.context.getSystemService(android.content.Context.WINDOW_SERVICE);
        // Inflated without a parent. It is attached only when added to the window at the end of
        // the constructor.
        this.deleteLayout = (LinearLayout)LayoutInflater.from(this.context).inflate(R.layout.chat_bubble_delete, null, false);
        this.deleteIcon = (ImageView)this.deleteLayout.findViewById(R.id.iv_photo);
        // Full-screen, not focusable and not touchable, so the delete overlay never takes touches
        // away from the bubbles or from apps below it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        // The cast requires the icon's parent in the delete layout to be a LinearLayout. The
        // margins set below are applied back to the icon at the end.
        this.iconParams = (LinearLayout.LayoutParams)this.deleteIcon.getLayoutParams();
                
        Display display =  this.windowManager.getDefaultDisplay(); 
        if (Build.VERSION.SDK_INT >= 13)
        {
            Point size = new Point();
            display.getSize(size);
            // Centres the 48 dp icon horizontally: on a 1080 px wide screen at density 3, 540 - 72
            // = 468 px.
            this.iconParams.leftMargin = size.x / 2 - MainActivity.dpToPixel(24);
            // From API 21 the icon rests 48 dp above the bottom edge. On earlier versions it
            // starts just below the visible area.
            if (Build.VERSION.SDK_INT < 21)
            {
                this.iconParams.topMargin = size.y;
            }
            else
            {
                this.iconParams.topMargin = size.y - MainActivity.dpToPixel(48);
            }
            // The icon is raised by bubbleHeight when shown, so the drop target in window
            // coordinates is its resting top minus bubbleHeight. At density 3 on a 1920 px screen
            // with API 21+: 1920 - 144 - 330 = 1446.
            this.deleteTop = this.iconParams.topMargin - this.bubbleHeight;
            // Kept for clamping drags, for the slot search and for the fling target.
            this.screenWidth = size.x;
            this.screenHeight = size.y;
            
        }
        else
        {
            // getSize needs API 13, so older versions read the display's getWidth and getHeight
            // instead.
            this.iconParams.leftMargin = display.getWidth() / 2 - MainActivity.dpToPixel(24);
            // Below API 12 there is no animate(), so the icon is placed already raised and
            // deleteTop equals its resting top.
            if (Build.VERSION.SDK_INT == 12)
            {
                this.iconParams.topMargin = display.getHeight();
                this.deleteTop = this.iconParams.topMargin - this.bubbleHeight;
            }
            else
            {
                this.iconParams.topMargin = display.getHeight() - this.bubbleHeight;
                this.deleteTop = this.iconParams.topMargin;
            }
            this.screenWidth = display.getWidth();
            this.screenHeight = display.getHeight();
        }
        // Both branches leave leftMargin at the horizontal centre minus 24 dp, so that margin is
        // the drop target's x.
        this.deleteLeft = this.iconParams.leftMargin;
        this.deleteIcon.setLayoutParams(this.iconParams);
        // From here on the overlay window exists for the manager's lifetime. Later code only
        // toggles its visibility.
        this.windowManager.addView(this.deleteLayout, params);     
        this.orientation = this.context.getResources().getConfiguration().orientation;
    }

    /**
     * Shows a transfer or chat notice as a bubble. A bubble whose tag has the same fileCount,
     * peerIndex and side is reused, and only its text is refreshed.

     */
    public final void showBubble(final FileHeader item)
    {
        // Updates the bubble of a matching item, or creates a new bubble and adds it to the window
        for (int i = 0; i < this.bubbleViews.size(); i++)
        {
            // Every bubble gets its header as tag when it is created, so this cast holds.
            FileHeader temp = (FileHeader)this.bubbleViews.get(i).getTag();
            // Transfers from the same peer and side with different file counts get separate
            // bubbles. Messages with a count of -1 from one peer and side share a single bubble.
            if (item.fileCount == temp.fileCount && temp.peerIndex == item.peerIndex && temp.serverSide == item.serverSide)
            {
                final LinearLayout bubble = this.bubbleViews.get(i);
                final TextView msg = (TextView)bubble.findViewById(R.id.tv_chat_bubble);
                // The same text as a new bubble: the file count and size, or with a count of -1
                // the message without its first three characters.
                String fileTxt = item.fileCount > 1 ? AppUtils.getResourceString(R.string.Ficheiros) : AppUtils.getResourceString(R.string.Ficheiro);
                msg.setText(item.peerName + "\n" + (item.fileCount != -1 ? item.fileCount + " " + fileTxt + " (" + AppUtils.formatFileSize(item.fileSize) + ")" : item.message.substring(3)));
                msg.setTag(item);
                msg.setVisibility(View.VISIBLE);
                // The text is shown for 6 seconds and then hidden. The bubble's icon stays.
                AppUtils.runOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            msg.setVisibility(View.GONE);
                        }
                        catch (Exception ignored){}
                    }
                }, 6000);
                
                // A refreshed bubble keeps its window, its position and its touch listener.
                return;
            }
        }
        
        // New bubble: inflated without a parent and given its own window below.
        final LinearLayout bubble = (LinearLayout)LayoutInflater.from(this.context).inflate(R.layout.chat_bubble, null, false);
        final TextView msg = (TextView)bubble.findViewById(R.id.tv_chat_bubble);
        final ImageView icon = (ImageView)bubble.findViewById(R.id.iv_photo);
        // The hide timer starts before the window is added. Any exception when it fires is
        // ignored.
        AppUtils.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    msg.setVisibility(View.GONE);
                }
                catch (Exception ignored){}
            }
        }, 6000);
        
        // The tag is what later showBubble calls compare against.
        bubble.setTag(item);
        // A count of -1 shows label text instead of a file count and size. For example, a count of
        // 2 shows "2", the plural string and the formatted size.
        if (item.fileCount != -1)
        {
            String fileTxt = item.fileCount > 1 ? AppUtils.getResourceString(R.string.Ficheiros) : AppUtils.getResourceString(R.string.Ficheiro);
            msg.setText(item.peerName +  "\n" + item.fileCount + " " + fileTxt + " (" + AppUtils.formatFileSize(item.fileSize) + ")");
        }
        else
        {
            // The message must have at least three characters, or substring throws before any
            // window is added and the exception leaves showBubble.
            msg.setText(item.peerName +  "\n" + item.message.substring(3));
        }
        // osType 3 gets the linux icon; 0, and any value other than 1 to 3, the windows icon.
        if (item.iconType == 0)
        {
            icon.setImageResource(R.drawable.windows);
        }
        else if (item.iconType == 1)
        {
            icon.setImageResource(R.drawable.android);
        }
        else if (item.iconType == 2)
        {
            icon.setImageResource(R.drawable.apple);
        }
        else if (item.iconType == 3)
        {
            icon.setImageResource(R.drawable.linux);
        }
        else
        {
            icon.setImageResource(R.drawable.windows);
        }
        
        // TYPE_SYSTEM_ALERT draws above other apps and needs the SYSTEM_ALERT_WINDOW permission.
        // FLAG_NOT_TOUCH_MODAL lets touches outside the bubble reach the windows behind it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y absolute offsets from the screen's top-left corner,
        // matching the clamps and the distance tests.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        //Initially view will be added to top-left corner
        params.x = 0;
        // The first slot is 50 dp down, which is 150 px at density 3.
        params.y = MainActivity.dpToPixel(50);
        
        // Finds a free slot. A spot counts as taken when its top-left corner lies within
        // bubbleSize of another bubble's corner or of the delete target. Each clash moves the spot
        // down one step of bubbleSize + bubbleGap (153 px at density 3), wrapping to the next
        // column at the bottom. Setting i = -1 rechecks every bubble at the new spot.
        for (int i = 0; i < this.bubbleViews.size(); i++)
        {
            // Each listed bubble holds the WindowManager params it was added with, so this cast
            // holds.
            WindowManager.LayoutParams temp = (WindowManager.LayoutParams)this.bubbleViews.get(i).getLayoutParams();
            // Squared distances avoid a square root. At density 3 the limit is 144 squared, 20736,
            // so corners 100 px apart in both directions give 20000 and count as a clash.
            if (Math.pow(params.x - temp.x, 2) + Math.pow(temp.y - params.y, 2) <= Math.pow(this.bubbleSize, 2) || Math.pow(params.x - this.deleteLeft, 2) + Math.pow(this.deleteTop - params.y, 2) <= Math.pow(this.bubbleSize, 2))
            {
                params.y += this.bubbleSize + this.bubbleGap;
                // A spot below screenHeight minus bubbleSize starts a new column 50 dp from the
                // top.
                if (params.y > this.screenHeight - this.bubbleSize)
                {
                    params.y = MainActivity.dpToPixel(50);
                    params.x += this.bubbleSize + this.bubbleGap;
                }
                // Past the right edge the search stops and the bubble goes back to the first slot,
                // overlapping whatever is there.
                if (params.x > this.screenWidth - this.bubbleSize)
                {
                    params.y = MainActivity.dpToPixel(50);
                    params.x = 0;
                    break;
                }
                i = -1;
            }
        }
        // Final copy for the listeners. The touch code and the fling thread move the bubble by
        // changing this same params object.
        final WindowManager.LayoutParams params1 = params;
        
        // A long press on the bubble shows its text again for 6 seconds.
        GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final void onLongPress(MotionEvent event)
            {
                msg.setVisibility(View.VISIBLE);
                AppUtils.runOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            msg.setVisibility(View.GONE);
                        }
                        catch (Exception ignored){}
                    }
                }, 6000);
            }
        });
        // The listener's own fields hold one gesture's start state. params1, item, msg and bubble
        // are shared with the fling thread and the hide timers.
        bubble.setOnTouchListener(new View.OnTouchListener() {
            // The window position and the raw finger position at ACTION_DOWN. Each move adds the
            // finger's travel since then to the saved window position.
            private int startParamX;
            private int startParamY;
            private float startRawX;
            private float startRawY;
            // Created on the first touch and kept for the life of this listener.
            private VelocityTracker velocityTracker = null;
            
            @Override
            public final boolean onTouch(View v, MotionEvent event)
            {
                try
                {
                    // Pointer id of the acting pointer, used to read the y velocity on ACTION_UP.
                    int pointerId = event.getPointerId(event.getActionIndex());
                    // When the main activity's gesture detector consumes the event, the touch
                    // opens the item instead of dragging it. It also lowers the delete target if
                    // it is showing.
                    if (MainActivity.mainActivityRef.get().gestureDetector.onTouchEvent(event))
                    {
                        // Lowers the icon over 300 ms and hides the overlay when done. Below API
                        // 12 the overlay is hidden at once.
                        if (ChatBubbleManager.this.deleteLayout.getVisibility() == View.VISIBLE)
                        {
                            if (Build.VERSION.SDK_INT >= 12)
                            {
                                ChatBubbleManager.this.deleteIcon.animate().translationY(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public final void onAnimationEnd(Animator animation)
                                    {
                                        super.onAnimationEnd(animation);
                                        deleteLayout.setVisibility(View.GONE);
                                    }
                                });
                            }
                            else
                            {
                                ChatBubbleManager.this.deleteLayout.setVisibility(View.GONE);
                            }
                        }
                        if (item.fileCount != -1)
                        {
                            // For transfers, the bubble is removed only when startChooser returns
                            // true, so it stays if nothing was opened.
                            if (MainActivity.mainActivityRef.get().startChooser(item))
                            {
                                ChatBubbleManager.this.windowManager.removeView(bubble);
                                ChatBubbleManager.this.bubbleViews.remove(bubble);
                                bubble.setOnTouchListener(null);
                            }
                        }
                        else
                        {
                            // For a count of -1, the bubble is removed before the peer is
                            // confirmed by ip and name.
                            ChatBubbleManager.this.windowManager.removeView(bubble);
                            ChatBubbleManager.this.bubbleViews.remove(bubble);
                            bubble.setOnTouchListener(null);
                            MainActivity.mainActivityRef.get().bringFragment(item.peerIndex, item.serverSide);
                        }
                        // Returning false here, even on ACTION_DOWN, stops the rest of that
                        // gesture from reaching this listener.
                        return false;
                    }
                    // Fed every event that gets this far, so a long press can still be detected
                    // during a drag.
                    detector.onTouchEvent(event);
                    
                    // Only set on ACTION_UP. The other cases leave it at 0.
                    float endRawY = 0;
                    // getAction is not masked, so secondary-pointer actions carry index bits and
                    // fall to default.
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            // One tracker per bubble, obtained on the first touch and cleared on
                            // later ones.
                            if (this.velocityTracker == null)
                            {
                                // Retrieve a new VelocityTracker object to watch the velocity of a motion.
                                this.velocityTracker = VelocityTracker.obtain();    

                            }
                            else
                            {
                                // Reset the velocity tracker back to its initial state.
                                this.velocityTracker.clear();
                            }
                            // Add a user's movement to the tracker.
                            this.velocityTracker.addMovement(event);
                            
                            // Raises the delete target by bubbleHeight over 500 ms, which is the
                            // offset deleteTop was computed with.
                            ChatBubbleManager.this.deleteLayout.setVisibility(View.VISIBLE);
                            // Below API 12 the overlay is shown without the rise.
                            if (Build.VERSION.SDK_INT >= 12)
                            {
                                ChatBubbleManager.this.deleteIcon.animate().translationY(-ChatBubbleManager.this.bubbleHeight).setDuration(500).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public final void onAnimationEnd(Animator animation)
                                    {
                                        super.onAnimationEnd(animation);
                                    }
                                });
                            }
                            //remember the initial position.
                            this.startParamX = params1.x;
                            this.startParamY = params1.y;
                            this.startRawX = event.getRawX();
                            this.startRawY = event.getRawY();
                            
                            // Returning true on ACTION_DOWN is what keeps move and up events
                            // coming to this listener.
                            return true;
                        case MotionEvent.ACTION_UP:
                            // Raw y of the release, compared with the raw y saved at ACTION_DOWN.
                            endRawY = event.getRawY();
                            // Velocity is in pixels per second. A fling counts when it is faster
                            // than 250 px/s downward and ends below where it started.
                            this.velocityTracker.computeCurrentVelocity(1000);
                            final float yVelocity = this.velocityTracker.getYVelocity(pointerId);
                            // A release at 800 px/s downward, below the start point, flings. At
                            // 200 px/s only the delete icon drops back.
                            if (yVelocity > 250 && endRawY > this.startRawY)
                            {
                                // Each of 20 steps covers a twentieth of the way to the bottom
                                // centre. For example, ending at y 1200 on a 1920 px screen gives
                                // dy = 36 px per step.
                                final int dy = (int)(ChatBubbleManager.this.screenHeight - endRawY) / 20;
                                // Aims at the screen's horizontal centre minus half a bubble. From
                                // raw x 200 on a 1080 px screen at density 3: (540 - 72 - 200) /
                                // 20 = 13 px per step.
                                final int dx = (int)(ChatBubbleManager.this.screenWidth / 2 - ChatBubbleManager.this.bubbleSize / 2 - event.getRawX()) / 20;
                                // Detached first, so further touches cannot drag the bubble while
                                // it flies off.
                                bubble.setOnTouchListener(null);
                                
                                // Runs off the main thread because it sleeps between frames. Each
                                // frame's layout update is posted back to the main thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        if (item.fileCount != -1)
                                        {
                                            // Transfers send the ready signal before the bubble
                                            // disappears.
                                            SocketTransfer.sendToSocket(item.peerIndex, item.serverSide, "{@~ready@}");
                                        }
                                        bubble.getLayoutParams();
                                        // Twenty steps of dx and dy, each followed by a 15 ms
                                        // pause.
                                        for (int i = 0; i < 20; i++)
                                        {
                                            // params1 is advanced on this thread. Each posted
                                            // runnable applies whatever values params1 holds when
                                            // it runs.
                                            params1.y += dy;
                                            params1.x += dx;

                                            final int frame = i;
                                            AppUtils.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run()
                                                {
                                                    if (Build.VERSION.SDK_INT >= 11)
                                                    {
                                                        // Alpha goes from 1 at frame 0 to 0 at frame 19. The
                                                        // 20 frames, 15 ms apart, take about 300 ms.
                                                        bubble.setAlpha(1 - frame / 19f);
                                                    }
                                                    // Runs on the main thread, where window layout
                                                    // updates are made.
                                                    ChatBubbleManager.this.windowManager.updateViewLayout(bubble, params1);
                                                }
                                            });

                                            try
                                            {
                                                // An interruption is ignored and the loop goes on.
                                                Thread.sleep(15);
                                            }
                                            catch (Exception e)
                                            {
                                            }
                                        }
                                        // Removal is posted after the last frame's update.
                                        AppUtils.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                ChatBubbleManager.this.windowManager.removeView(bubble);
                                                ChatBubbleManager.this.bubbleViews.remove(bubble);
                                            }
                                        });
                                    }
                                }).start();
                            }
                            // Skipped while a drop animation owns the delete icon, because that
                            // animation lowers and hides the icon itself.
                            if (ChatBubbleManager.this.bubbleIdle)
                            {
                                if (Build.VERSION.SDK_INT >= 12)
                                {
                                    ChatBubbleManager.this.deleteIcon.animate().translationY(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public final void onAnimationEnd(Animator animation)
                                        {
                                            super.onAnimationEnd(animation);
                                            deleteLayout.setVisibility(View.GONE);
                                        }
                                    });
                                }
                                else
                                {
                                    ChatBubbleManager.this.deleteLayout.setVisibility(View.GONE);
                                }
                            }
                            // Cleared after each gesture but kept for the next ACTION_DOWN rather
                            // than recycled.
                            this.velocityTracker.clear();
                            return true;
                        // Cancel lowers the delete icon like a release but never flings.
                        case MotionEvent.ACTION_CANCEL:
                            if (ChatBubbleManager.this.bubbleIdle)
                            {
                                if (Build.VERSION.SDK_INT >= 12)
                                {
                                    ChatBubbleManager.this.deleteIcon.animate().translationY(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public final void onAnimationEnd(Animator animation)
                                        {
                                            super.onAnimationEnd(animation);
                                            deleteLayout.setVisibility(View.GONE);
                                        }
                                    });
                                }
                                else
                                {
                                    ChatBubbleManager.this.deleteLayout.setVisibility(View.GONE);
                                }
                            }
                            this.velocityTracker.clear();
                            // No return here: cancel falls through to the final return false.
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Add a user's movement to the tracker.
                            this.velocityTracker.addMovement(event);
                            // Uses raw screen coordinates because the window moves under the
                            // finger, which would shift view-relative coordinates. The position is
                            // clamped so the whole bubble stays on screen.
                            params1.x = this.startParamX + (int)(event.getRawX() - this.startRawX);
                            params1.y = this.startParamY + (int)(event.getRawY() - this.startRawY);
                            // For example, on a 1920 px tall screen at density 3, y is held
                            // between 0 and 1776.
                            if (params1.y < 0)
                            {
                                params1.y = 0;
                            }
                            else if (params1.y > ChatBubbleManager.this.screenHeight - ChatBubbleManager.this.bubbleSize)
                            {
                                params1.y = ChatBubbleManager.this.screenHeight - ChatBubbleManager.this.bubbleSize;
                            }
                            if (params1.x < 0)
                            {
                                params1.x = 0;
                            }
                            else if (params1.x > ChatBubbleManager.this.screenWidth - ChatBubbleManager.this.bubbleSize)
                            {
                                params1.x = ChatBubbleManager.this.screenWidth - ChatBubbleManager.this.bubbleSize;
                            }
                            ChatBubbleManager.this.windowManager.updateViewLayout(bubble, params1);
                            
                            // Dropping within bubbleSize of the delete target removes the bubble
                            // at once. The icon then spins a full turn, lowers and hides, and only
                            // after that does bubbleIdle become true again.
                            if (Math.pow(params1.x - ChatBubbleManager.this.deleteLeft, 2) + Math.pow(ChatBubbleManager.this.deleteTop - params1.y, 2) <= Math.pow(ChatBubbleManager.this.bubbleSize, 2))
                            {
                                // Set before the animations start, so an ACTION_UP or cancel that
                                // arrives meanwhile leaves the icon to this sequence.
                                ChatBubbleManager.this.bubbleIdle = false;
                                // The window is removed in the middle of the drag. Detaching the
                                // listener stops later events of this gesture from acting on it.
                                ChatBubbleManager.this.windowManager.removeView(bubble);
                                ChatBubbleManager.this.bubbleViews.remove(bubble);
                                bubble.setOnTouchListener(null);
                                if (Build.VERSION.SDK_INT >= 12)
                                {
                                    ChatBubbleManager.this.deleteIcon.animate().rotationBy(360).setDuration(400).setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public final void onAnimationEnd(Animator animation)
                                        {
                                            super.onAnimationEnd(animation);
                                            ChatBubbleManager.this.deleteIcon.animate().translationY(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public final void onAnimationEnd(Animator animation)
                                                {
                                                    super.onAnimationEnd(animation);
                                                    deleteLayout.setVisibility(View.GONE);
                                                    bubbleIdle = true;
                                                }
                                            });
                                        }
                                    });
                                }
                                else
                                {
                                    // Without animation, the icon is idle again at once.
                                    ChatBubbleManager.this.bubbleIdle = true;
                                    ChatBubbleManager.this.deleteLayout.setVisibility(View.GONE);
                                }
                                
                                // The ready signal for transfers is sent off the main thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        if (item.fileCount != -1)
                                        {
                                            SocketTransfer.sendToSocket(item.peerIndex, item.serverSide, "{@~ready@}");
                                        }
                                    }
                                }).start();
                            }
                            
                            // Returns false after every move, whether or not the bubble was
                            // dropped.
                            return false ;
                        default:
                            break;
                    }
                }
                catch (Exception ignored)
                {
                }
                // Any exception in the handler, including an empty activity reference, is
                // swallowed and the event goes unhandled.
                return false;
            }
        });
        // Listed before the window is added, so the next showBubble's slot search sees it.
        this.bubbleViews.add(bubble);
        //Add the view to the window
        this.windowManager.addView(bubble, params);
        
        // Clears the bubble's focus one second after it is added.
        AppUtils.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    bubble.clearFocus();
                }
                catch (Exception ignored){}
            }
        }, 1000);
    }
}
