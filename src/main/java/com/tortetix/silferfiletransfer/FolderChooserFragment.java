/*
 * Lets the user pick a destination folder, either returning a plain path to the calling activity
 * (index -1) or accepting or refusing an incoming transfer described by the launching intent.
 * onCreate reads the intent and calls loadFolder. loadFolder detaches and reattaches the fragment
 * to show a progress layout, fills the static FolderListAdapter.items on a worker thread, then
 * reattaches again on the main thread so onCreateView inflates the list. Item clicks and the back
 * row go through navigateTo, which updates the path history and scroll stack and then calls
 * loadFolder again. A path is either the "-1" marker for the storage-root list, a filesystem path,
 * or a SAF tree URI string.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FolderChooserFragment extends android.support.v4.app.Fragment {

    /**
     * Weak handle to the live fragment, set in onCreate and cleared in onDestroy; the accept
     * listener and loadFolder's worker reach the fragment through it.
     */
    static WeakReference<FolderChooserFragment> instance;
    /**
     * -1 selects plain folder-picking mode; any other value is passed to SocketTransfer and
     * embedded in the accept message. A missing extra defaults to 0, which means transfer mode.
     */
    int index;
    String originalMessage;
    String name;
    String summary;
    /**
     * Folder whose contents are listed: "-1" for the storage-root list, otherwise a file path or a
     * SAF tree URI string. Written both on the UI thread and by loadFolder's worker.
     */
    String currentPath;

    LinearLayout backLayout;

    /**
     * Bytes of the incoming transfer. It is static, so the space checks and the storage-root
     * listing see the value set by the last onCreate.
     */
    static long totalSize;
    boolean serverMode;

    ListView listView;
    Button acceptButton;
    /**
     * List index to scroll to after a restore from preferences; -1 when none is pending.
     * onCreateView consumes it once.
     */
    int pendingScrollPosition = -1;
    /**
     * Paths entered, oldest first, with "-1" standing for the root list; the element at size-2 is
     * the parent the back row returns to, and an empty list means the root list is showing.
     */
    List<String> pathHistory = new ArrayList<>();
    /**
     * Stack of list positions clicked when moving forward; each back move pops one so the parent
     * list scrolls to the entry that was opened.
     */
    ArrayList<Integer> backPositions;
    /**
     * false makes onCreateView inflate the progress layout, true the folder list.
     */
    boolean readyToShow;
    /**
     * -1 when nothing is pending, -2 after a back move so the next list view pops backPositions,
     * otherwise the last clicked position.
     */
    int clickedPosition;

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (listView != null) {
            listView.setAdapter(null);
            listView = null;
        }
        acceptButton = null;
        currentPath = null;
        name = null;
        summary = null;
        FolderListAdapter.items = null;
        instance.clear();
        instance = null;
        backPositions = null;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putString("str_current_path", currentPath);
        outState.putIntegerArrayList("back_positions", backPositions);
        outState.putInt("clicked_position", clickedPosition);
        outState.putBoolean("ready_to_show", readyToShow);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Set first so the worker started by loadFolder below can reach this fragment.
            instance = new WeakReference<>(this);
            final Intent intent = getActivity().getIntent();
            index = intent.getIntExtra("index", 0);

            if (index != -1) {
                // A numFiles of 0 or 1 takes the singular string R.string.Ficheiro, and 2 or more
                // takes the plural; e.g. 3 files gives "3 " + plural string + " (" + formatted
                // total size + ")".
                final int numFiles = intent.getIntExtra("num_files", 0);
                name = intent.getStringExtra("name");
                totalSize = intent.getLongExtra("total_size", 0);
                // A missing "servidor" extra defaults to server mode.
                serverMode = intent.getBooleanExtra("servidor", true);
                originalMessage = intent.getStringExtra("orinal_msg");

                // summary
                if (numFiles <= 1)
                    summary = numFiles + " " + AppUtils.getResourceString(R.string.Ficheiro) + " (" + AppUtils.formatFileSize(totalSize) + ")";
                else
                    summary = numFiles + " " + AppUtils.getResourceString(R.string.Ficheiros) + " (" + AppUtils.formatFileSize(totalSize) + ")";
            } else {
                // Picking mode has no header text and no size to check, so a totalSize of 0 makes
                // every space check pass.
                name = "";
                totalSize = 0;
                summary = "";
            }

            // is the first time?
            if (savedInstanceState == null) {
                clickedPosition = -1;
                backPositions = new ArrayList<>();

                // On first start, transfer mode reopens the folder saved by the last accept,
                // because the non-null marker makes loadFolder read preferences; picking mode
                // starts at the storage roots.
                if (index != -1) {
                    loadFolder("", "");
                } else {
                    loadFolder("-1", null);
                }
            } else {
                // get the saved previous navigation state
                clickedPosition = savedInstanceState.getInt("clicked_position");
                backPositions = savedInstanceState.getIntegerArrayList("back_positions");
                readyToShow = savedInstanceState.getBoolean("ready_to_show");
                currentPath = savedInstanceState.getString("str_current_path");
                // A null marker skips the preference lookup, so the saved path is reloaded as it
                // is.
                loadFolder(currentPath, null);
            }
        } catch (Exception e) { }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view;
        if (!readyToShow) {
            view = inflater.inflate(R.layout.progress, null);
        } else {
            view = inflater.inflate(R.layout.choosefolder, null);

            // lists the files and folder
            listView = (ListView) view.findViewById(R.id.lv);
            // The adapter wraps the static list that loadFolder's worker filled before setting
            // readyToShow.
            listView.setAdapter(new FolderListAdapter(getActivity().getApplicationContext(), FolderListAdapter.items));

            // shows the folder name and info
            TextView tvName = (TextView) view.findViewById(R.id.tv_name); tvName.setText(name);
            TextView tvInfo = (TextView) view.findViewById(R.id.tv_info); tvInfo.setText(summary);

            // set the list initial position
            if ((clickedPosition == -2 && backPositions.size() > 0) || pendingScrollPosition != -1) {
                final int position;
                if (pendingScrollPosition != -1) {
                    position = pendingScrollPosition;
                    pendingScrollPosition = -1;
                } else {
                    position = backPositions.get(backPositions.size() - 1);
                    backPositions.remove(backPositions.size() - 1);
                    clickedPosition = -1;
                }

                // The selection is applied a second later, giving the new list time to lay out;
                // listView is rechecked because onDestroy may have nulled it by then.
                AppUtils.runOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listView != null) {
                            listView.setSelection(position);
                            listView.clearFocus();
                        }
                    }
                }, 1000);
            }

            // list item clicked
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Opening an entry moves forward into its path and records the clicked position
                // for the return trip.
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    FileEntry entry = FolderListAdapter.items.get(position);
                    navigateTo(entry.path, position);
                }
            });

            // accept button
            acceptButton = (Button) view.findViewById(R.id.btt_accept);
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        MainActivity.suppressFlag = true;
                        MainActivity.clearSuppressFlag();
                        if (index == -1) {
                            Intent data = new Intent();
                            data.putExtra("path", FolderListAdapter.selectedPath);
                            getActivity().setResult(Activity.RESULT_OK, data);
                            getActivity().finish();
                        } else {
                            // save location
                            SharedPreferences prefs = FolderChooserFragment.instance.get().getActivity().getSharedPreferences("user_preference", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // These two keys are the ones loadFolder reads when a transfer-mode
                            // chooser next opens.
                            editor.putString("srt_selected_path", FolderListAdapter.selectedPath);
                            editor.putString("str_current_path", currentPath);
                            editor.commit();

                            // With originalMessage "abc", index 3, server mode and selectedPath
                            // "/x/Download", the answer is "tabc<s3></x/Download>".
                            String message;
                            // server mode marks the answer with "<s", client mode with "<c"
                            if (serverMode) {
                                message = "t" + originalMessage + "<s" + index + "><" + FolderListAdapter.selectedPath + ">";
                            } else {
                                message = "t" + originalMessage + "<c" + index + "><" + FolderListAdapter.selectedPath + ">";
                            }

                            Intent data = new Intent();
                            data.putExtra("type", 1);
                            data.putExtra("msg", message);
                            getActivity().setResult(Activity.RESULT_OK, data);

                            // On API 12 and up the button shrinks back from 125% over 200 ms and
                            // the activity finishes when that ends; older versions finish at once.
                            // In both cases the result is set before finish.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                                acceptButton.setScaleX(1.25f);
                                acceptButton.setScaleY(1.25f);
                                acceptButton.animate()
                                        .scaleX(1.0f)
                                        .scaleY(1.0f)
                                        .setDuration(200)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                getActivity().finish();
                                            }
                                        });
                            } else {
                                getActivity().finish();
                            }

                            // send the answer
                            SocketTransfer.ReceiveFileThread fileThread = new SocketTransfer.ReceiveFileThread(message);
                            // The receiving thread starts right away with the same message,
                            // without waiting for the animation or for the activity to finish.
                            fileThread.start();
                        }
                    } catch (Exception e) {
                        MyApplication.reportException(e, "F_ChooseFolder 0");
                    }
                }
            });

            // reject button
            final Button rejectButton = (Button) view.findViewById(R.id.btt_reject);
            // Picking mode relabels the buttons as yes and cancel.
            if (index == -1) {
                acceptButton.setText(R.string.yes);
                rejectButton.setText(R.string.cancel);
            }
            rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Picking mode cancels. Transfer mode returns RESULT_OK with an empty "msg" as
                    // the refusal and notifies the other side.
                    if (index == -1) {
                        Intent data = new Intent();
                        getActivity().setResult(Activity.RESULT_CANCELED, data);
                        getActivity().finish();
                    } else {
                        MainActivity.suppressFlag = true;
                        MainActivity.clearSuppressFlag();
                        Intent data = new Intent();
                        data.putExtra("type", 1);
                        data.putExtra("msg", "");
                        getActivity().setResult(Activity.RESULT_OK, data);

                        // Same press animation as accept: finish waits for the 200 ms scale-back
                        // on API 12 and up.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                            rejectButton.setScaleX(1.25f);
                            rejectButton.setScaleY(1.25f);
                            rejectButton.animate()
                                    .scaleX(1.0f)
                                    .scaleY(1.0f)
                                    .setDuration(200)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            getActivity().finish();
                                        }
                                    });
                        } else {
                            getActivity().finish();
                        }

                        // notify to server or client
                        new Thread(new Runnable() {
                            public void run() {
                                // The ready token is sent from a separate thread rather than the
                                // UI thread.
                                SocketTransfer.sendToSocket(index, serverMode, "{@~ready@}");
                            }
                        }).start();
                    }
                }
            });

            // new folder
            final ImageButton newDirButton = (ImageButton) view.findViewById(R.id.imb_newdir);
            // Below API 12 the buttons get a transparent clickable background in place of the
            // layout's.
            if (Build.VERSION.SDK_INT < 12) {
                newDirButton.setBackgroundResource(R.drawable.bg_transparent_clicable);
                newDirButton.setBackgroundResource(R.drawable.bg_transparent_clicable);
                acceptButton.setBackgroundResource(R.drawable.bg_transparent_clicable);
            }
            newDirButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The create-folder dialog gets currentPath as its parent folder; on API 12
                    // and up it opens after the press animation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        newDirButton.setScaleX(1.25f);
                        newDirButton.setScaleY(1.25f);
                        newDirButton.animate()
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .setDuration(200)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);

                                        // create folder dialog
                                        CreateFolderDialog.newInstance(currentPath).show(getActivity().getSupportFragmentManager().beginTransaction(), "ce");
                                    }
                                });
                    } else {
                        // create folder dialog
                        CreateFolderDialog.newInstance(currentPath).show(getActivity().getSupportFragmentManager().beginTransaction(), "ce");
                    }
                }
            });
            backLayout = (LinearLayout) view.findViewById(R.id.ll_back);
            // A non-empty history means a folder is open. The back row shows the parent's name,
            // which is the storage-root label R.string.mm9 when the parent is "-1" or the history
            // holds one entry. At the root list the new-folder button is hidden instead.
            if (pathHistory.size() > 0) {
                TextView tvUp = (TextView) backLayout.findViewById(R.id.tv_up);
                if (pathHistory.size() >= 2) {
                    String upFolder = pathHistory.get(pathHistory.size() - 2);
                    if (!upFolder.equals("-1")) {
                        File folder = new File(upFolder);
                        if (folder.exists()) {
                            tvUp.setText(folder.getName());
                        } else {
                            // Not a file on disk, so the entry is read as a SAF URI; if it can't
                            // be resolved, the label keeps its layout text.
                            android.support.v4.provider.DocumentFile documentFile = SafUtils.fromUriString(upFolder);
                            if (documentFile != null && documentFile.exists())
                                tvUp.setText(documentFile.getName());
                        }
                    } else {
                        tvUp.setText(R.string.mm9);
                    }
                } else {
                    tvUp.setText(R.string.mm9);
                }
                backLayout.setVisibility(View.VISIBLE);
                ((View)backLayout.getParent()).setVisibility(View.VISIBLE);

                // back navigation
                backLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With one entry the parent is the root list, otherwise it is the
                        // second-to-last entry; passing -1 marks the move as backward.
                        if (pathHistory.size() < 2) {
                            navigateTo("-1", -1);
                        } else {
                            navigateTo(pathHistory.get(pathHistory.size() - 2), -1);
                        }
                    }
                });
            } else {
                newDirButton.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Clears the selection and disables accept so a folder from the previous listing isn't sent,
     * records the move, then reloads. Example: history ["/s", "/s/a"] and back pressed targets
     * "/s", leaves ["/s"] and sets -2; clicking item 4, "/s/a/b", in "/s/a" instead pushes 4 and
     * appends "/s/a/b".
     */
    final void navigateTo(String newPath, int clickedPosition) {
        // navigate to the folder pathname
        FolderListAdapter.selectedPath = "";
        acceptButton.setEnabled(false);

        // A position of -1 means a move back: the last history entry is dropped, and
        // clickedPosition -2 tells the view to pop its saved scroll position. Any other value is a
        // move forward, which pushes both the position and the new path.
        if (clickedPosition != -1) {
            backPositions.add(clickedPosition);
            this.clickedPosition = clickedPosition;
        } else {
            this.clickedPosition = -2;
        }

        currentPath = newPath;
        if (clickedPosition != -1) {
            pathHistory.add(currentPath);
        } else {
            if (pathHistory.size() > 0)
                pathHistory.remove(pathHistory.size() - 1);
        }

        loadFolder(currentPath, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ArrayList<FileEntry> listDocumentTree(Uri uri) {
        ArrayList<FileEntry> fileList = new ArrayList<>();

        try {
            AppUtils.getPreference("uri0");

            Class<?> cls = Class.forName("android.support.v4.provider.TreeDocumentFile");
            Constructor<?> constructor = cls.getDeclaredConstructor(android.support.v4.provider.DocumentFile.class, Context.class, Uri.class);
            constructor.setAccessible(true);
            // setAccessible above lets this non-public constructor be called; the parent argument
            // is null.
            android.support.v4.provider.DocumentFile documentFile = (android.support.v4.provider.DocumentFile)constructor.newInstance(null, getActivity(), uri);

            if (documentFile == null || !documentFile.exists())
                documentFile = android.support.v4.provider.DocumentFile.fromTreeUri(getActivity(), uri);

            if (documentFile == null || !documentFile.exists() || !documentFile.canWrite())
                return listFolder("-1");

            // Each entry's path is the child's URI string, which navigateTo later passes back
            // through loadFolder.
            for (android.support.v4.provider.DocumentFile file : documentFile.listFiles()) {
                if (file.isDirectory()) {
                    FileEntry entry = new FileEntry();

                    entry.name = file.getName();
                    entry.iconRes = R.drawable.folder;
                    entry.path = file.getUri().toString();
                    entry.count = -4;

                    fileList.add(entry);
                }
            }

            // sort by filename (not case sensitive)
            int size = fileList.size();
            // For each i, every later j with a smaller name is swapped into slot i, so that slot
            // ends with the minimum of the rest; the i < j test skips j values not above i.
            // Example ["c","a","b"]: i=0 swaps with 1, giving ["a","c","b"], and i=1 swaps with 2,
            // giving ["a","b","c"].
            FileEntry[] items = fileList.toArray(new FileEntry[size]);
            for (int i = 0; i < size; i++) {
                for (int j = 1; j < size; j++) {
                    int compare = items[i].name.compareToIgnoreCase(items[j].name);
                    if (compare > 0) {
                        // swap
                        if (i < j) {
                            FileEntry tmp = items[j];
                            items[j] = items[i];
                            items[i] = tmp;
                        }
                    }
                }
            }
            fileList = new ArrayList<>(Arrays.asList(items));
        } catch (Exception e) { }

        return fileList;
    }

    /**
     * Builds the entries for one folder. At the external storage root, the standard folders that
     * exist come first with their own icons, then the remaining subfolders sorted by name;
     * elsewhere all subfolders are sorted. Files are never listed. A path not on disk is read as a
     * SAF tree URI on Lollipop and up, and yields an empty list below that.
     */
    final ArrayList<FileEntry> listFolder(String path) {
        ArrayList<FileEntry> fileList = new ArrayList<>();
        try {
            File storageDir = Environment.getExternalStorageDirectory();

            File directory;
            // Counts the standard folders placed at the top, which the sort leaves in place.
            int numFirst = 0;
            // Only the external storage root gets the standard-folder layout.
            boolean selectedCondition = storageDir.getAbsolutePath().equals(path);
            ArrayList<String> selectedFolders = new ArrayList<>();

            // list the folders
            directory = new File(path);
            if (directory.exists()) {
                if (directory.getParentFile() != null) {
                    List<FileEntry> storageRoots = FileBrowserFragment.getStorageRoots(true, totalSize, (android.support.v7.app.AppCompatActivity) getActivity());
                    for (FileEntry storageRoot : storageRoots) {
                        if (directory.getAbsolutePath().equalsIgnoreCase(storageRoot.path)) {
                            break;
                        }
                    }
                }

                if (selectedCondition) {
                    // default folders
                    String rootPath = storageDir.getAbsolutePath();
                    String rootFolderName;
                    String rootFolder;
                    // Documents is only offered on KitKat and up. Each standard folder that exists
                    // is added with its own icon and kept in selectedFolders so the directory scan
                    // doesn't list it twice.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && ((new File(rootPath + File.separator + Environment.DIRECTORY_DOCUMENTS)).exists())) {
                        rootFolder = rootPath + File.separator + Environment.DIRECTORY_DOCUMENTS;
                        File depositFile = new File(rootFolder);
                        rootFolderName = depositFile.getName();
                        FileEntry entry = new FileEntry();
                        entry.name = rootFolderName;
                        entry.path = depositFile.getAbsolutePath();
                        try {
                            entry.count = -4; // do not list
                        } catch (Exception ee) { }
                        entry.iconRes = R.drawable.folder_document;
                        fileList.add(entry);

                        selectedFolders.add(depositFile.getAbsolutePath());
                        numFirst++;
                    }
                    if ((new File(rootPath + File.separator + Environment.DIRECTORY_DOWNLOADS)).exists()) {
                        rootFolder = rootPath + File.separator + Environment.DIRECTORY_DOWNLOADS;
                        File depositFile = new File(rootFolder);
                        rootFolderName = depositFile.getName();
                        FileEntry entry = new FileEntry();
                        entry.name = rootFolderName;
                        entry.path = depositFile.getAbsolutePath();
                        try {
                            entry.count = -4; // do not list
                        } catch (Exception ee) { }
                        entry.iconRes = R.drawable.folder_download;
                        fileList.add(entry);

                        selectedFolders.add(depositFile.getAbsolutePath());
                        numFirst++;
                    }
                    if ((new File(rootPath + File.separator + Environment.DIRECTORY_MOVIES)).exists()) {
                        rootFolder = rootPath + File.separator + Environment.DIRECTORY_MOVIES;
                        File depositFile = new File(rootFolder);
                        rootFolderName = depositFile.getName();
                        FileEntry entry = new FileEntry();
                        entry.name = rootFolderName;
                        entry.path = depositFile.getAbsolutePath();
                        try {
                            entry.count = -4; // do not list
                        } catch (Exception ee) { }
                        entry.iconRes = R.drawable.folder_video;
                        fileList.add(entry);

                        selectedFolders.add(depositFile.getAbsolutePath());
                        numFirst++;
                    }
                    if ((new File(rootPath + File.separator + Environment.DIRECTORY_MUSIC)).exists()) {
                        rootFolder = rootPath + File.separator + Environment.DIRECTORY_MUSIC;
                        File depositFile = new File(rootFolder);
                        rootFolderName = depositFile.getName();
                        FileEntry entry = new FileEntry();
                        entry.name = rootFolderName;
                        entry.path = depositFile.getAbsolutePath();
                        try {
                            entry.count = -4; // do not list
                        } catch (Exception ee) { }
                        entry.iconRes = R.drawable.folder_music;
                        fileList.add(entry);

                        selectedFolders.add(depositFile.getAbsolutePath());
                        numFirst++;
                    }
                    if ((new File(rootPath + File.separator + Environment.DIRECTORY_PICTURES)).exists()) {
                        rootFolder = rootPath + File.separator + Environment.DIRECTORY_PICTURES;
                        File depositFile = new File(rootFolder);
                        rootFolderName = depositFile.getName();
                        FileEntry entry = new FileEntry();
                        entry.name = rootFolderName;
                        entry.path = depositFile.getAbsolutePath();
                        try {
                            entry.count = -4; // do not list
                        } catch (Exception ee) { }
                        entry.iconRes = R.drawable.folder_picture;
                        fileList.add(entry);

                        selectedFolders.add(depositFile.getAbsolutePath());
                        numFirst++;
                    }
                }

                // sub folders
                String[] filesList = directory.list();
                if (filesList != null && filesList.length > 0) {
                    // Makes the concatenations below form child paths; e.g. "/s" becomes "/s/", so
                    // "/s/" + "Android" matches that child's absolute path.
                    if (!path.endsWith(File.separator)) {
                        path += File.separator;
                    }
                    for (String fileName : filesList) {
                        try {
                            File file = new File(path + fileName);
                            // At the storage root this leaves out the standard folders already
                            // added and the Alarms, Notifications, Podcasts, Ringtones and Android
                            // folders; elsewhere every subfolder is kept. A failure on one entry
                            // only skips that entry.
                            if (file.isDirectory()
                                    && (!selectedCondition
                                    || (!selectedFolders.contains(file.getAbsolutePath())
                                    && !file.getAbsolutePath().equals(path + Environment.DIRECTORY_ALARMS)
                                    && !file.getAbsolutePath().equals(path + Environment.DIRECTORY_NOTIFICATIONS)
                                    && !file.getAbsolutePath().equals(path + Environment.DIRECTORY_PODCASTS)
                                    && !file.getAbsolutePath().equals(path + Environment.DIRECTORY_RINGTONES)
                                    && !file.getAbsolutePath().equals(path + "Android")
                            ))) {
                                FileEntry entry = new FileEntry();
                                entry.name = file.getName();
                                entry.path = file.getAbsolutePath();
                                try {
                                    entry.count = -4; // do not list
                                } catch (Exception ee) { }
                                // A subfolder that is the external storage directory itself gets
                                // the device icon.
                                if (file.equals(storageDir)) entry.iconRes = R.drawable.folder_device;
                                else entry.iconRes = R.drawable.folder;

                                fileList.add(entry);
                            }
                        } catch (Exception ee) { }
                    }
                }

                // sort by filename (not case sensitive)
                int size = fileList.size();
                FileEntry[] items = fileList.toArray(new FileEntry[size]);
                // Same exchange sort as in listDocumentTree, but starting at numFirst so the
                // standard folders keep their fixed order. Example with numFirst 2:
                // ["Download","Movies","zeta","Alpha"] becomes
                // ["Download","Movies","Alpha","zeta"].
                for (int i = numFirst; i < size; i++) {
                    for (int j = numFirst + 1; j < size; j++) {
                        int compare = items[i].name.compareToIgnoreCase(items[j].name);
                        if (compare > 0) {
                            // swap
                            if (i < j) {
                                FileEntry tmp = items[j];
                                items[j] = items[i];
                                items[i] = tmp;
                            }
                        }
                    }
                }
                fileList = new ArrayList<>(Arrays.asList(items));
            } else {
                // Not on disk: on Lollipop and up the path is read as a tree URI; otherwise the
                // list stays empty.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    fileList = listDocumentTree(Uri.parse(path));
                }
            }
        } catch (Exception e) { }

        return fileList;
    }

    /**
     * Rebuilds the shared list on a worker thread between two view rebuilds. A non-null
     * restoreMarker ignores initialPath and reopens the folder saved by the last accept. An
     * unreachable tree URI, too little free space for totalSize, or any exception falls back to
     * the storage-root list with currentPath "-1".
     */
    private void loadFolder(final String initialPath, final String restoreMarker) {
        readyToShow = false;
        // Detaching and reattaching makes onCreateView run again, now with readyToShow false, so
        // the progress layout shows during the load.
        getFragmentManager().beginTransaction().detach(this).commit();
        getFragmentManager().beginTransaction().attach(this).commit();

        (new Thread(new Runnable() {
            public void run() {
                try {
                    String path = initialPath;
                    // restore the last saved location
                    if (restoreMarker != null) {
                        // The defaults "-1" and "" mean no saved folder: the root list with no
                        // selection. A saved folder gets "-1" pushed as its history parent, so the
                        // back row returns to the root list.
                        SharedPreferences prefs = MyApplication.instance.getSharedPreferences("user_preference", Context.MODE_PRIVATE);
                        currentPath = prefs.getString("str_current_path", "-1");
                        FolderListAdapter.selectedPath = prefs.getString("srt_selected_path", "");
                        path = currentPath;
                        if (!path.equals("-1"))
                            pathHistory.add("-1");
                    }

                    if (path.equals("-1")) {
                        // select (storage root) directory
                        pathHistory.clear();
                        FolderListAdapter.items = FileBrowserFragment.getStorageRoots(true, totalSize, (android.support.v7.app.AppCompatActivity) getActivity());
                    } else {
                        boolean fallback = false;
                        // A path that isn't a file is tried as a tree URI on Lollipop and up. If
                        // the tree doesn't exist, or on older versions, the root list is shown
                        // instead.
                        if (!(new File(path)).exists()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Uri treeUri = Uri.parse(path);
                                android.support.v4.provider.DocumentFile documentFile = android.support.v4.provider.DocumentFile.fromTreeUri(getActivity(), treeUri);
                                if (!documentFile.exists())
                                    fallback = true;
                            } else {
                                fallback = true;
                            }
                        }

                        if (fallback) {
                            pathHistory.clear();
                            currentPath = "-1";
                            FolderListAdapter.items = FileBrowserFragment.getStorageRoots(true, totalSize, (android.support.v7.app.AppCompatActivity) getActivity());
                        } else {
                            // verify if there are enough space
                            if (!hasEnoughSpace(path, totalSize)) {
                                // A destination without room for totalSize bytes is replaced by
                                // the root list.
                                pathHistory.clear();
                                currentPath = "-1";
                                FolderListAdapter.items = FileBrowserFragment.getStorageRoots(true, totalSize, (android.support.v7.app.AppCompatActivity) getActivity());
                            } else {
                                FolderListAdapter.items = listFolder(path);

                                if (restoreMarker != null) {
                                    // After a restore, the entry matching the saved selection
                                    // becomes the scroll target for the next list view.
                                    for (int j = 0, size = FolderListAdapter.items.size(); j < size; j++) {
                                        FileEntry entry = FolderListAdapter.items.get(j);
                                        if (entry.path.equals(FolderListAdapter.selectedPath)) {
                                            instance.get().pendingScrollPosition = j;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    try {
                        currentPath = "-1";
                        FolderListAdapter.items = FileBrowserFragment.getStorageRoots(true, totalSize, (android.support.v7.app.AppCompatActivity) getActivity());
                    } catch (Exception ee) { }
                }

                // The result is shown from the main thread: readyToShow is set and the fragment
                // detached and reattached, so onCreateView inflates the list; failures are
                // reported, not thrown.
                AppUtils.runOnMainThread(new Runnable() {
                    public void run() {
                        try {
                            readyToShow = true;
                            getFragmentManager().beginTransaction().detach(FolderChooserFragment.this).commit();
                            getFragmentManager().beginTransaction().attach(FolderChooserFragment.this).commit();
                        } catch (Exception e) {
                            MyApplication.reportException(e, "F_ChooseFolder");
                        }
                    }
                });
            }
        })).start();
    }

    /**
     * Compares lengthBytes with the free bytes of the volume holding pathTo, taken from StatFs as
     * free blocks times block size. On Lollipop and up, a path not on disk is read as a SAF URI
     * and mapped to a raw volume path; if that fails, the space can't be measured and true is
     * returned. An exception is reported and also returns true, so only a successful measurement
     * can return false.
     */
    static boolean hasEnoughSpace(String pathTo, long lengthBytes) {
        boolean enough = true;
        try {
            boolean fallback = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                File dir = new File(pathTo);
                if (!dir.exists()) {
                    android.support.v4.provider.DocumentFile documentFile = SafUtils.fromUriString(pathTo);
                    if (documentFile != null) {
                        String rawPath = SafUtils.resolveVolumePath(pathTo);
                        if (rawPath != null && (new File(rawPath)).exists()) {
                            pathTo = rawPath;
                        } else fallback = true;
                    } else fallback = true;
                }
            }

            // the free space can't be checked
            if (fallback) return enough;

            StatFs statFs = new StatFs(pathTo);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Example: 1000 free blocks of 4096 bytes give 4,096,000 bytes, so a
                // 5,000,000-byte transfer doesn't fit.
                if (lengthBytes > statFs.getFreeBlocksLong() * statFs.getBlockSizeLong()) {
                    enough = false;
                }
            } else {
                // Both factors are widened to long before multiplying: 1,000,000 blocks of 4096
                // bytes is 4,096,000,000, beyond the int range.
                if (lengthBytes > (long)statFs.getFreeBlocks() * (long)statFs.getBlockSize()) {
                    enough = false;
                }
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "F_ChooseFolder F_check_storage_space");
        }
        return enough;
    }
}
