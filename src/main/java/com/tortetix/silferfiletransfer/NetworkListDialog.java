package com.tortetix.silferfiletransfer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

public final class NetworkListDialog extends android.support.v4.app.DialogFragment {

    NetworkListDialog self;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Keeps a reference to this dialog for the list adapter built in onCreateView.
	self = this;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	super.onCreateView(inflater, container, savedInstanceState);

	View view = inflater.inflate(R.layout.wifi_list_network, container, false);
	ListView lv = (ListView) view.findViewById(R.id.lv);

	lv.setAdapter(new NetworkListAdapter(getActivity().getApplicationContext(), self));

	return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
	// requestFeature has to run before super.onActivityCreated. If it throws, that still runs and the dialog
	// opens without the title and animation settings.
	try {
	    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    super.onActivityCreated(savedInstanceState);
	    getDialog().getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
	} catch (Exception e) {
	    super.onActivityCreated(savedInstanceState);
	}
    }
}
