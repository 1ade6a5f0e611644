/*
 * Lists the device's videos from the MediaStore, either as one sorted list or grouped into folder
 * albums, shown as a grid or a list. The user picks videos, and the chosen paths are kept in
 * A_FilePicker.selectedPaths. loadVideos queries on a background thread and fills the static
 * videoItems or folderGroups. It then sets readyToShow and detaches and reattaches the fragment,
 * so onCreateView builds the layout that matches the static mode fields. Almost every mode change
 * works this way: set layoutType, isGridMode or sortOrder, then detach and attach. selectedCount
 * drives the select-all icon through updateSelectIcon and updateSelectedForPath, and searchId lets
 * a typed query's worker thread tell whether it is still current.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public final class VideoFragment extends android.support.v4.app.Fragment {
    /**
     * Entries on screen: videos in flat mode or inside an opened album, or one folder header per
     * album while the album grid shows. After a folder-mode load it is empty until onCreateView
     * fills it from folderGroups.
     */
    static List<TransferItem> videoItems;
    /**
     * One list per folder. Index 0 is a header item whose path is the folder path, whose title is
     * the folder name and whose summary is the folder's first video path. That folder's videos
     * follow it. The list stays empty after a flat load.
     */
    static List<ArrayList<TransferItem>> folderGroups;
    /**
     * Filtered subset of videoItems for the current query. The list view shows it instead of
     * videoItems whenever searchId is not -1.
     */
    static List<TransferItem> searchResults;
    /**
     * 0 groups videos by folder, and 1 to 8 pick the ORDER BY clause in loadVideos. The value is
     * also the index of the item checked in the sort popup menu.
     */
    static int sortOrder;
    /**
     * Number of selected entries among those shown: videos when layoutType is 1, folder headers
     * when it is 0. It is compared against the shown count to decide whether select-all is on.
     */
    static int selectedCount;
    /**
     * 0 shows the album grid of folder headers. 1 shows videos, either flat or inside one album.
     */
    static int layoutType;
    /**
     * Grid or list for videos; the album grid (layoutType 0) is only built while this is true.
     */
    static boolean isGridMode;
    /**
     * Index in folderGroups of the album opened from the album grid. It is used to reach that
     * album's header while sortOrder is 0.
     */
    static int selectedGroup;
    /**
     * Lets the static helpers reach the live fragment's selectedIcon without holding the fragment
     * in memory.
     */
    static WeakReference<VideoFragment> instance;
    /**
     * -1 when no search results are shown. Each non-empty query increments it, and a search thread
     * only publishes while the value still equals the one it started with.
     */
    int searchId;
    ListView listView;
    GridView gridView;
    LinearLayout backLayout;
    ImageView selectedIcon;
    /**
     * False while data is loading, which makes onCreateView inflate the progress layout instead of
     * the content.
     */
    boolean readyToShow;
    /**
     * True while the search bar is open. It is saved so the bar is shown again after the view or
     * fragment is rebuilt.
     */
    boolean isSearching;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaced on every creation so the static helpers reach the newest instance.
        instance = new WeakReference<>(this);
        // First creation: show the progress layout, default to the video grid sorted by date added
        // newest first (sortOrder 3), and start loading.
        if (savedInstanceState == null) {
            isSearching = false;
            readyToShow = false;
            selectedGroup = 0;
            isGridMode = true;
            searchId = -1;
            videoItems = new ArrayList<>();
            folderGroups = new ArrayList<>();
            layoutType = 1;
            selectedCount = 0;
            sortOrder = 3;
            loadVideos(0);
        } else {
            // Keys must match the ones written in onSaveInstanceState, including their spelling.
            // selectedCount is static, so it is not saved here. The lists are loaded again, and
            // the progress layout shows until then if the process was killed in between.
            sortOrder = savedInstanceState.getInt("sort_order", sortOrder);
            searchId = savedInstanceState.getInt("searche_id");
            selectedGroup = savedInstanceState.getInt("index");
            isGridMode = savedInstanceState.getBoolean("is_grid");
            readyToShow = savedInstanceState.getBoolean("ready_to_show");
            layoutType = savedInstanceState.getInt("layout_type");
            isSearching = savedInstanceState.getBoolean("is_searching");
            // A null videoItems means the static lists are gone. Clearing the flag keeps
            // onCreateView from reading them before loadVideos refills them.
            if (videoItems == null)
                readyToShow = false;
            loadVideos(0);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putInt("searche_id", searchId);
        outState.putInt("index", selectedGroup);
        outState.putBoolean("is_grid", isGridMode);
        outState.putBoolean("ready_to_show", readyToShow);
        outState.putInt("layout_type", layoutType);
        outState.putBoolean("is_searching", isSearching);
        outState.putInt("sort_order", sortOrder);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the view from the current static mode fields. It returns the progress layout while
     * loading and null when the activity is recreated or any exception is caught. Otherwise it
     * returns one of three layouts: album grid, video grid or video list. After that choice it
     * wires the shared header: back, sort, item count and select-all.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = null;
            if (!readyToShow) {
                view = inflater.inflate(R.layout.progress, null);
            } else if (videoItems == null) {
                readyToShow = false;
                getActivity().recreate();
            } else {
                if (isGridMode) {
                    // Album grid: videoItems is rebuilt from folderGroups in the same order. Grid
                    // positions therefore equal group indices, which the click handler, select-all
                    // and updateSelectedForPath rely on.
                    if (layoutType == 0) {
                        videoItems.clear();
                        for (ArrayList<TransferItem> videoItemsTemp : folderGroups) {
                            // Stores the group's video count in the header's type field for the
                            // album adapter; a header followed by 3 videos gets "3".
                            videoItemsTemp.get(0).type = "" + (videoItemsTemp.size() - 1);
                            videoItems.add(videoItemsTemp.get(0));
                        }
                        // Counts folders whose header is checked, because layoutType is still 0
                        // here.
                        recountSelected();
                        view = inflater.inflate(R.layout.gridview, null);
                        gridView = view.findViewById(R.id.gv_imgage);
                        gridView.setColumnWidth(MainActivity.dpToPixel(140));
                        gridView.setHorizontalSpacing(MainActivity.dpToPixel(5));
                        gridView.setVerticalSpacing(MainActivity.dpToPixel(5));
                        gridView.setPadding(5, 5, 5, 5);
                        AlbumAdapter adapter = new AlbumAdapter(getActivity().getApplicationContext(), videoItems);
                        gridView.setAdapter(adapter);
                        // Opening an album copies its group with ArrayList.clone, which is
                        // shallow. Items are therefore shared with folderGroups, and check flags
                        // set inside the album also show there. Removing index 0 drops only the
                        // header from the copy.
                        gridView.setOnItemClickListener((parent, view1, position, id) -> {
                            videoItems = (ArrayList<TransferItem>) folderGroups.get(position).clone();
                            selectedGroup = position;
                            layoutType = 1;
                            videoItems.remove(0);
                            // Recount after layoutType becomes 1, so the count covers the videos
                            // of this album found in selectedPaths.
                            recountSelected();
                            getFragmentManager().beginTransaction().detach(VideoFragment.this).commit();
                            getFragmentManager().beginTransaction().attach(VideoFragment.this).commit();
                        });
                    } else if (layoutType == 1) {
                        view = inflater.inflate(R.layout.gridview, null);
                        gridView = view.findViewById(R.id.gv_imgage);
                        gridView.setColumnWidth(MainActivity.dpToPixel(140));
                        gridView.setPadding(1, 1, 1, 1);
                        gridView.setHorizontalSpacing(MainActivity.dpToPixel(3));
                        gridView.setVerticalSpacing(MainActivity.dpToPixel(3));
                        VideoGridAdapter adapter = new VideoGridAdapter(getActivity().getApplicationContext(), videoItems);
                        gridView.setAdapter(adapter);
                        ImageView listIcon = view.findViewById(R.id.iv_list);
                        listIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isGridMode = false;
                                getFragmentManager().beginTransaction().detach(VideoFragment.this).commit();
                                getFragmentManager().beginTransaction().attach(VideoFragment.this).commit();
                                gridView = null;
                            }
                        });
                    }
                } else {
                    // List layout; search is only available in this layout.
                    view = inflater.inflate(R.layout.listview, null);
                    listView = view.findViewById(R.id.lv);
                    // If a query is still active when the view is rebuilt, the list keeps showing
                    // the last results.
                    if (searchId == -1) {
                        listView.setAdapter(new VideoListAdapter(getActivity().getApplicationContext(), videoItems));
                    } else {
                        listView.setAdapter(new VideoListAdapter(getActivity().getApplicationContext(), searchResults));
                    }
                    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            // A long press previews the video in a VideoDialogFragment added over
                            // the picker's main frame. It goes on the back stack so Back closes
                            // it. If the path no longer exists on disk, a toast shows instead.
                            TransferItem selectedItem;
                            if (searchId == -1) {
                                selectedItem = videoItems.get(position);
                            } else {
                                selectedItem = searchResults.get(position);
                            }
                            if (new File(selectedItem.path).exists()) {
                                A_FilePicker.setFullScreen(true);
                                android.support.v4.app.FragmentTransaction transaction = A_FilePicker.instanceRef.get().getSupportFragmentManager().beginTransaction();
                                VideoDialogFragment videoDialog = VideoDialogFragment.newInstance(selectedItem.path);
                                transaction.add(R.id.frameLayout_main, videoDialog, "ff");
                                transaction.show(videoDialog);
                                transaction.addToBackStack((String) null);
                                transaction.commit();
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.mm8, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    });

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // A click toggles the video's selection. From Honeycomb MR1 on, the
                            // row also shrinks to 75% and grows back over 200 ms as feedback.
                            ImageView selectedIcon = view.findViewById(R.id.iv_selected);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                                view.setScaleX((float) 0.75);
                                view.setScaleY((float) 0.75);
                                view.animate().
                                        scaleX(1).
                                        scaleY(1).
                                        setDuration(200).
                                        setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                            }
                                        });
                            }

                            TransferItem selectedItem;
                            if (searchId == -1) {
                                selectedItem = videoItems.get(position);
                            } else {
                                selectedItem = searchResults.get(position);
                            }

                            // The shared selectedPaths set decides the current state. The icon,
                            // checked flag and selectedCount change only when updateItemSelected
                            // returns true, so a refused change leaves all three as they were.
                            if (A_FilePicker.selectedPaths.contains(selectedItem.path)) {
                                if (A_FilePicker.updateItemSelected(selectedItem.path, false)) {
                                    selectedIcon.setImageResource(R.drawable.unselected);
                                    selectedItem.checked = false;
                                    selectedCount -= 1;
                                }
                            } else {
                                if (A_FilePicker.updateItemSelected(selectedItem.path, true)) {
                                    selectedIcon.setImageResource(R.drawable.selected);
                                    selectedItem.checked = true;
                                    selectedCount += 1;
                                }
                            }
                            // The file browser is redrawn only when it has a list and the video's
                            // path contains its current folder path. This keeps the browser's
                            // check marks in step.
                            if (FileBrowserFragment.fragmentRef.get().listView != null) {
                                if (selectedItem.path.contains(FileBrowserFragment.currentPath)) {
                                    FileBrowserFragment.fragmentRef.get().listView.invalidateViews();
                                    FileBrowserFragment.updateSelectAllIcon();
                                }
                            }
                            // With results shown, copy the new flag to the matching entry in
                            // videoItems so the full list agrees once the search closes. The
                            // search thread adds the same objects to both lists.
                            if (searchId != -1) {
                                videoItems.get(videoItems.indexOf(selectedItem)).checked = selectedItem.checked;
                            }
                            A_FilePicker.updateSelectionUi();
                            updateSelectIcon();
                        }
                    });
                    // Switches to the video grid by setting isGridMode and rebuilding.
                    ImageView gridIcon = view.findViewById(R.id.iv_grid);
                    gridIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isGridMode = true;
                            getFragmentManager().beginTransaction().detach(VideoFragment.this).commit();
                            getFragmentManager().beginTransaction().attach(VideoFragment.this).commit();
                        }
                    });

                    // The search bar slides in from the left over 600 ms, then focuses the field
                    // and opens the keyboard. Below Honeycomb MR1 it appears at once.
                    final RelativeLayout searcheLayout = view.findViewById(R.id.rr_searche);
                    final EditText searcheEditText = searcheLayout.findViewById(R.id.edt_searche);
                    ImageButton startSearcheIcon = view.findViewById(R.id.ib_start_searche);
                    startSearcheIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                                searcheLayout.setTranslationX(-listView.getWidth());
                                searcheLayout.setVisibility(View.VISIBLE);
                                searcheLayout.animate()
                                        .translationX(0)
                                        .setDuration(600)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                searcheEditText.requestFocus();
                                                A_FilePicker.showKeyboard(searcheEditText);
                                            }
                                        });
                            } else {
                                searcheLayout.setVisibility(View.VISIBLE);
                                searcheEditText.requestFocus();
                                A_FilePicker.showKeyboard(searcheEditText);
                            }
                            isSearching = true;
                        }
                    });
                    // Shows the bar again when the view is rebuilt while a search was open.
                    if (isSearching) {
                        searcheLayout.setVisibility(View.VISIBLE);
                    }
                    // Closing slides the bar out and hides the keyboard. Setting empty text also
                    // fires onTextChanged, which restores the full list.
                    ImageButton backIcon = searcheLayout.findViewById(R.id.ib_searche_back);
                    backIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                                searcheLayout.animate()
                                        .translationX(-listView.getWidth())
                                        .setDuration(600)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                searcheLayout.setVisibility(View.GONE);
                                                A_FilePicker.hideKeyboard();
                                            }
                                        });
                            } else {
                                searcheLayout.setVisibility(View.GONE);
                                A_FilePicker.hideKeyboard();
                            }
                            searchId = -1;
                            searcheEditText.setText("");
                            isSearching = false;
                        }
                    });
                    // Empties the query; onTextChanged then handles the empty text and puts
                    // videoItems back into the list.
                    final ImageButton clearTextIcon = searcheLayout.findViewById(R.id.ib_clear_text);
                    clearTextIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searcheEditText.setText("");
                            searchId = -1;
                        }
                    });
                    searcheEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                            // Non-empty text starts a new search. Empty text restores the full
                            // list and marks no search as active.
                            if (charSequence.toString().length() != 0) {
                                clearTextIcon.setVisibility(View.VISIBLE);
                                final VideoFragment fragment = VideoFragment.this;
                                // Each new query bumps searchId so that older search threads stop early
                                final int id = ++VideoFragment.this.searchId;
                                final String query = charSequence.toString().toLowerCase();
                                // While the worker thread filters, the list shows an empty
                                // progress adapter without dividers.
                                fragment.listView.setDividerHeight(0);
                                ProgressListAdapter progressListAdapter = new ProgressListAdapter(
                                        fragment.getActivity().getApplicationContext(), new ArrayList<TransferItem>());
                                fragment.listView.setAdapter(progressListAdapter);
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            // Each search fills a list of its own, which becomes
                                            // searchResults on the main thread if no newer search
                                            // began.
                                            final List<TransferItem> results = new ArrayList<>();
                                            // Matching is a case-insensitive substring test on the
                                            // title. For example, the query "Cat" matches
                                            // "My_cat.mp4" because both sides are lowercased.
                                            for (TransferItem audio : videoItems) {
                                                if (id != fragment.searchId) {
                                                    return;
                                                }
                                                if (audio.title.toLowerCase().contains(query)) {
                                                    results.add(audio);
                                                }
                                            }
                                            AppUtils.runOnMainThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    try {
                                                        // Checked again on the main thread, because a newer
                                                        // query may have started while this runnable waited
                                                        // in the queue.
                                                        if (id != fragment.searchId) return;
                                                        searchResults = results;
                                                        // Brings back the dividers that were hidden while
                                                        // searching.
                                                        fragment.listView.setDividerHeight(1);
                                                        VideoListAdapter filterListadapter = new VideoListAdapter(
                                                                fragment.getActivity().getApplicationContext(), searchResults);

                                                        fragment.listView.setAdapter(filterListadapter);
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            });
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }).start();
                            } else {
                                // Empty text shows the whole list again. searchId -1 makes clicks
                                // and long presses read from videoItems.
                                listView.setAdapter(new VideoListAdapter(getActivity().getApplicationContext(), videoItems));
                                searchId = -1;
                                clearTextIcon.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                        }
                    });
                    // Touching the list while searching takes focus from the query field and hides
                    // the keyboard. Returning false lets the list still scroll and handle clicks.
                    listView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (isSearching) {
                                if (searcheEditText.hasFocus()) {
                                    searcheEditText.clearFocus();
                                    A_FilePicker.hideKeyboard();
                                }
                            }
                            return false;
                        }
                    });
                }

                backLayout = view.findViewById(R.id.ll_back);
                ImageView backIcon = view.findViewById(R.id.iv_back);
                RelativeLayout rlGridlist = view.findViewById(R.id.rl_grid_list);
                // Inside an opened album the sort icon is hidden, so sorting is only offered from
                // the album grid or the flat list.
                if (sortOrder == 0) {
                    if (layoutType == 1) {
                        ImageView sortIcon = rlGridlist.findViewById(R.id.iv_sort);
                        sortIcon.setVisibility(View.GONE);
                    }
                }
                // On the album grid only the sort icon is shown; back and the grid/list toggles
                // are hidden.
                if (layoutType == 0) {
                    backIcon.setVisibility(View.INVISIBLE);
                    ImageView gridIcon = rlGridlist.findViewById(R.id.iv_grid);
                    gridIcon.setVisibility(View.GONE);
                    ImageView listIcon = rlGridlist.findViewById(R.id.iv_list);
                    listIcon.setVisibility(View.GONE);
                    ImageView sortIcon = rlGridlist.findViewById(R.id.iv_sort);
                    sortIcon.setVisibility(View.VISIBLE);
                } else if (layoutType == 1) {
                    // Inside an album, back returns to the album grid. A flat list has nothing to
                    // go back to, so back is hidden and not clickable.
                    if (sortOrder == 0) {
                        backIcon.setVisibility(View.VISIBLE);
                        backLayout.setClickable(true);
                        backLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                layoutType = 0;
                                isGridMode = true;
                                getFragmentManager().beginTransaction().detach(VideoFragment.this).commit();
                                getFragmentManager().beginTransaction().attach(VideoFragment.this).commit();
                            }
                        });

                    } else {
                        backIcon.setVisibility(View.GONE);
                        backLayout.setClickable(false);
                    }
                }
                TextView numItem = view.findViewById(R.id.tv_num_item);
                // Counts entries in videoItems, so the album grid reports folders. A count of 0 or
                // 1 uses the singular word.
                if (videoItems.size() > 1) {
                    numItem.setText(videoItems.size() + " " + getResources().getString(R.string.items));
                } else {
                    numItem.setText(videoItems.size() + " " + getResources().getString(R.string.item));
                }

                final RelativeLayout selectedLayout = view.findViewById(R.id.rl_selected);
                selectedIcon = selectedLayout.findViewById(R.id.iv_selected);
                // Select-all toggle. When selectedCount already reaches the number of shown
                // entries, it deselects everything; otherwise it selects everything. The change
                // applies to both selectedPaths and the items' checked flags. updateItemSelected
                // is called only for paths whose state must change.
                selectedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (layoutType == 1) {
                            if (selectedCount >= videoItems.size()) {
                                for (TransferItem item : videoItems) {
                                    item.checked = false;
                                    if (A_FilePicker.selectedPaths.contains(item.path)) {
                                        A_FilePicker.updateItemSelected(item.path, false);
                                    }
                                }
                                selectedIcon.setBackgroundResource(R.drawable.circle_r8_c179);
                                selectedCount = 0;
                                // In folder mode the album's header flag follows, so the album
                                // grid shows the album as checked or unchecked.
                                if (sortOrder == 0) {
                                    folderGroups.get(selectedGroup).get(0).checked = false;
                                }
                            } else {
                                for (TransferItem item : videoItems) {
                                    item.checked = true;
                                    if (!A_FilePicker.selectedPaths.contains(item.path)) {
                                        A_FilePicker.updateItemSelected(item.path, true);
                                    }
                                }
                                selectedCount = videoItems.size();
                                selectedIcon.setBackgroundResource(R.drawable.circle_r8_c_acentcolor);
                                if (sortOrder == 0) {
                                    folderGroups.get(selectedGroup).get(0).checked = true;
                                }
                            }
                        } else if (layoutType == 0) {
                            // On the album grid the count is of folders. Selecting or clearing
                            // acts on every video of every group and skips each header at index 0.
                            if (selectedCount >= videoItems.size()) {
                                for (ArrayList<TransferItem> tempFolder : folderGroups) {
                                    tempFolder.get(0).checked = false;
                                    videoItems.get(0).checked = false;
                                    int tempIndex = 0;
                                    for (TransferItem item : tempFolder) {
                                        // The first entry of each group is the folder header
                                        if (tempIndex == 0) {
                                            tempIndex++;
                                            continue;
                                        }
                                        if (A_FilePicker.selectedPaths.contains(item.path)) {
                                            A_FilePicker.updateItemSelected(item.path, false);
                                        }
                                    }
                                }
                                selectedCount = 0;
                                selectedIcon.setBackgroundResource(R.drawable.circle_r8_c179);
                            } else {
                                int folderIndex = 0;
                                for (ArrayList<TransferItem> tempFolder : folderGroups) {
                                    tempFolder.get(0).checked = true;
                                    // folderIndex keeps videoItems and folderGroups aligned,
                                    // because the album grid built one from the other in the same
                                    // order.
                                    videoItems.get(folderIndex).checked = true;
                                    int tempIndex = 0;
                                    for (TransferItem item : tempFolder) {
                                        if (tempIndex == 0) {
                                            tempIndex++;
                                            continue;
                                        }
                                        if (!A_FilePicker.selectedPaths.contains(item.path)) {
                                            A_FilePicker.updateItemSelected(item.path, true);
                                        }
                                    }
                                    folderIndex++;
                                }
                                selectedCount = videoItems.size();
                                selectedIcon.setBackgroundResource(R.drawable.circle_r8_c_acentcolor);
                            }
                        }
                        // Refreshes the picker's selection display, the visible grid or list, and
                        // the file browser's list.
                        A_FilePicker.updateSelectionUi();
                        if (isGridMode) {
                            gridView.invalidateViews();
                        } else {
                            listView.invalidateViews();
                        }
                        if (FileBrowserFragment.fragmentRef.get().listView != null) {
                            FileBrowserFragment.fragmentRef.get().listView.invalidateViews();
                        }
                    }
                });
                final ImageView sortIcon = view.findViewById(R.id.iv_sort);
                // Menu positions must follow the sortOrder codes, because the current order is
                // checked by index.
                final android.support.v7.widget.PopupMenu popup = new android.support.v7.widget.PopupMenu(getActivity(), sortIcon);
                popup.getMenuInflater().inflate(R.menu.sort_video, popup.getMenu());
                Menu menu = popup.getMenu();
                menu.getItem(sortOrder).setChecked(true);
                sortIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is set on every open. It reacts only to an unchecked item,
                        // so picking the current order again does nothing.
                        popup.setOnMenuItemClickListener(new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {

                            // Passed to loadVideos, where 1 asks for a recount after loading. It
                            // is 1 when leaving or entering folder mode, where selectedCount
                            // changes meaning. It is 0 between two flat orders, where the same
                            // videos are only reordered.
                            int listStyle = 1;

                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if (!menuItem.isChecked()) {
                                    if (sortOrder == 0) {
                                        selectedCount = 0;
                                        listStyle = 1;
                                    } else {
                                        listStyle = 0;
                                    }
                                    menu.getItem(sortOrder).setChecked(false);
                                    menuItem.setChecked(true);
                                    // Cleared before the rebuild so the progress layout shows
                                    // while loadVideos runs; loading sets it true again.
                                    readyToShow = false;
                                    getFragmentManager().beginTransaction().detach(VideoFragment.this).commit();
                                    getFragmentManager().beginTransaction().attach(VideoFragment.this).commit();
                                    readyToShow = false;
                                    // Every flat order shows videos (layoutType 1); only item0
                                    // switches to the album grid.
                                    layoutType = 1;
                                    if (menuItem.getItemId() == R.id.item0) {
                                        isGridMode = true;
                                        layoutType = 0;
                                        sortOrder = 0;
                                        listStyle = 1;
                                    } else if (menuItem.getItemId() == R.id.item1) {
                                        sortOrder = 1;
                                    } else if (menuItem.getItemId() == R.id.item2) {
                                        sortOrder = 2;
                                    } else if (menuItem.getItemId() == R.id.item3) {
                                        sortOrder = 3;
                                    } else if (menuItem.getItemId() == R.id.item4) {
                                        sortOrder = 4;
                                    } else if (menuItem.getItemId() == R.id.item5) {
                                        sortOrder = 5;
                                    } else if (menuItem.getItemId() == R.id.item6) {
                                        sortOrder = 6;
                                    } else if (menuItem.getItemId() == R.id.item7) {
                                        sortOrder = 7;
                                    } else if (menuItem.getItemId() == R.id.item8) {
                                        sortOrder = 8;
                                    }
                                    loadVideos(listStyle);
                                }
                                return false;
                            }
                        });
                        popup.show();
                    }
                });
                updateSelectIcon();
            }
            return view;
        } catch (Exception e) {
            MyApplication.reportException(e, "F_Video getview");
        }
        return null;
    }

    /**
     * Uses the accent circle when every shown entry is selected and the plain circle otherwise. A
     * count of zero is never "all", so an empty list shows plain. Inside an album the result is
     * also written onto that album's header flag. Errors, such as no live instance, are reported
     * and shown as a message.
     */
    static void updateSelectIcon() {
        try {
            if (layoutType == 1) {
                if (selectedCount > 0 && selectedCount >= videoItems.size()) {
                    VideoFragment.instance.get().selectedIcon.setBackgroundResource(R.drawable.circle_r8_c_acentcolor);
                    if (sortOrder == 0) {
                        folderGroups.get(selectedGroup).get(0).checked = true;
                    }
                } else {
                    VideoFragment.instance.get().selectedIcon.setBackgroundResource(R.drawable.circle_r8_c179);
                    if (sortOrder == 0) {
                        folderGroups.get(selectedGroup).get(0).checked = false;
                    }
                }
            } else if (layoutType == 0) {
                // On the album grid the comparison is against the number of folder groups.
                if (selectedCount > 0 && selectedCount >= folderGroups.size()) {
                    VideoFragment.instance.get().selectedIcon.setBackgroundResource(R.drawable.circle_r8_c_acentcolor);
                } else {
                    VideoFragment.instance.get().selectedIcon.setBackgroundResource(R.drawable.circle_r8_c179);
                }
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "F_Video F_file_selected");
            MainActivity.showMessage("in F_Video F_file_selected: " + e.toString());
        }
    }

    /**
     * Sorts the folder groups by header title, ascending and ignoring case. For each i, any later
     * j whose title sorts first is swapped into i, so i ends up holding the smallest title left.
     * For example, titles b, a, c become a, b, c in the first pass. The work is quadratic in the
     * number of folders.
     */
    static void sortFolderGroups() {
        try {
            // Swaps happen on an array copy, and the result replaces folderGroups as a new list.
            ArrayList<TransferItem>[] tempList = folderGroups.toArray(new ArrayList[folderGroups.size()]);
            for (int i = 0; i < tempList.length; i++) {
                for (int j = 0; j < tempList.length; j++) {
                    int compare = tempList[i].get(0).title.compareToIgnoreCase(tempList[j].get(0).title);
                    if (compare > 0) {
                        if (i < j) {
                            ArrayList<TransferItem> temp = tempList[j];
                            tempList[j] = tempList[i];
                            tempList[i] = temp;
                        }
                    }
                }
            }
            folderGroups = new ArrayList<>(Arrays.asList(tempList));
        } catch (Exception e) {
            MyApplication.reportException(e, "F_Video F_order_list_items");
            MainActivity.showMessage("in F_Video F_order_list_items: " + e.toString());
        }
    }

    /**
     * Rebuilds selectedCount from scratch. For videos it counts paths found in selectedPaths and
     * sets their checked flag, but it never clears one. On the album grid it counts groups whose
     * header is checked.
     */
    static void recountSelected() {
        selectedCount = 0;
        if (layoutType == 1) {
            for (TransferItem item : videoItems) {
                if (A_FilePicker.selectedPaths.contains(item.path)) {
                    item.checked = true;
                    selectedCount += 1;
                }
            }
        } else {
            for (ArrayList<TransferItem> audioItem : folderGroups) {
                if (audioItem.get(0).checked) {
                    selectedCount += 1;
                }
            }
        }
    }

    /**
     * Adjusts selectedCount and check flags when one path is selected or deselected. On the album
     * grid it looks up the path's parent folder among the group headers and marks that folder. Its
     * index i also fits videoItems, because both lists follow the same order. Selecting one video
     * thus marks its whole folder, and deselecting one clears it.
     */
    static void updateSelectedForPath(String path, boolean selected) {
        try {
            if (selected) {
                if (layoutType != 1) {
                    String folderPath = new File(path).getParent();
                    int i = 0;
                    for (ArrayList<TransferItem> album : folderGroups) {
                        if (folderPath.equals(album.get(0).path)) {
                            // Counts only the change from unchecked to checked, so a second video
                            // from the same folder does not count the folder twice.
                            if (!videoItems.get(i).checked) {
                                videoItems.get(i).checked = true;
                                selectedCount += 1;
                            }
                            album.get(0).checked = true;
                            break;
                        }
                        i++;
                    }
                } else {
                    // In a flat list every video is shown, so every change counts. In an opened
                    // album only videos whose parent is that album's folder count.
                    if (sortOrder != 0) {
                        selectedCount += 1;
                    } else {
                        if (new File(path).getParent().equals(folderGroups.get(selectedGroup).get(0).path)) {
                            selectedCount += 1;
                        }
                    }
                }
            } else {
                if (layoutType != 1) {
                    int i = 0;
                    for (ArrayList<TransferItem> album : folderGroups) {
                        if (new File(path).getParent().equals(album.get(0).path)) {
                            if (videoItems.get(i).checked) {
                                videoItems.get(i).checked = false;
                                selectedCount -= 1;
                            }
                            album.get(0).checked = false;
                            break;
                        }
                        i++;
                    }
                } else {
                    if (sortOrder != 0) {
                        selectedCount -= 1;
                    } else {
                        if (new File(path).getParent().equals(folderGroups.get(selectedGroup).get(0).path)) {
                            selectedCount -= 1;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A path with no parent folder makes getParent return null; the resulting exception
            // ends up here and is reported.
            MyApplication.reportException(e, "F_Video F_update_num_seleced");
            MainActivity.showMessage("in F_Video F_update_num_seleced: " + e.toString());
        }
    }

    /**
     * Loads video rows on a new thread, then rebuilds the view on the main thread. For sortOrder 1
     * to 8, rows fill a fresh list that becomes videoItems. For 0, rows are grouped into
     * folderGroups and videoItems becomes empty, to be filled with headers by onCreateView.
     * listStyle 1 adds a recount of selectedCount after loading.
     */
    final void loadVideos(int listStyle) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Loading is skipped when the picker or this fragment's activity is gone,
                    // since the query needs the activity's content resolver. readyToShow then
                    // keeps its value.
                    if (A_FilePicker.instanceRef == null || A_FilePicker.instanceRef.get() == null || getActivity() == null) {
                        return;
                    }
                    Cursor cursor = null;
                    String[] projection = {
                            MediaStore.Video.Media.DATA,
                            MediaStore.Video.Media.DURATION,
                            MediaStore.Video.Media.SIZE,
                            MediaStore.Video.Media.DISPLAY_NAME
                    };
                    // Replaced at the start of every load, so a flat load leaves folderGroups
                    // empty.
                    folderGroups = new ArrayList<>();
                    // Filled apart from the list that an adapter may still show, then put in its
                    // place.
                    final ArrayList<TransferItem> loaded = new ArrayList<>();
                    // Codes 1 to 8 map to ORDER BY clauses on name, date added, duration or size.
                    // Any other value falls through to size ascending.
                    if (sortOrder != 0) {
                        String sortOrderTemp = null;
                        if (sortOrder == 1) {
                            sortOrderTemp = MediaStore.Video.Media.DISPLAY_NAME + " ASC";
                        } else if (sortOrder == 2) {
                            sortOrderTemp = MediaStore.Video.Media.DISPLAY_NAME + " DESC";
                        } else if (sortOrder == 3) {
                            sortOrderTemp = MediaStore.Video.Media.DATE_ADDED + " DESC";
                        } else if (sortOrder == 4) {
                            sortOrderTemp = MediaStore.Video.Media.DATE_ADDED + " ASC";
                        } else if (sortOrder == 5) {
                            sortOrderTemp = MediaStore.Video.Media.DURATION + " DESC";
                        } else if (sortOrder == 6) {
                            sortOrderTemp = MediaStore.Video.Media.DURATION + " ASC";
                        } else if (sortOrder == 7) {
                            sortOrderTemp = MediaStore.Video.Media.SIZE + " DESC";
                        } else {
                            sortOrderTemp = MediaStore.Video.Media.SIZE + " ASC";
                        }
                        cursor = getActivity().getContentResolver().query(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                null,
                                null,
                                sortOrderTemp);
                        if (cursor != null) {
                            int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                            int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                            int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                            int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                            while (cursor.moveToNext()) {
                                TransferItem videoItem = new TransferItem();
                                videoItem.path = cursor.getString(pathColumn);
                                videoItem.summary = AppUtils.formatFileSize(cursor.getLong(sizeColumn));
                                videoItem.title = cursor.getString(titleColumn);
                                long time = cursor.getLong(durationColumn);
                                SimpleDateFormat dateFormat;
                                // Durations over one hour (3,600,000 ms) get an hour field, and
                                // UTC keeps the time zone from shifting the count. 95,000 ms gives
                                // "01:35" and 3,725,000 ms gives "01:02:05".
                                if (time > 1000 * 60 * 60) {
                                    dateFormat = new SimpleDateFormat("kk:mm:ss");
                                } else {
                                    dateFormat = new SimpleDateFormat("mm:ss");
                                }
                                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                videoItem.type = dateFormat.format(new Date(time));
                                loaded.add(videoItem);
                            }
                            cursor.close();
                        }
                    } else {
                        // Ordering by full path brings a folder's videos mostly together.
                        cursor = getActivity().getContentResolver().query(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                null,
                                null,
                                MediaStore.Video.Media.DATA + " ASC");

                        if (cursor != null) {
                            int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                            int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                            int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                            int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                            String path;
                            String previousPath = "ce";
                            ArrayList<TransferItem> videoGroup = null;
                            while (cursor.moveToNext()) {
                                TransferItem videoItem = new TransferItem();
                                videoItem.path = cursor.getString(pathColumn);
                                File videoFile = new File(videoItem.path);
                                videoItem.summary = AppUtils.formatFileSize(cursor.getLong(sizeColumn));
                                videoItem.title = cursor.getString(titleColumn);
                                // A failed duration read leaves type unset, and the video is still
                                // kept.
                                try {
                                    long time = cursor.getLong(durationColumn);
                                    SimpleDateFormat dateFormat;
                                    if (time > 1000 * 60 * 60) {
                                        dateFormat = new SimpleDateFormat("kk:mm:ss");
                                    } else {
                                        dateFormat = new SimpleDateFormat("mm:ss");
                                    }
                                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    videoItem.type = dateFormat.format(new Date(time));
                                } catch (Exception ignored) {
                                }

                                // The group key is the parent folder of the file path.
                                path = videoFile.getParent();
                                // Rows are sorted by path, so consecutive videos usually share a folder
                                if (previousPath.equals(path)) {
                                    videoGroup.add(videoItem);
                                    continue;
                                }
                                // A new parent folder may already have a group, because path order
                                // can split a folder. For example, /v/a.mp4, /v/sub/b.mp4,
                                // /v/z.mp4 visits /v, then /v/sub, then /v again.
                                previousPath = path;
                                boolean existed = false;
                                for (ArrayList<TransferItem> tempAlbum : folderGroups) {
                                    // path is reused here for each header's folder, while
                                    // previousPath still holds the current row's folder.
                                    path = tempAlbum.get(0).path;
                                    if (path.equals(previousPath)) {
                                        existed = true;
                                        videoGroup = tempAlbum;
                                        videoGroup.add(videoItem);
                                        break;
                                    }
                                }
                                // The first video of a folder creates its group with a header
                                // item, whose summary keeps that video's path.
                                if (!existed) {
                                    videoGroup = new ArrayList<>();
                                    File file = new File(previousPath);
                                    TransferItem prevTitleItem = new TransferItem();
                                    prevTitleItem.path = previousPath;
                                    prevTitleItem.title = file.getName();
                                    prevTitleItem.summary = videoItem.path;
                                    videoGroup.add(prevTitleItem);
                                    videoGroup.add(videoItem);
                                    folderGroups.add(videoGroup);
                                }
                            }
                            cursor.close();
                        }

                        // Albums are then ordered by folder name rather than by path.
                        sortFolderGroups();
                    }
                    // The flat list becomes visible only once complete; in folder mode this is the
                    // empty list.
                    videoItems = loaded;
                    if (listStyle == 1) {
                        recountSelected();
                    }
                    AppUtils.runOnMainThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // On the main thread: mark the data ready and rebuild the view
                                // through detach and attach. Any exception here is ignored.
                                readyToShow = true;
                                getFragmentManager().beginTransaction().detach(VideoFragment.this).commit();
                                getFragmentManager().beginTransaction().attach(VideoFragment.this).commit();
                            } catch (Exception ignored) {
                            }
                        }
                    });
                } catch (Exception e) {
                    MyApplication.reportException(e, "videoFragmentloadVideo");
                }
            }
        }).start();
    }
}
