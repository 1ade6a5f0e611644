package com.tortetix.silferfiletransfer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

public final class NetworkListDialog extends android.support.v4.a.g {

    NetworkListDialog self;

    @Override
    public final void a(Bundle savedInstanceState) {
	super.a(savedInstanceState);
	// Keeps a reference to this dialog for the list adapter built in a().
	self = this;
    }

    @Override
    public final View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	super.a(inflater, container, savedInstanceState);

	View view = inflater.inflate(R.layout.wifi_list_network, container, false);
	ListView lv = (ListView) view.findViewById(R.id.lv);

	lv.setAdapter(new NetworkListAdapter(i().getApplicationContext(), self));

	return view;
    }

    @Override
    public final void c(Bundle savedInstanceState) {
	// requestFeature has to run before super.c. If it throws, super.c still runs and the dialog
	// opens without the title and animation settings.
	try {
	    f.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    super.c(savedInstanceState);
	    f.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
	} catch (Exception e) {
	    super.c(savedInstanceState);
	}
    }
}
