/*
 * Shows one image in a zoomable TouchImageView with its name and path below. The decode waits for
 * the first pre-draw so the view's measured width is known, and it only starts when the path is an
 * existing file. A document Uri string still gets its name and path labels but no image.
 */
package com.tortetix.silferfiletransfer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import java.io.File;

public final class ImageViewDialog extends android.support.v4.app.DialogFragment {

    public String imagePath;

    public static ImageViewDialog newInstance(String imgPath){
        ImageViewDialog ipp = new ImageViewDialog();
        Bundle args = new Bundle();
        args.putString("imgPath", imgPath);
        ipp.setArguments(args);
        return ipp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.trackEvent("View", "Image", "Dialog", (long) -1);
        // fragment arguments
        Bundle args = getArguments();
        if (args != null) {
            imagePath = args.getString("imgPath");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View propertiesLayoutView = inflater.inflate(R.layout.dialogimageview, container, false);
        final TouchImageView imageView = (TouchImageView) propertiesLayoutView.findViewById(R.id.dlg_imgView);
        // load the image once the view has been measured
        imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so the load starts once rather than on every frame.
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                int imageViewWidth = imageView.getMeasuredWidth();
                imageView.setTag(imagePath);
                if (new File(imagePath).exists()) {
                    // The measured width bounds both dimensions of the decode, so the image is
                    // sized to a square as wide as the view.
                    new FileImageTask(imageView, imageViewWidth, imageViewWidth).execute();
                }
                return true;
            }
        });
        File fl = new File(imagePath);
        TextView tvName = (TextView) propertiesLayoutView.findViewById(R.id.dgImage_tvName);
        TextView tvPath = (TextView) propertiesLayoutView.findViewById(R.id.dgImage_tvPath);
        // For a Uri string, File.getName returns the text after the last slash.
        tvName.setText(fl.getName());
        String displayPath = SafUtils.toFilePath(imagePath);
        // Falls back to the raw string when SafUtils gives no file path for it.
        tvPath.setText(displayPath == null ? imagePath : displayPath);
        return propertiesLayoutView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // requestFeature must come before super.onActivityCreated, where the dialog's content is
        // set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onActivityCreated(savedInstanceState);
        int ID_ANIMATION = R.style.dialog_animation;
        getDialog().getWindow().getAttributes().windowAnimations = ID_ANIMATION;
    }
}
