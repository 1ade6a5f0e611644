/*
 * Shows a titleless, animated dialog whose OK button opens the system document tree picker and
 * then closes the dialog. The picker is started from the host activity with request code 60000, so
 * the chosen tree arrives in that activity's onActivityResult, not in this fragment.
 */
package com.tortetix.silferfiletransfer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

/**
 * Dialog asking the user to pick the SD card through the document tree picker.
 */
@TargetApi(21)
public final class SdCardDialogFragment extends android.support.v4.app.DialogFragment {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mainView = inflater.inflate(R.layout.dlg_ask_sdcard,container,false);
        Button button=(Button)mainView.findViewById(R.id.btt_ok);
        button.setOnClickListener(new View.OnClickListener(){

            @Override
            public final void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // The host activity must check for request code 60000 when it handles results.
                SdCardDialogFragment.this.getActivity().startActivityForResult(intent, 60000);
                SdCardDialogFragment.this.dismiss();
            }
        });
        return mainView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        // The no-title feature must be requested before the superclass call, which places this
        // fragment's view in the dialog; requesting a window feature after content is added
        // throws.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
    }


}
