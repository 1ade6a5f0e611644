/*
 * Dialog that lets the user choose which listed peers receive the files in
 * MainActivity.pendingFiles. onCreate counts those files and their total size on a background
 * thread and writes the summary into the view once it exists. Tapping a row toggles its selection,
 * and the send button is enabled only while something is selected. Send starts one SendFileThread
 * per selected peer with every pending file, and send, cancel and a dismissal without either
 * button each set sended_implicit on the fragment tagged for each listed peer. When the dialog is
 * removed, fileItems is cleared and nulled and any waiting transfer is started through
 * sendImplicitFiles.
 */
package com.tortetix.silferfiletransfer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public final class ImplicitFileSendFragment extends android.support.v4.app.DialogFragment {
    TextView infoText;
    Button sendButton;
    String infoMessage = "";
    /**
     * Stays true until a button is pressed; onDestroy uses it to detect a dismissal where neither
     * button was pressed.
     */
    boolean sendPending = true;

    /**
     * When this is true as the dialog is removed, the flag is reset and sendImplicitFiles runs.
     */
    public static boolean transferPending;
    /**
     * The peers shown in the list, shared by the adapter and both buttons; it must be set before
     * the dialog is shown, because onCreateView hands it to the adapter, and it is null after
     * removal.
     */
    public static ArrayList<TransferModels.ReplyHeader> fileItems;
    /**
     * Written by the counting thread and read on the main thread after that thread posts its
     * update.
     */
    long totalSize = 0;
    int fileCount = 0;

    @Override
    public final void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);
            // count the pending files and their total size in the background
            new Thread(new Runnable() {
                public final void run() {
                    try {
                        for(String fileUri:MainActivity.pendingFiles) {
                            File fil = new File(fileUri);
                            if(!fil.exists())continue;
                            // Files that are not regular files or can't be read add nothing to the
                            // count or the size.
                            if(fil.isFile() &&fil.canRead()) {
                                totalSize += fil.length()  ;
                                fileCount++;
                            }
                            else if(fil.isDirectory()){
                                // A directory adds every readable file that collectFiles gathers
                                // into the referenced list.
                                AtomicReference<ArrayList<String>> filesRefer = new AtomicReference<ArrayList<String>>(new ArrayList<String>());
                                AppUtils.collectFiles(fileUri,filesRefer);
                                ArrayList<String> files=filesRefer.get();
                                for(String fileUri2:files){
                                    File fil2=new File(fileUri2);
                                    if(fil2.canRead()) {
                                        totalSize += fil2.length();
                                        fileCount++;
                                    }
                                }

                            }
                        }

                    }
                    catch(Exception ex){}

                    // give the view a moment to be created
                    if(infoText==null){
                        try {
                            Thread.sleep(1000);
                        }catch(Exception ex){}
                    }

                    // If the view still does not exist after the single one-second wait, the
                    // summary is never shown.
                    if(infoText!=null) {
                        AppUtils.runOnMainThread(new Runnable() {
                            public final void run() {
                                // A count above one uses the plural string, while 0 and 1 both use
                                // the singular.
                                if (fileCount > 1) {
                                    infoMessage = fileCount + " " + AppUtils.getResourceString(R.string.Ficheiros) + " (" + AppUtils.formatFileSize(totalSize) + ")";
                                } else {
                                    infoMessage = fileCount + " " + AppUtils.getResourceString(R.string.Ficheiro) + " (" + AppUtils.formatFileSize(totalSize) + ")";
                                }
                                infoText.setText(infoMessage);
                            }
                        });
                    }
                }
            }).start();
        }
        catch(Exception ex){
            MyApplication.reportException(ex, "D_implicit_file_send onCreate");
            MainActivity.showMessage("in D_implicit_file_send onCreate: "+ex.toString());
        }

    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, final ViewGroup viewGroup, Bundle bundle) {
        View view=null;
        try {
            super.onCreateView(layoutInflater, viewGroup, bundle);
            view= layoutInflater.inflate(R.layout.dialog_implicit_file_send, viewGroup, false);
            sendButton = (Button) view.findViewById(R.id.btt_send);
            infoText = (TextView) view.findViewById(R.id.tv_info);
            ListView lv = (ListView) view.findViewById(R.id.lv);



            // The adapter works on the same fileItems list, so the selection flags toggled below
            // are the ones the send button reads.
            lv.setAdapter(new ImplicitFileAdapter(getActivity().getApplicationContext(), fileItems));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ImageView iv2 = (ImageView) view.findViewById(R.id.iv_selected);

                    // The icon is switched before the flag flips, so it shows the state the row is
                    // about to have.
                    if (!fileItems.get(position).selected) {
                        iv2.setImageResource(R.drawable.selected);
                    } else {
                        iv2.setImageResource(R.drawable.unselected);
                    }
                    fileItems.get(position).selected = !fileItems.get(position).selected;
                    // Send stays enabled only while at least one row is selected; deselecting the
                    // last one disables it.
                    boolean hasSel = false;
                    for (TransferModels.ReplyHeader rh : fileItems) {
                        if (rh.selected) {
                            hasSel = true;
                            break;
                        }
                    }
                    sendButton.setEnabled(hasSel);
                }
            });

            sendButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    for(TransferModels.ReplyHeader fileItem:fileItems) {
                        if (fileItem.selected) {
                            if(MainActivity.pendingFiles != null){
                                String[] arr = new String[MainActivity.pendingFiles.size()];
                                String[] filenames = MainActivity.pendingFiles.toArray(arr);
                                SocketTransfer.SendFileThread sft = new SocketTransfer.SendFileThread(fileItem.id, fileItem.isServer, filenames, -1, 0L);
                                sft.start();
                            }
                        }
                        // Every listed peer, selected or not, gets sended_implicit set on the
                        // fragment tagged s or c (by isServer) followed by its id; if no such
                        // fragment exists the call throws and the error is reported.
                        String id = (fileItem.isServer ? "s" : "c") + fileItem.id;
                        MainActivity.mainActivityRef.get().getSupportFragmentManager().findFragmentByTag(id).getArguments().putBoolean("sended_implicit", true);
                    }
                    dismiss();
                    sendPending = false;
                }
            });
            Button cancelButton = (Button) view.findViewById(R.id.btt_cancel);
            // Cancel marks the same fragments but starts no transfer.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    for(TransferModels.ReplyHeader fileItem:fileItems) {
                        String id = (fileItem.isServer? "s":"c")+fileItem.id;
                        MainActivity.mainActivityRef.get().getSupportFragmentManager().findFragmentByTag(id).getArguments().putBoolean("sended_implicit", true);
                    }
                    dismiss();
                    sendPending = false;
                }
            });
        }
        catch(Exception ex){
            MyApplication.reportException(ex, "D_implicit_file_send onCreateView");
            MainActivity.showMessage("in D_implicit_file_send onCreateView: "+ex.toString());
        }
        return view;
    }

    @Override
    public final void onDestroy() {
        try {
            super.onDestroy();
            // When isRemoving() is set and neither button was pressed, the peers are still marked here.
            if(isRemoving() &&  sendPending){
                for(TransferModels.ReplyHeader fileItem:fileItems) {
                    String id = (fileItem.isServer? "s":"c")+fileItem.id;
                    MainActivity.mainActivityRef.get().getSupportFragmentManager().findFragmentByTag(id).getArguments().putBoolean("sended_implicit", true);
                    dismiss();
                }
            }
            // isRemoving is false when the fragment is only recreated, for example on rotation, so
            // the shared list is released and a waiting transfer is started only when the dialog
            // really goes away.
            if (isRemoving()) {
                fileItems.clear();
                fileItems = null;
                if(transferPending) {
                    transferPending = false;
                    SocketTransfer.sendImplicitFiles();
                }
            }
        }
        catch(Exception ex){
            MyApplication.reportException(ex, "D_implicit_file_send onDestroy");
            MainActivity.showMessage("in D_implicit_file_send onDestroy: "+ex.toString());
        }
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        try {
            // dialog without title
            getDialog().getWindow().requestFeature(1);
            // super comes after requestFeature because DialogFragment sets the dialog's content
            // here, and Android rejects a feature request once content has been added.
            super.onActivityCreated(bundle);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        }
        catch(Exception ex){
            MyApplication.reportException(ex, "D_implicit_file_send onActivityCreated");
            MainActivity.showMessage("in D_implicit_file_send onActivityCreated: "+ex.toString());
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        try {
            // The enabled state is saved so that a recreated dialog keeps it; onViewStateRestored
            // reads it back.
            bundle.putBoolean("btt_send_enabled", sendButton.isEnabled());
            super.onSaveInstanceState(bundle);
        }
        catch(Exception ex){
            MyApplication.reportException(ex, "D_implicit_file_send onSaveInstanceState");
            MainActivity.showMessage("in D_implicit_file_send onSaveInstanceState: "+ex.toString());
        }
    }

    @Override
    public final void onViewStateRestored(Bundle bundle) {
        try {
            super.onViewStateRestored(bundle);
            if (bundle != null) {
                sendButton.setEnabled(bundle.getBoolean("btt_send_enabled"));
            }
        }
        catch(Exception ex){
            MyApplication.reportException(ex, "D_implicit_file_send onViewStateRestored");
            MainActivity.showMessage("in D_implicit_file_send onViewStateRestored: "+ex.toString());
        }
    }
}
