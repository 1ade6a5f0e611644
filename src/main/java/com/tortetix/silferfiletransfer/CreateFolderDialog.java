/*
 * Asks for a new folder name and creates it inside folderPath, which is either an existing
 * filesystem directory or a document Uri string. Whether the path exists as a File chooses between
 * File.mkdir and DocumentFile.createDirectory. On success the dialog closes and the new folder is
 * appended to FolderChooserFragment's list, marked selected through
 * FolderListAdapter.selectedPath, and the chooser's accept button is enabled. Failures show a
 * toast and leave the dialog open.
 */
package com.tortetix.silferfiletransfer;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

public final class CreateFolderDialog extends android.support.v4.app.DialogFragment {

    /**
     * Parent location read from the "imgPath" argument; it may be a plain path or a document Uri
     * string.
     */
    public String folderPath;

    public static CreateFolderDialog newInstance(String imgPath){
        CreateFolderDialog ipp = new CreateFolderDialog();
        Bundle args = new Bundle();
        args.putString("imgPath", imgPath);
        ipp.setArguments(args);
        return ipp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fragment arguments
        Bundle args = getArguments();
        if (args != null) {
            folderPath = args.getString("imgPath");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View mainView = inflater.inflate(R.layout.create_folder, container, false);
        final Button okButton = (Button) mainView.findViewById(R.id.btt_ok);
        final EditText nameInput = (EditText) mainView.findViewById(R.id.et_name);
        // reject input containing characters that are not allowed in folder names
        nameInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning "" drops the whole inserted chunk if any character in it is forbidden,
                // while null accepts the input unchanged; pasting "a/b" therefore inserts nothing.
                for (int i = start; i < end; i++) {
                    Character sourceDigit = new Character(source.charAt(i));
                    if (sourceDigit.equals('?') || sourceDigit.equals('?') || sourceDigit.equals(':') || sourceDigit.equals('\\') || sourceDigit.equals('"') || sourceDigit.equals('*') || sourceDigit.equals('|') || sourceDigit.equals('/') || sourceDigit.equals('>') || sourceDigit.equals('<')) {
                        return "";
                    }
                }
                return null;
            }
        }});
        nameInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // OK is enabled only when the name holds at least one letter, digit or underscore:
                // "..." keeps it disabled, "a." enables it.
                if (nameInput.getText().length() > 0 && nameInput.getText().toString().matches(".*\\w.*")) {
                    okButton.setEnabled(true);
                }else {
                    okButton.setEnabled(false);
                }
            }
            public void afterTextChanged(Editable s) {}
        });
        okButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    // A path that exists as a File is handled with java.io; anything else is
                    // treated as a document Uri string.
                    boolean isLegacyMode = new File(folderPath).exists();
                    if (!isLegacyMode){
                        android.support.v4.provider.DocumentFile currentParent = SafUtils.fromUriString(folderPath);
                        if(currentParent == null){
                            // The parent document could not be resolved, so nothing is created.
                            Toast.makeText(getActivity(), R.string.mm12, Toast.LENGTH_LONG).show();
                        }else{
                            // A child of that name, file or folder, gets the same message the File
                            // branch uses for an existing directory.
                            android.support.v4.provider.DocumentFile sf = SafUtils.findChild(currentParent, nameInput.getText().toString());
                            if(sf != null){
                                Toast.makeText(getActivity(), R.string.mm10, Toast.LENGTH_LONG).show();
                            }else{
                                android.support.v4.provider.DocumentFile newFolder = currentParent.createDirectory(nameInput.getText().toString());
                                // Only a non-null result that also passes exists() counts as created.
                                if(newFolder != null && newFolder.exists()){
                                    Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_LONG).show();
                                    // The new entry stores the document Uri string as its path,
                                    // the same form the chooser uses for document locations.
                                    dismiss();
                                    FileEntry item = new FileEntry();
                                    item.name = newFolder.getName();
                                    item.path = newFolder.getUri().toString();
                                    item.count = -4;
                                    item.iconRes = R.drawable.folder;
                                    ((FolderListAdapter) FolderChooserFragment.instance.get().listView.getAdapter()).add(item);
                                    FolderChooserFragment.instance.get().listView.smoothScrollToPosition(FolderChooserFragment.instance.get().listView.getAdapter().getCount());
                                    // Marking the path selected and invalidating the rows shows
                                    // the new folder as the current choice, and enabling accept
                                    // lets the user confirm it at once.
                                    FolderListAdapter.selectedPath = item.path;
                                    FolderChooserFragment.instance.get().listView.invalidateViews();
                                    FolderChooserFragment.instance.get().acceptButton.setEnabled(true);
                                }else{
                                    Toast.makeText(getActivity(), R.string.mm12, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }else{
                        // The name is joined with File.separator; mkdir creates a single level, so
                        // it needs the parent to exist.
                        File targetFile = new File(folderPath + File.separator + nameInput.getText().toString());
                        // An existing directory and an existing plain file of that name get
                        // different messages.
                        if (targetFile.exists()) {
                            if (targetFile.isDirectory()) {
                                Toast.makeText(getActivity(), R.string.mm10, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), R.string.mm11, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // mkdir returns false when it cannot create the folder, which leads to
                            // the generic error toast.
                            if (targetFile.mkdir()) {
                                Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_LONG).show();
                                dismiss();
                                FileEntry item = new FileEntry();
                                item.name = targetFile.getName();
                                item.path = targetFile.getAbsolutePath();
                                item.count = -4;
                                item.iconRes = R.drawable.folder;
                                ((FolderListAdapter) FolderChooserFragment.instance.get().listView.getAdapter()).add(item);
                                FolderChooserFragment.instance.get().listView.smoothScrollToPosition(FolderChooserFragment.instance.get().listView.getAdapter().getCount());
                                FolderListAdapter.selectedPath = item.path;
                                FolderChooserFragment.instance.get().listView.invalidateViews();
                                FolderChooserFragment.instance.get().acceptButton.setEnabled(true);
                            } else {
                                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }catch (Exception e){
                    // Any exception in either branch, including the chooser updates, ends in the
                    // generic error toast.
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                }
            }
        });
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // requestFeature must come before super.onActivityCreated, where DialogFragment sets the
        // dialog's content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onActivityCreated(savedInstanceState);
        int ID_ANIMATION = R.style.dialog_animation;
        getDialog().getWindow().getAttributes().windowAnimations = ID_ANIMATION;
    }
}
