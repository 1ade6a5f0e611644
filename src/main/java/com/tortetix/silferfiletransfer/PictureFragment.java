/*
 * Shows the device's pictures from the media store inside a file picker, either as a flat list
 * sorted by date taken or grouped into albums by parent folder, and lets the user select pictures,
 * search them by name and switch between grid and list. Loading runs on a background thread that
 * fills the static folders and images lists, then detaches and re-attaches the fragment so
 * onCreateView rebuilds the screen from that static state. The same detach/attach pair follows
 * every change of mode. Selection lives in A_FilePicker.selectedPaths and is mirrored in each
 * item's selected flag and in selectedCount. The static helpers keep these in step with the file
 * browser and the selection bar.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Most state is static so it outlives a destroyed and recreated fragment while the process lives;
 * on restore, onCreate reloads only when images is null.
 */
public final class PictureFragment extends android.support.v4.app.Fragment {

    /**
     * In album mode (layoutType 0) it holds one head entry per folder, rebuilt in onCreateView. In
     * picture mode it holds the pictures shown: either all pictures in date order, or a copy of
     * one folder's list without its head.
     */
    static List<ShareItem> images;
    /**
     * Filled only when sortOrder is 0. Index 0 of each inner list is the folder entry and the rest
     * are its pictures. The outer list is ordered by folder name through sortFolders.
     */
    static ArrayList<ArrayList<ShareItem>> folders;
    static List<ShareItem> searchResults;
    /**
     * -1 means no search is active and the list shows images. Each new query increments it, so it
     * also works as a generation number that lets stale search threads stop.
     */
    static int searchId;
    static int sortOrder;//0 albums; 1 newest first; 2 oldest first
    static int layoutType;// 0 albums, 1 pictures
    /**
     * Switching to albums sets this to true, because album heads are built only in the grid branch
     * of onCreateView.
     */
    static boolean isGrid;
    /**
     * False while loadImages runs, which makes onCreateView show the progress layout instead of
     * the content.
     */
    boolean readyToShow;
    boolean isSearching;
    /**
     * Position in folders of the album open in picture mode; used to update that folder's head
     * when all of its pictures are selected or deselected.
     */
    static int folderIndex;

    /**
     * Held weakly so the static state does not keep a destroyed fragment alive; refreshSelectIcon
     * reaches the current view through it.
     */
    static WeakReference<PictureFragment> instance;

    /**
     * In picture mode it counts selected pictures of images; in album mode it counts folders whose
     * head is marked selected. It is compared with the list size to decide whether everything is
     * selected.
     */
    public static int selectedCount;
    ImageView selectIcon;
    ListView listView;
    GridView gridView;
    /**
     * The row holding the back icon, clickable only inside an album opened from album mode.
     */
    LinearLayout backLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaced on every creation, so the static helpers address the newest fragment.
        instance = new WeakReference<>(this);
        // A fresh start resets every static field and starts loading. On restore, the flags and
        // the order are read back, and the static lists still hold the previously loaded data,
        // or are loaded again when the process was killed in between.
        if (savedInstanceState == null) {
            selectedCount = 0;
            isSearching = false;
            readyToShow = false;
            folderIndex = 0;
            isGrid = true;
            searchId = -1;
            images = new ArrayList<>();
            layoutType = 1;
            sortOrder = 1;
            // Passing 0 skips countSelected after loading.
            loadImages(0);
        } else {
            // Keys must match the ones written in d exactly, including their spelling.
            sortOrder = savedInstanceState.getInt("sort_order", sortOrder);
            searchId = savedInstanceState.getInt("searche_id");
            folderIndex = savedInstanceState.getInt("index");
            isGrid = savedInstanceState.getBoolean("is_grid");
            readyToShow = savedInstanceState.getBoolean("ready_to_show");
            layoutType = savedInstanceState.getInt("layout_type");
            isSearching = savedInstanceState.getBoolean("is_searching");
            // The Bundle flags survive a killed process but the static lists do not, so the data
            // is loaded again and the progress layout is shown until it arrives.
            if (images == null) {
                images = new ArrayList<>();
                readyToShow = false;
                loadImages(0);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putInt("searche_id", searchId);
        outState.putInt("index", folderIndex);
        outState.putBoolean("is_grid", isGrid);
        outState.putBoolean("ready_to_show", readyToShow);
        outState.putInt("layout_type", layoutType);
        outState.putBoolean("is_searching", isSearching);
        outState.putInt("sort_order", sortOrder);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = null;
        try {
            // Until loadImages posts its result only a progress layout is shown; the content is
            // built on the next onCreateView after the re-attach.
            if (!readyToShow) {
                view = inflater.inflate(R.layout.progress, null);
            } else {
                if (isGrid) {
                    if (layoutType == 0) {
                        // images is rebuilt from the folder heads, each labelled with its picture
                        // count, so a head plus 3 pictures gives label "3". images and folders
                        // thus share positions, which updateSelection and select-all rely on.
                        images.clear();
                        for (ArrayList<ShareItem> folder : folders) {
                            folder.get(0).label = (folder.size() - 1) + "";
                            images.add(folder.get(0));
                        }
                        // Since layoutType is 0 here, this counts folder heads marked selected.
                        countSelected();
                        view = inflater.inflate(R.layout.gridview, null);
                        gridView = (GridView) view.findViewById(R.id.gv_imgage);
                        gridView.setColumnWidth(MainActivity.dpToPixel(140));
                        gridView.setHorizontalSpacing(MainActivity.dpToPixel(5));
                        gridView.setVerticalSpacing(MainActivity.dpToPixel(5));
                        gridView.setPadding(5, 5, 5, 5);
                        gridView.setAdapter(new AlbumGridAdapter
                                (getActivity().getApplicationContext(), images));
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // ArrayList.clone is shallow, so the pictures shown are the same
                                // objects as in folders and flags set here are visible in the
                                // album lists too. Removing index 0 drops the folder head from the
                                // copy only.
                                images = (ArrayList<ShareItem>) folders.get(position).clone();
                                folderIndex = position;
                                layoutType = 1;
                                images.remove(0);
                                countSelected();
                                // Detaching and re-attaching in two commits destroys and rebuilds
                                // the view, so onCreateView runs again with layoutType 1.
                                getFragmentManager().beginTransaction().detach(PictureFragment.this).commit();
                                getFragmentManager().beginTransaction().attach(PictureFragment.this).commit();
                            }
                        });
                    } else if (layoutType == 1) {

                        view = inflater.inflate(R.layout.gridview, null);
                        gridView = (GridView) view.findViewById(R.id.gv_imgage);
                        gridView.setColumnWidth(MainActivity.dpToPixel(80));
                        gridView.setHorizontalSpacing(MainActivity.dpToPixel(3));
                        gridView.setVerticalSpacing(MainActivity.dpToPixel(3));
                        gridView.setAdapter(new PictureGridAdapter(
                                getActivity().getApplicationContext(), images));

                        // In picture mode's grid, this icon switches to the list layout.
                        ImageView iconGrid = (ImageView) view.findViewById(R.id.iv_list);
                        iconGrid.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                isGrid = false;
                                getFragmentManager().beginTransaction().detach(PictureFragment.this).commit();
                                getFragmentManager().beginTransaction().attach(PictureFragment.this).commit();
                                // Fragment transactions commit asynchronously, so the rebuild has
                                // not happened yet when the reference is cleared.
                                gridView = null;
                            }
                        });
                    }

                } else {
                    view = inflater.inflate(R.layout.listview, null);
                    listView = (ListView) view.findViewById(R.id.lv);
                    // When a search has produced results, a rebuilt list shows them instead of all
                    // pictures, so the filter survives a rebuild.
                    if (searchId == -1)
                        listView.setAdapter(new PictureListAdapter(getActivity().getApplicationContext(), images));
                    else
                        listView.setAdapter(new PictureListAdapter(getActivity().getApplicationContext(), searchResults));

                    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                            // Positions refer to whichever list the adapter shows, so the same
                            // searchId test picks the list to index.
                            ShareItem item;
                            if (searchId == -1)
                                item = images.get(position);
                            else
                                item = searchResults.get(position);

                            // The media store rows were read once at load time, so a file removed
                            // since then gets a toast instead of a preview.
                            if (new File(item.path).exists()) {
                                ImageViewDialog dialog = ImageViewDialog.newInstance(item.path);
                                dialog.show(A_FilePicker.instanceRef.get().getSupportFragmentManager().beginTransaction(), "cee");
                            } else
                                Toast.makeText(getActivity().getApplicationContext(), R.string.mm8, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    });
                    listView.setOnItemClickListener(
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    final ImageView checkIcon = (ImageView) view.findViewById(R.id.iv_selected);
                                    // view.animate() needs API 12; older devices skip the bounce
                                    // and only toggle the selection.
                                    if (Build.VERSION.SDK_INT >= 12) {
                                        view.setScaleX(0.75f);
                                        view.setScaleY(0.75f);
                                        view.animate().scaleX(1).scaleY(1).setDuration(200).setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                            }
                                        });
                                    }

                                    ShareItem item;
                                    if (searchId == -1)
                                        item = images.get(position);
                                    else
                                        item = searchResults.get(position);

                                    // selectedPaths decides the new state. The item's flag and
                                    // selectedCount follow it, and the check icon is set directly
                                    // so the row changes without redrawing the list.
                                    if (A_FilePicker.selectedPaths.contains(item.path)) {
                                        A_FilePicker.updateItemSelected(item.path, false);
                                        checkIcon.setImageResource(R.drawable.unselected);
                                        item.selected = false;
                                        selectedCount--;
                                    } else {
                                        checkIcon.setImageResource(R.drawable.selected);
                                        A_FilePicker.updateItemSelected(item.path, true);
                                        item.selected = true;
                                        selectedCount++;
                                    }
                                    // Search results are taken from images, so indexOf finds the
                                    // same picture and its flag there stays in step with the
                                    // result row.
                                    if (searchId != -1) {
                                        images.get(images.indexOf(item)).selected = item.selected;
                                    }
                                    // The file browser is redrawn only when the picture lies under
                                    // the folder it currently shows, so its check marks match.
                                    if (FileBrowserFragment.fragmentRef.get().listView != null) {
                                        if (item.path.contains(FileBrowserFragment.currentPath)) {
                                            FileBrowserFragment.fragmentRef.get().listView.invalidateViews();
                                            FileBrowserFragment.updateSelectAllIcon();
                                        }
                                    }

                                    // The selection bar and this fragment's select-all icon are
                                    // then refreshed from the new count.
                                    A_FilePicker.updateSelectionUi();
                                    refreshSelectIcon();
                                }
                            });

                    // In the list layout this icon returns to the grid; the list reference is
                    // dropped because the rebuilt view creates a new one.
                    ImageView iconGrid = (ImageView) view.findViewById(R.id.iv_grid);
                    iconGrid.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            isGrid = true;
                            getFragmentManager().beginTransaction().detach(PictureFragment.this).commit();
                            getFragmentManager().beginTransaction().attach(PictureFragment.this).commit();
                            listView = null;
                        }
                    });

                    final RelativeLayout searchLayout = (RelativeLayout) view.findViewById(R.id.rr_searche);
                    final EditText searchEdit = (EditText) searchLayout.findViewById(R.id.edt_searche);
                    ImageButton search = (ImageButton) view.findViewById(R.id.ib_start_searche);
                    search.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The bar slides in from the left over the list's width, and focus and
                            // keyboard come only once it is in place.
                            if (Build.VERSION.SDK_INT >= 12) {

                                searchLayout.setTranslationX(-listView.getWidth());
                                searchLayout.setVisibility(View.VISIBLE);
                                searchLayout.animate().translationX(0).setDuration(600).
                                        setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                searchEdit.requestFocus();
                                                A_FilePicker.showKeyboard(searchEdit);
                                            }
                                        });
                            } else {
                                searchLayout.setVisibility(View.VISIBLE);
                                searchEdit.requestFocus();
                                A_FilePicker.showKeyboard(searchEdit);
                            }


                            // Saved with the instance state, so a rebuilt or restored view opens
                            // the bar again just below.
                            isSearching = true;
                        }
                    });
                    if (isSearching)
                        searchLayout.setVisibility(View.VISIBLE);


                    // Closing the bar also clears the text; the text watcher then sees an empty
                    // string and restores the full list.
                    ImageButton backSearch = (ImageButton) searchLayout.findViewById(R.id.ib_searche_back);
                    backSearch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Build.VERSION.SDK_INT >= 12) {
                                searchLayout.animate().translationX(-listView.getWidth()).setDuration(600).
                                        setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                searchLayout.setVisibility(View.GONE);
                                                A_FilePicker.hideKeyboard();
                                            }
                                        });
                            } else {
                                searchLayout.setVisibility(View.GONE);
                                A_FilePicker.hideKeyboard();
                            }
                            searchId = -1;
                            searchEdit.setText("");

                            isSearching = false;
                        }
                    });

                    // Clearing the text runs onTextChanged with an empty string, which brings back
                    // the full list and hides this button.
                    final ImageButton clearButton = (ImageButton) searchLayout.findViewById(R.id.ib_clear_text);
                    clearButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            searchEdit.setText("");
                            searchId = -1;
                        }
                    });
                    searchEdit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(final CharSequence text, int start, int before, int count) {
                            if (text.toString().length() != 0) {
                                clearButton.setVisibility(View.VISIBLE);
                                // Each change takes the next id: typing "a" then "ab" starts
                                // searches 0 and 1. When search 0 sees searchId at 1 it stops, and
                                // if it had already finished, its posted result is dropped by the
                                // check on the main thread.
                                final int id = ++searchId;
                                final String query = text.toString().toLowerCase();

                                // A progress adapter over an empty list is shown while the thread
                                // filters; the divider height comes back with the results.
                                listView.setDividerHeight(0);
                                listView.setAdapter(new ProgressListAdapter(
                                        getActivity().getApplicationContext(), new ArrayList<ShareItem>()));

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // A list of its own, which becomes searchResults on
                                            // the main thread if no newer search began.
                                            final List<ShareItem> results = new ArrayList<>();

                                            // The match is a case-insensitive substring test: the
                                            // name is lowered just like the query.
                                            for (ShareItem item : images) {
                                                // a newer search has started
                                                if (id != searchId) return;
                                                if (item.name.toLowerCase().contains(query))
                                                    results.add(item);
                                            }

                                            // searchResults and the adapter are changed only on
                                            // the main thread, after the id is checked again.
                                            AppUtils.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        if (id != searchId) return;
                                                        searchResults = results;
                                                        listView.setDividerHeight(1);
                                                        listView.setAdapter(
                                                                new PictureListAdapter(
                                                                        getActivity().getApplicationContext(),
                                                                        searchResults
                                                                ));
                                                    } catch (Exception e) {

                                                    }
                                                }
                                            });
                                        } catch (Exception e) {

                                        }
                                    }
                                }).start();
                            } else {
                                // An empty query ends filtering: the full list comes back and
                                // searchId returns to -1, so the click handlers index images
                                // again.
                                listView.setAdapter(new PictureListAdapter(
                                        getActivity().getApplicationContext(), images));
                                searchId = -1;
                                clearButton.setVisibility(View.INVISIBLE);

                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    // Touching the list while searching takes focus from the search field and
                    // hides the keyboard; returning false lets the list still handle the touch for
                    // scrolling and clicks.
                    listView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (isSearching)
                                if (searchEdit.hasFocus()) {
                                    searchEdit.clearFocus();
                                    A_FilePicker.hideKeyboard();
                                }
                            return false;
                        }
                    });

                }

                backLayout = (LinearLayout) view.findViewById(R.id.ll_back);
                ImageView iconBack = (ImageView) view.findViewById(R.id.iv_back);

                RelativeLayout gridListLayout = (RelativeLayout) view.findViewById(R.id.rl_grid_list);

                // Inside an album the sort button is hidden, and the back row set up below is the
                // way back to albums.
                if (sortOrder == 0) {
                    if (layoutType == 1) {
                        View sortButton = gridListLayout.findViewById(R.id.iv_sort);
                        sortButton.setVisibility(View.GONE);
                    }
                }
                // Album mode has no back action and no grid/list switch, only the sort button.
                if (layoutType == 0) {
                    iconBack.setVisibility(View.INVISIBLE);

                    gridListLayout.findViewById(R.id.iv_grid).setVisibility(View.GONE);
                    gridListLayout.findViewById(R.id.iv_list).setVisibility(View.GONE);
                    gridListLayout.findViewById(R.id.iv_sort).setVisibility(View.VISIBLE);

                } else if (layoutType == 1) {
                    // The back row is active only for pictures opened from albums; it returns to
                    // album mode in the grid.
                    if (sortOrder == 0) {
                        iconBack.setVisibility(View.VISIBLE);
                        backLayout.setClickable(true);
                        backLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                layoutType = 0;
                                isGrid = true;
                                getFragmentManager().beginTransaction().detach(PictureFragment.this).commit();
                                getFragmentManager().beginTransaction().attach(PictureFragment.this).commit();
                            }
                        });
                    } else {
                        iconBack.setVisibility(View.GONE);
                        backLayout.setClickable(false);
                    }
                }


                TextView numItem = (TextView) view.findViewById(R.id.tv_num_item);
                // Counts of one or zero use the singular string, so 0 shows "0 item". In album
                // mode this is the number of folders.
                if (images.size() > 1) {
                    numItem.setText(images.size() + " " + getResources().getString(R.string.items));
                } else {
                    numItem.setText(images.size() + " " + getResources().getString(R.string.item));
                }

                RelativeLayout selectedLayout = (RelativeLayout) view.findViewById(R.id.rl_selected);
                selectIcon = (ImageView) selectedLayout.findViewById(R.id.iv_selected);
                selectedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Picture mode is all or nothing. If every picture counts as selected, all
                        // are deselected; otherwise all are selected, so 5 pictures with 3
                        // selected adds the other 2 and sets the count to 5.
                        if (layoutType == 1) {
                            if (selectedCount >= images.size()) {
                                for (ShareItem item : images) {
                                    item.selected = false;
                                    if (A_FilePicker.selectedPaths.contains(item.path)) {
                                        A_FilePicker.updateItemSelected(item.path, false);
                                    }
                                }
                                selectIcon.setBackgroundResource(R.drawable.circle_r8_c179);
                                selectedCount = 0;

                                // When these pictures belong to an open album, the folder head
                                // follows so the album grid shows the folder's state.
                                if (sortOrder == 0) {
                                    folders.get(folderIndex).get(0).selected = false;

                                }

                            } else {
                                for (ShareItem item : images) {
                                    item.selected = true;
                                    if (!A_FilePicker.selectedPaths.contains(item.path))
                                        A_FilePicker.updateItemSelected(item.path, true);
                                }
                                selectedCount = images.size();
                                selectIcon.setBackgroundResource(R.drawable.circle_r8_c_acentcolor);

                                if (sortOrder == 0) {
                                    folders.get(folderIndex).get(0).selected = true;

                                }
                            }
                        } else if (layoutType == 0) {
                            // Album mode makes the same choice over folders. It changes each
                            // folder's pictures in selectedPaths but skips the head entry, which
                            // holds the folder path.
                            if (selectedCount >= images.size()) {
                                for (ArrayList<ShareItem> folder : folders) {

                                    folder.get(0).selected = false;
                                    images.get(0).selected = false;
                                    int i = 0;
                                    // the first entry of a folder list is the folder itself
                                    for (ShareItem item : folder) {
                                        if (i == 0) {
                                            i++;
                                            continue;
                                        }
                                        if (A_FilePicker.selectedPaths.contains(item.path)) {
                                            A_FilePicker.updateItemSelected(item.path, false);
                                        }
                                    }

                                }
                                selectedCount = 0;
                                selectIcon.setBackgroundResource(R.drawable.circle_r8_c179);
                            } else {
                                // ii walks images in step with folders, which holds because
                                // onCreateView built images from folders in the same order.
                                int ii = 0;
                                for (ArrayList<ShareItem> folder : folders) {
                                    folder.get(0).selected = true;
                                    images.get(ii).selected = true;

                                    int i = 0;
                                    for (ShareItem item : folder) {
                                        if (i == 0) {
                                            i++;
                                            continue;
                                        }
                                        if (!A_FilePicker.selectedPaths.contains(item.path))
                                            A_FilePicker.updateItemSelected(item.path, true);

                                    }
                                    ii++;
                                }
                                // Here selectedCount counts folders, which equals images.size()
                                // because images holds one head per folder.
                                selectedCount = images.size();
                                selectIcon.setBackgroundResource(R.drawable.circle_r8_c_acentcolor);

                            }
                        }

                        A_FilePicker.updateSelectionUi();
                        // Only the view that exists in the current layout is redrawn.
                        if (isGrid) {
                            gridView.invalidateViews();
                        } else {
                            listView.invalidateViews();
                        }
                        if (FileBrowserFragment.fragmentRef.get().listView != null)
                            FileBrowserFragment.fragmentRef.get().listView.invalidateViews();
                    }
                });


                // Menu items are in the same order as the sortOrder values, so getItem(sortOrder)
                // marks the current sort.
                final ImageView sortButton = (ImageView) view.findViewById(R.id.iv_sort);
                final PopupMenu sortMenu = new PopupMenu(getActivity(), sortButton);
                MenuInflater popupMenuInflater = sortMenu.getMenuInflater();
                popupMenuInflater.inflate(R.menu.sort_image, sortMenu.getMenu());
                MenuItem menuItem = sortMenu.getMenu().getItem(sortOrder);
                menuItem.setChecked(true);
                sortButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sortMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(final MenuItem item) {
                                // Picking the checked item does nothing. Otherwise readyToShow is
                                // cleared and the view rebuilt before the reload, so the progress
                                // layout shows during loading.
                                if (!item.isChecked()) {

                                    MenuItem menuItem2 = sortMenu.getMenu().getItem(sortOrder);
                                    menuItem2.setChecked(false);
                                    item.setChecked(true);
                                    readyToShow = false;
                                    getFragmentManager().beginTransaction().detach(PictureFragment.this).commit();
                                    getFragmentManager().beginTransaction().attach(PictureFragment.this).commit();

                                    // sort becomes loadImages' recount argument. It is 1 when
                                    // leaving or entering albums, so selectedCount is rebuilt
                                    // after loading; moving between the two date orders keeps the
                                    // current count.
                                    int sort = 0;
                                    if (sortOrder == 0) {
                                        selectedCount = 0;
                                        sort = 1;
                                    }


                                    // Either date order opens the flat picture view; only the
                                    // albums item switches to album mode in the grid.
                                    layoutType = 1;
                                    if (item.getItemId() == R.id.item0) {
                                        layoutType = 0;
                                        isGrid = true;
                                        selectedCount = 0;
                                        sortOrder = 0;
                                        sort = 1;
                                    } else if (item.getItemId() == R.id.item1)
                                        sortOrder = 1;
                                    else if (item.getItemId() == R.id.item2)
                                        sortOrder = 2;
                                    loadImages(sort);
                                }
                                return false;
                            }
                        });

                        sortMenu.show();
                    }
                });
                // Sets the select-all icon from selectedCount for the freshly built view.
                refreshSelectIcon();
            }

        } catch (Exception e) {

            MyApplication.reportException(e, "F_Picture");
        }
        return view;
    }

    /**
     * The accent circle means everything in the current mode is selected. The selectedCount > 0
     * test keeps an empty list from showing as all selected, since 0 >= 0 would pass.
     */
    static void refreshSelectIcon() {
        try {
            if (layoutType == 1) {
                if (selectedCount > 0 && selectedCount >= images.size()) {
                    instance.get().selectIcon.setBackgroundResource(
                            R.drawable.circle_r8_c_acentcolor);
                    // Inside an album the folder head mirrors the icon, so the album grid marks
                    // the folder when all of its pictures are selected.
                    if (sortOrder == 0)
                        folders.get(folderIndex).get(0).selected = true;
                } else {
                    instance.get().selectIcon.setBackgroundResource(R.drawable.circle_r8_c179);
                    if (sortOrder == 0)
                        folders.get(folderIndex).get(0).selected = false;
                }
            } else if (layoutType == 0) {
                // In album mode the count is compared with the number of folders, since
                // selectedCount counts folders there.
                if (selectedCount > 0 && selectedCount >= folders.size()) {
                    instance.get().selectIcon.setBackgroundResource(R.drawable.circle_r8_c_acentcolor);

                } else {
                    instance.get().selectIcon.setBackgroundResource(R.drawable.circle_r8_c179);
                }
            }
        } catch (Exception e1) {
            MyApplication.reportException(e1, "F_Picture" + " F_file_selected");
            MainActivity.showMessage("in F_Picture" + " F_file_selected: " + e1.toString());
        }
    }

    /**
     * Exchange sort on an array copy, comparing head names case-insensitively. For each i, any
     * later j holding a smaller name is swapped into i, so position i ends with the smallest
     * remaining name: "b","a","c" becomes "a","b","c" at the first swap.
     */
    static void sortFolders() {
        try {
            int n = folders.size();
            ArrayList tempD[] = folders.toArray(new ArrayList[n]);

            for (int i = 0; i < n; i++)
                for (int j = 0; j < n; j++) {
                    if (((ArrayList<ShareItem>) tempD[i]).get(0).name.compareToIgnoreCase(((ArrayList<ShareItem>) tempD[j]).get(0).name) > 0 && i < j) {
                        ArrayList temp;
                        temp = tempD[j];
                        tempD[j] = tempD[i];
                        tempD[i] = temp;
                    }

                }
            // The sorted array is wrapped in a new ArrayList that replaces the static folders
            // list.
            folders = new ArrayList<ArrayList<ShareItem>>
                    ((List) Arrays.asList(tempD));
        } catch (Exception e) {
        }
    }

    /**
     * Picture mode rebuilds the count from selectedPaths and marks matching items; items not in
     * selectedPaths keep their flag. Album mode counts heads marked selected and does not look at
     * paths.
     */
    static void countSelected() {
        try {
            selectedCount = 0;
            if (layoutType == 1) {
                for (ShareItem item : images) {
                    if (A_FilePicker.selectedPaths.contains(item.path)) {
                        item.selected = true;
                        selectedCount++;
                    }
                }
            } else {
                for (ArrayList<ShareItem> folder : folders)
                    if (folder.get(0).selected)
                        selectedCount++;
            }
        } catch (Exception e1) {

            MyApplication.reportException(e1, "F_Picture" + " F_update_num_seleced");
            MainActivity.showMessage("in F_Picture" + " F_update_num_seleced: " + e1.toString());
        }
    }

    /**
     * Keeps selectedCount and the folder heads in step when one path's selection changes. In album
     * mode the folder is found by the path's parent, and the count moves only when the head's flag
     * actually changes. idx matches images because images lists the heads in folder order.
     */
    static void updateSelection(String path, boolean isSelected) {
        try {
            if (isSelected) {
                if (layoutType != 1) {
                    String p = new File(path).getParent();
                    int idx = 0;
                    for (ArrayList<ShareItem> fo : folders) {
                        String p2 = fo.get(0).path;
                        if (p.equals(p2)) {
                            if (!images.get(idx).selected) {
                                images.get(idx).selected = true;
                                selectedCount++;
                            }
                            fo.get(0).selected = true;
                            return;
                        }
                        idx++;
                    }
                } else {
                    // In the flat date view every path counts; inside an album only paths whose
                    // parent is the open folder count.
                    if (sortOrder != 0) {
                        selectedCount++;
                    } else {
                        String p = new File(path).getParent();
                        if (p.equals(folders.get(folderIndex).get(0).path)) {
                            selectedCount++;

                        }

                    }
                }
            } else {
                if (layoutType != 1) {
                    String p = new File(path).getParent();
                    int idx = 0;
                    for (ArrayList<ShareItem> fo : folders) {
                        String p2 = fo.get(0).path;
                        if (p.equals(p2)) {
                            if (images.get(idx).selected) {
                                images.get(idx).selected = false;
                                selectedCount--;
                            }
                            fo.get(0).selected = false;
                            return;
                        }
                        idx++;
                    }
                } else {
                    if (sortOrder != 0) {
                        selectedCount--;
                    } else {
                        String p = new File(path).getParent();
                        if (p.equals(folders.get(folderIndex).get(0).path)) {
                            selectedCount--;

                        }

                    }
                }

            }

        } catch (Exception e1) {

            MyApplication.reportException(e1, "F_Picture" + " F_update_num_seleced");
            MainActivity.showMessage("in F_Picture" + " F_update_num_seleced: " + e1.toString());
        }

    }

    /**
     * Both orders end by posting to the main thread, which sets readyToShow and rebuilds the view.
     * Date orders read path, size and display name from the media store, sorted by date taken.
     * Album mode reads only paths, sorted ascending, and takes size and name from the file itself.
     * A recount of 1 rebuilds selectedCount before the rebuild is posted.
     */
    void loadImages(final int recount) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // folders is replaced at the start in both orders, so a date-order load leaves
                    // it empty.
                    folders = new ArrayList<>();
                    if (sortOrder != 0) {
                        // images is replaced only in date order; in album mode onCreateView
                        // rebuilds it from folders.
                        images = new ArrayList<>();
                        String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
                                MediaStore.Images.Media.DISPLAY_NAME};
                        // DESC on the date-taken column gives newest first for sortOrder 1; ASC
                        // gives oldest first for 2.
                        String sort = "datetaken DESC";
                        if (sortOrder == 2)
                            sort = "datetaken ASC";

                        Cursor cursor = getActivity().getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
                                null, null, sort);
                        if (cursor != null) {
                            int idxD = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            int idxS = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
                            int idxA = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                            while (cursor.moveToNext()) {
                                ShareItem picture = new ShareItem();
                                picture.path = cursor.getString(idxD);
                                picture.detail = AppUtils.formatFileSize(cursor.getLong(idxS));
                                picture.name = cursor.getString(idxA);
                                images.add(picture);
                            }
                            cursor.close();
                        }
                    } else {

                        // folder of the picture added last
                        String folderPathTemp = "ce";
                        ArrayList<ShareItem> tempD = null;
                        String[] proj = {MediaStore.Images.Media.DATA};


                        Cursor cursor = getActivity().getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null,
                                MediaStore.Images.Media.DATA + " ASC");
                        if (cursor != null) {
                            int idxD = cursor
                                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            while (cursor.moveToNext()) {
                                ShareItem picture = new ShareItem();
                                picture.path = cursor.getString(idxD);
                                File file = new File(picture.path);
                                picture.detail = AppUtils.formatFileSize(file.length());
                                picture.name = file.getName();

                                String pFolder = file.getParent();
                                // Fast path: the row belongs to the same folder as the previous
                                // one.
                                if (folderPathTemp.equals(pFolder))
                                    tempD.add(picture);
                                else {
                                    boolean found = false;
                                    // The search reuses folderPathTemp; if no folder matches, it
                                    // is set to the new folder's path below.
                                    for (ArrayList<ShareItem> folder : folders) {
                                        folderPathTemp = folder.get(0).path;
                                        if (folderPathTemp.equals(pFolder)) {
                                            tempD = folder;
                                            tempD.add(picture);
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        tempD = new ArrayList<ShareItem>();
                                        file = new File(pFolder);
                                        // first entry describes the folder, its detail is the first picture's path
                                        ShareItem folder = new ShareItem();
                                        folder.path = pFolder;
                                        folder.name = file.getName();
                                        folder.detail = picture.path;
                                        tempD.add(folder);
                                        tempD.add(picture);
                                        folders.add(tempD);
                                        folderPathTemp = pFolder;
                                    }
                                }

                            }
                            cursor.close();
                        }
                        // After the scan, folders are in path order; sortFolders reorders them by
                        // folder name.
                        sortFolders();

                    }
                    // Counting runs on the loader thread before the rebuild is posted, so
                    // onCreateView sees the new count.
                    if (recount == 1)
                        countSelected();

                    AppUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Set on the main thread right before the re-attach, so the
                                // rebuilt view shows the content instead of the progress layout.
                                readyToShow = true;
                                getFragmentManager().beginTransaction().detach(PictureFragment.this).commit();
                                getFragmentManager().beginTransaction().attach(PictureFragment.this).commit();

                            } catch (Exception e) {

                            }
                        }
                    });
                } catch (Exception e) {

                }
            }
        }).start();
    }
}
