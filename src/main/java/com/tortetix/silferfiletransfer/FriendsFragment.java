/*
 * Shows the connected peers in a list, with a send button that opens a file picker for sending to
 * several of them. The layout and the button are kept in static weak references, so the static
 * updateSendFabVisibility can reach them without an instance and without keeping the view alive.
 * An info text is visible only while the list has no rows.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class FriendsFragment extends android.support.v4.app.Fragment {
    public static WeakReference<LinearLayout> contentLayout;
    public static WeakReference<FloatingActionButton> sendFab;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.l_amigos, null);

        contentLayout = new WeakReference<LinearLayout>((LinearLayout) view.findViewById(R.id.ll_amigos_content));
        sendFab = new WeakReference<FloatingActionButton>((FloatingActionButton) view.findViewById(R.id.chat_ib_send));

        final TextView infoView = (TextView) view.findViewById(R.id.tv_info);

        // The info text hides when a child is added and comes back when a removal leaves the
        // layout with no children.
        contentLayout.get().setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if(infoView.getVisibility()==View.VISIBLE) {
                    infoView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                if(contentLayout.get().getChildCount()==0) {
                    infoView.setVisibility(View.VISIBLE);
                }
            }
        });

        sendFab.get().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.trackEvent("Features","Send Multiple","",-1L);
                final Intent intent = new Intent(MainActivity.mainActivityRef.get(), A_FilePicker.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("index", -1);
                intent.putExtra("servidor", false);
                intent.putExtra("type", 0);
                // From API 12 on, the button jumps to 1.25 times its size and shrinks back over
                // 200 ms, and the picker opens only when that animation ends; older versions open
                // the picker at once.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                    sendFab.get().setScaleX(1.25f);
                    sendFab.get().setScaleY(1.25f);
                    sendFab.get()
                            .animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    getActivity().startActivity(intent);
                                }
                            });
                } else {
                    MainActivity.mainActivityRef.get().startActivity(intent);
                }



            }
        });

        return view;
    }

    /**
     * Shows the button only when at least two peers remain after the free slots and the pending
     * ids are subtracted from the child count; for example, 4 children, 1 free slot and 1 pending
     * id leave 2, so the button is visible. If onCreateView has not run yet, contentLayout is null
     * and the error is reported instead.
     */
    static void updateSendFabVisibility(){
        try {
            int numUsers=contentLayout.get().getChildCount();
            if(FileTransferServer.freeSlots!=null) numUsers-=FileTransferServer.freeSlots.size();
            if(ClientConnector.pendingIds!=null) numUsers-=ClientConnector.pendingIds.size();
            if(numUsers<=1){
                sendFab.get().setVisibility(View.INVISIBLE);
            }
            else {
                sendFab.get().setVisibility(View.VISIBLE);
            }
        }
        catch(Exception ex){
            MyApplication.reportException(ex, "frg_amigos F_update_chat_ib_send");
        }
    }
}
