/*
 * Lists the device's music tracks from the MediaStore in a list tab. The user can select tracks
 * for transfer, sort them and filter them by a typed term. onCreate starts loadAudioFiles on a
 * background thread, which fills the static audioList and then detaches and reattaches the
 * fragment on the main thread, so onCreateView runs again with readyToShow set and builds the real
 * list instead of the progress layout. The click handlers keep selection in step across three
 * places: each item's checked flag, the shared A_FilePicker.selectedPaths set and the static
 * selectedCount. searchId decides whether audioList or searchResults backs the adapter, and it
 * also lets stale background searches stop.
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class AudioFragment extends android.support.v4.app.Fragment {

    /**
     * Number of audioList items counted as selected. Single clicks raise or lower it, select-all
     * sets it to 0 or audioList.size(), and updateSelectionIcon compares it with audioList.size().
     */
    public static int selectedCount;
    /**
     * Ranges 0..9 and is used both as the sort menu item index and as the ORDER BY choice in
     * loadAudioFiles. A value past the menu's item count breaks popup.getMenu().getItem(sortOrder).
     */
    static int sortOrder;

    /**
     * Filled by loadAudioFiles in the query's sort order, so while searchId is -1 its positions
     * match the list rows. Because it is static it is shared by every instance, and only onCreate
     * without saved state replaces it with a new list.
     */
    static List<TransferItem> audioList;
    /**
     * Set only on the main thread by the newest search that finished. It holds references to items
     * of audioList, and its positions match the rows whenever searchId is not -1.
     */
    static List<TransferItem> searchResults;


	/**
	 * False until loadAudioFiles has run a query; while false, onCreateView returns only a
	 * progress layout. The sort menu clears it before reloading.
	 */
	boolean readyToShow;
    ListView listView;

    /**
     * -1 means no search is active and audioList backs the list. Each non-empty text change
     * increments it, and a background search compares its captured id with this field to learn
     * whether a newer search replaced it.
     */
    int searchId;
    /**
     * Whether the search bar is open; it is saved and restored, so a recreated view reopens the
     * bar, and the list's touch listener uses it to hide the keyboard.
     */
    boolean isSearching;

    /**
     * The select-all indicator inside the tool bar; it is found anew on each full onCreateView,
     * and the static updateSelectionIcon reaches it through instance.
     */
    ImageView selectedIcon;

    /**
     * Lets the static updateSelectionIcon reach the most recently created fragment without keeping
     * it alive; it is set on every onCreate.
     */
    static WeakReference<AudioFragment> instance;


    /**
     * Saves only the three per-instance flags. The static lists are not saved, and the keys must
     * match the ones read back in onCreate.
     */
    @Override
    public final void onSaveInstanceState(Bundle state) {
        try {
            state.putInt("searche_id", searchId);
            state.putBoolean("ready_to_show", readyToShow);
            state.putBoolean("is_searching", isSearching);
            super.onSaveInstanceState(state);
        } catch (Exception e) {
            MyApplication.reportException(e, "F_audio onSaveInstanceState");
            A_FilePicker.showMessageDialog("in AF onSaveInstanceState:" + e.toString());
        }
    }


    /**
     * With no saved state, resets the flags and searchId, replaces audioList, resets sortOrder to
     * 0, starts a load and zeroes selectedCount. With saved state only the three flags are read
     * back, and the static lists keep whatever they already hold.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            instance = new WeakReference<>(this);
            if (savedInstanceState == null) {

                isSearching = false;
                readyToShow = false;
                searchId = -1;

                // The new list has to exist before loadAudioFiles' thread calls clear and add on
                // it.
                AudioFragment.audioList = new ArrayList<>();
                AudioFragment.sortOrder = 0;
                // Returns at once; the list appears later, when the load thread reattaches the
                // fragment.
                loadAudioFiles();
                AudioFragment.selectedCount = 0;
            } else {
                searchId = savedInstanceState.getInt("searche_id");
                readyToShow = savedInstanceState.getBoolean("ready_to_show");
                isSearching = savedInstanceState.getBoolean("is_searching");
            }

        } catch (Exception e) {
            MyApplication.reportException(e, "F_audio onCreate");
        }
    }


    /**
     * In the normal path this runs twice: first while readyToShow is false, returning a progress
     * view with no listeners, then again after loadAudioFiles reattaches the fragment. Any
     * exception is reported and null is returned.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {

            if (!readyToShow) {
                return inflater.inflate(R.layout.progress, null);
            }

            final View view = inflater.inflate(R.layout.listview, null);
            listView = (ListView) view.findViewById(R.id.lv);
            // Any searchId other than -1 means a filtered list was showing, so a recreated view
            // keeps showing the search rows.
            if (searchId == -1) {
                listView.setAdapter(new AudioListAdapter(getActivity().getApplicationContext(), audioList));
            } else {
                listView.setAdapter(new AudioListAdapter(getActivity().getApplicationContext(), searchResults));
            }
            // Looks up the row in whichever list backs the adapter and, if the file still exists,
            // opens AudioPlayerDialog with its path, title and the artist held in type. Returning
            // true consumes the long press, so the row is not also toggled.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View arg1, int pos, long id) {

                    TransferItem item;
                    if (searchId == -1) {
                        item = audioList.get(pos);
                    } else {
                        item = searchResults.get(pos);
                    }

                    if (new File(item.path).exists()) {
                        if (new File(item.path).exists()) {
                            AudioPlayerDialog ad = AudioPlayerDialog.newInstance(item.path, item.title, item.type);
                            ad.show(A_FilePicker.instanceRef.get().getSupportFragmentManager().beginTransaction(), "cee");
                        }
                    }

                    return true;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
                    try {

                        // The row's own check image, so only this row is redrawn rather than the
                        // whole list.
                        final ImageView selected = (ImageView) view.findViewById(R.id.iv_selected);

                        // View.animate() exists only from API 12; older devices toggle the row
                        // without the bounce.
                        if (Build.VERSION.SDK_INT >= 12) {
                            view.setScaleX(0.75f);
                            view.setScaleY(0.75f);
                            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                }
                            });
                        }

                        TransferItem temp;
                        if (searchId == -1) {
                            temp = audioList.get(pos);
                        } else {
                            temp = searchResults.get(pos);
                        }

                        // selectedPaths decides the direction, not temp.checked. The icon, the
                        // item flag and selectedCount change only when updateItemSelected returns
                        // true, so a refused change leaves all three as they were.
                        if (A_FilePicker.selectedPaths.contains(temp.path)) {
                            if (A_FilePicker.updateItemSelected(temp.path, false)) {
                                selected.setImageResource(R.drawable.unselected);
                                temp.checked = false;
                                AudioFragment.selectedCount--;
                            }
                        } else {
                            if (A_FilePicker.updateItemSelected(temp.path, true)) {
                                selected.setImageResource(R.drawable.selected);
                                temp.checked = true;
                                AudioFragment.selectedCount++;
                            }
                        }

                        // During a search temp came from searchResults, so its checked state is
                        // also written to the matching audioList entry, which the select-all logic
                        // and the unfiltered list read.
                        if (AudioFragment.this.searchId != -1) {
                            audioList.get(audioList.indexOf(temp)).checked = temp.checked;
                        }

                        // The file browser's rows are redrawn only when this track's path contains
                        // the browser's current folder. For example, a track under /music/a.mp3
                        // refreshes the browser only while currentPath is part of that path.
                        if (FileBrowserFragment.fragmentRef.get().listView != null) {
                            if (temp.path.contains(FileBrowserFragment.currentPath)) {
                                FileBrowserFragment.fragmentRef.get().listView.invalidateViews();
                                FileBrowserFragment.updateSelectAllIcon();
                            }
                        }
                        A_FilePicker.updateSelectionUi();
                        updateSelectionIcon();

                    } catch (Exception e) {
                        MyApplication.reportException(e, "F_audio selected audio");
                        MainActivity.showMessage("in selected audio: " + e.toString());
                    }
                }
            });

            // The grid and list toggles are hidden because this tab only has a list.
            final RelativeLayout toolsLayout = (RelativeLayout) view.findViewById(R.id.rl_grid_list);
            toolsLayout.findViewById(R.id.iv_list).setVisibility(View.GONE);
            toolsLayout.findViewById(R.id.iv_grid).setVisibility(View.GONE);

            final ImageView sortImage = (ImageView) toolsLayout.findViewById(R.id.iv_sort);
            // The popup is built once per view with the current sortOrder item pre-checked, so
            // reopening it shows the active choice.
            final android.support.v7.widget.PopupMenu popup = new android.support.v7.widget.PopupMenu(getActivity(), sortImage);
            popup.getMenuInflater().inflate(R.menu.sort_music, popup.getMenu());
            popup.getMenu().getItem(sortOrder).setChecked(true);

            sortImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {

                    // The listener is set again on every click, replacing the previous one on the
                    // same popup.
                    popup.setOnMenuItemClickListener(new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Picking the already checked item only returns true. A new choice
                            // unchecks the old item by index sortOrder, which relies on the menu
                            // items being in the same order as the values 0..9.
                            if (!item.isChecked()) {
                                popup.getMenu().getItem(sortOrder).setChecked(false);

                                item.setChecked(true);

                                // Clearing readyToShow and reattaching swaps in the progress view
                                // at once. loadAudioFiles later sets the flag again and reattaches
                                // with the new order; for example, item3 sets sortOrder 3, which
                                // becomes ARTIST DESC there.
                                readyToShow = false;
                                getFragmentManager().beginTransaction().detach(AudioFragment.this).commit();
                                getFragmentManager().beginTransaction().attach(AudioFragment.this).commit();

                                if (item.getItemId() == R.id.item0) {
                                    AudioFragment.sortOrder = 0;
                                } else if (item.getItemId() == R.id.item1) {
                                    AudioFragment.sortOrder = 1;
                                } else if (item.getItemId() == R.id.item2) {
                                    AudioFragment.sortOrder = 2;
                                } else if (item.getItemId() == R.id.item3) {
                                    AudioFragment.sortOrder = 3;
                                } else if (item.getItemId() == R.id.item4) {
                                    AudioFragment.sortOrder = 4;
                                } else if (item.getItemId() == R.id.item5) {
                                    AudioFragment.sortOrder = 5;
                                } else if (item.getItemId() == R.id.item6) {
                                    AudioFragment.sortOrder = 6;
                                } else if (item.getItemId() == R.id.item7) {
                                    AudioFragment.sortOrder = 7;
                                } else if (item.getItemId() == R.id.item8) {
                                    AudioFragment.sortOrder = 8;
                                } else if (item.getItemId() == R.id.item9) {
                                    AudioFragment.sortOrder = 9;
                                }

                                loadAudioFiles();
                                return false;
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });

            final TextView itemCount = (TextView) view.findViewById(R.id.tv_num_item);
            // Only counts above one use the plural string, so 0 and 1 both read as, for example,
            // "1 item".
            if (audioList.size() > 1) {
                itemCount.setText(audioList.size() + " " + getResources().getString(R.string.items));
            } else {
                itemCount.setText(audioList.size() + " " + getResources().getString(R.string.item));
            }

            final RelativeLayout selectAll = (RelativeLayout) view.findViewById(R.id.rl_selected);
            selectedIcon = (ImageView) selectAll.findViewById(R.id.iv_selected);

            // If selectedCount is at least the list size, everything is cleared; otherwise
            // everything is selected. An empty list takes the clear branch, since 0 >= 0. Paths
            // are only added or removed where selectedPaths disagrees, and selectedCount is set
            // directly rather than from updateItemSelected's results.
            selectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {

                    if (selectedCount >= audioList.size()) {

                        for (TransferItem music : audioList) {
                            music.checked = false;
                            if (A_FilePicker.selectedPaths.contains(music.path)) {
                                A_FilePicker.updateItemSelected(music.path, false);
                            }
                        }

                        selectedIcon.setBackgroundResource(R.drawable.circle_r8_c179);

                        AudioFragment.selectedCount = 0;
                    } else {
                        for (TransferItem file : audioList) {
                            file.checked = true;
                            if (!A_FilePicker.selectedPaths.contains(file.path)) {
                                A_FilePicker.updateItemSelected(file.path, true);
                            }
                        }

                        AudioFragment.selectedCount = audioList.size();

                        selectedIcon.setBackgroundResource(R.drawable.circle_r8_c_acentcolor);
                    }
                    A_FilePicker.updateSelectionUi();
                    // Redraws the rows so the adapter reads the changed checked flags again.
                    listView.invalidateViews();
                    if (FileBrowserFragment.fragmentRef.get().listView != null) {
                        FileBrowserFragment.fragmentRef.get().listView.invalidateViews();
                    }
                }
            });

            final RelativeLayout searchLayout = (RelativeLayout) view.findViewById(R.id.rr_searche);
            final EditText searchEdit = (EditText) searchLayout.findViewById(R.id.edt_searche);

            ImageButton startSearchButton = (ImageButton) view.findViewById(R.id.ib_start_searche);
            // On API 12+ the bar starts one view-width off to the left and slides in over 600 ms.
            // Focus and keyboard wait for the slide to end so the field is on screen first.
            startSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (Build.VERSION.SDK_INT >= 12) {
                        searchLayout.setTranslationX(-view.getWidth());
                        searchLayout.setVisibility(View.VISIBLE);
                        searchLayout.animate().translationX(0).setDuration(600).setListener(new AnimatorListenerAdapter() {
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

                    AudioFragment.this.isSearching = true;
                }
            });

            // Restores an open bar after recreation without animation.
            if (isSearching) {
                searchLayout.setVisibility(View.VISIBLE);
            }

            ImageButton closeSearchButton = (ImageButton) searchLayout.findViewById(R.id.ib_searche_back);
            // Hides the bar after it slides out and ends the search. setText("") fires
            // onTextChanged with an empty string, which puts audioList back in the adapter and
            // hides the clear button.
            closeSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (Build.VERSION.SDK_INT >= 12) {
                        searchLayout.animate().translationX(-view.getWidth()).setDuration(600).setListener(new AnimatorListenerAdapter() {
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

                    AudioFragment.this.searchId = -1;
                    searchEdit.setText("");
                    AudioFragment.this.isSearching = false;
                }
            });

            final ImageButton clearButton = (ImageButton) searchLayout.findViewById(R.id.ib_clear_text);
            // Emptying the text goes through the watcher's empty branch, which restores audioList
            // and hides this button.
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchEdit.setText("");
                    AudioFragment.this.searchId = -1;
                }
            });

            searchEdit.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Each non-empty change increments searchId and keeps it as id. It shows an empty
                // ProgressListAdapter without dividers, then filters audioList on a new thread by
                // a lower-cased substring of title or artist. For example, typing "a" then "ab"
                // from -1 gives ids 0 and 1, and only the results for "ab" reach the screen.
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if (s.toString().length() != 0) {
                        clearButton.setVisibility(View.VISIBLE);

                        final AudioFragment fragment = AudioFragment.this;
                        final int id = ++AudioFragment.this.searchId;
                        final String term = s.toString().toLowerCase();

                        fragment.listView.setDividerHeight(0);
                        fragment.listView.setAdapter(new ProgressListAdapter(fragment.getActivity().getApplicationContext(), new ArrayList<>()));

                        new Thread(new Runnable() {
                            public void run() {

                                try {

                                    // Each search fills a list of its own, which becomes
                                    // searchResults on the main thread if no newer search began.
                                    final List<TransferItem> results = new ArrayList<>();

                                    for (TransferItem music : audioList) {
                                        // a newer search has started, drop this one
                                        if (id != fragment.searchId) {
                                            return;
                                        }

                                        if (music.title.toLowerCase().contains(term) || music.type.toLowerCase().contains(term)) {
                                            results.add(music);
                                        }
                                    }

                                    // Checked again on the main thread, because a newer search may
                                    // start after the loop ends but before this runnable runs.
                                    AppUtils.runOnMainThread(new Runnable() {
                                        public void run() {
                                            try {
                                                if (id != fragment.searchId) return;
                                                searchResults = results;
                                                fragment.listView.setDividerHeight(1);
                                                fragment.listView.setAdapter(new AudioListAdapter(fragment.getActivity().getApplicationContext(), searchResults));
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }
                        }).start();
                    } else {

                        // An empty field shows the full list at once. Setting searchId to -1 also
                        // makes any running search thread stop at its next id check.
                        listView.setAdapter(new AudioListAdapter(getActivity().getApplicationContext(), audioList));
                        AudioFragment.this.searchId = -1;
                        clearButton.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // Touching the list while the search field has focus drops the focus and hides the
            // keyboard. Returning false lets scrolling and clicks go on.
            listView.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    if (isSearching && searchEdit.hasFocus()) {
                        searchEdit.clearFocus();
                        A_FilePicker.hideKeyboard();
                    }
                    return false;
                }
            });

            // Brings the select-all icon in line with selectedCount each time a full view is
            // built.
            updateSelectionIcon();
            return view;
        } catch (Exception e) {
            MyApplication.reportException(e, "F_audio getView");
        }

        return null;
    }


    /**
     * Shows the accent "all selected" background only when selectedCount is positive and at least
     * audioList.size(). For example, 3 of 5 or 0 of 0 gets the plain circle, and 5 of 5 gets the
     * accent one. Errors are reported and shown in a dialog.
     */
    static void updateSelectionIcon() {
        try {

            if (AudioFragment.selectedCount <= 0 || AudioFragment.selectedCount < AudioFragment.audioList.size()) {
                AudioFragment.instance.get().selectedIcon.setBackgroundResource(R.drawable.circle_r8_c179);
            } else {
                AudioFragment.instance.get().selectedIcon.setBackgroundResource(R.drawable.circle_r8_c_acentcolor);
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "F_audio F_file_selected");
            A_FilePicker.showMessageDialog("in AF F_file_selected:" + e.toString());
        }
    }


    /**
     * Queries only when the A_FilePicker activity reference is live; otherwise nothing loads and
     * readyToShow stays false. sortOrder is turned into an ORDER BY clause, with 9 or any other
     * value outside 0..8 falling to DATE_ADDED ASC, and only rows with IS_MUSIC=1 are read.
     */
    final void loadAudioFiles() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (A_FilePicker.instanceRef != null && A_FilePicker.instanceRef.get() != null) {
                        String order;
                        if (AudioFragment.sortOrder == 0) {
                            order = MediaStore.Audio.Media.TITLE + " ASC";
                        } else if (AudioFragment.sortOrder == 1) {
                            order = MediaStore.Audio.Media.TITLE + " DESC";
                        } else if (AudioFragment.sortOrder == 2) {
                            order = MediaStore.Audio.Media.ARTIST + " ASC";
                        } else if (AudioFragment.sortOrder == 3) {
                            order = MediaStore.Audio.Media.ARTIST + " DESC";
                        } else if (AudioFragment.sortOrder == 4) {
                            order = MediaStore.Audio.Media.DURATION + " DESC";
                        } else if (AudioFragment.sortOrder == 5) {
                            order = MediaStore.Audio.Media.DURATION + " ASC";
                        } else if (AudioFragment.sortOrder == 6) {
                            order = MediaStore.Audio.Media.YEAR + " DESC";
                        } else if (AudioFragment.sortOrder == 7) {
                            order = MediaStore.Audio.Media.YEAR + " ASC";
                        } else if (AudioFragment.sortOrder == 8) {
                            order = MediaStore.Audio.Media.DATE_ADDED + " DESC";
                        } else {
                            order = MediaStore.Audio.Media.DATE_ADDED + " ASC";
                        }

                        String[] projection = new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.SIZE};
                        String where = MediaStore.Audio.Media.IS_MUSIC + "=1";

                        Cursor cursor = MyApplication.instance.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, null, order);
                        if (cursor != null) {
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                            int columnTitle = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                            int columnAlbum = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
                            int columnArtis = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST);
                            int columnSize = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);

                            // The list is cleared only once a cursor came back, so a null cursor
                            // keeps the previous items.
                            AudioFragment.audioList.clear();
                            // Each item's kind is its position in query order: 0, 1, 2 and so on.
                            int id = 0;
                            while (cursor.moveToNext()) {
                                TransferItem music = new TransferItem();

                                music.path = cursor.getString(columnIndex);
                                music.summary = AppUtils.formatFileSize(cursor.getLong(columnSize));
                                music.title = cursor.getString(columnTitle);
                                music.size = cursor.getLong(columnAlbum);
                                music.type = cursor.getString(columnArtis);
                                music.kind = id++;
                                AudioFragment.audioList.add(music);
                            }
                            cursor.close();
                        }


                        // On the main thread it sets readyToShow and detaches, then reattaches, so
                        // onCreateView runs again and builds the list. Exceptions here are
                        // ignored, for example when the fragment is no longer attached.
                        AppUtils.runOnMainThread(new Runnable() {
                            public void run() {
                                try {
                                    readyToShow = true;
                                    readyToShow = true;
                                    getFragmentManager().beginTransaction().detach(AudioFragment.this).commit();
                                    getFragmentManager().beginTransaction().attach(AudioFragment.this).commit();
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    MyApplication.reportException(e, "F_audio loadAudios");
                }
            }
        }).start();
    }


    /**
     * Looks up a single file in the MediaStore on the caller's thread, matching DATA with LIKE, so
     * '%' or '_' in the path act as wildcards. Returns the first match with kind 0 and a summary
     * taken from the file's length on disk. It returns null when nothing matches, when the cursor
     * is null, or on any exception.
     */
    static TransferItem findAudioByPath(String path) {
        try {
            String[] projection = new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.Media.TITLE};
            String where = MediaStore.Audio.Media.DATA + " like?";
            String[] what = new String[]{path};
            Cursor cursor = MyApplication.instance.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, what, null);

            if (cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                int columnTitle = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                int columnAlbum = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
                int columnArtis = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST);

                if (cursor.moveToNext()) {
                    TransferItem music = new TransferItem();

                    music.path = cursor.getString(columnIndex);
                    music.summary = AppUtils.formatFileSize(new File(music.path).length());
                    music.title = cursor.getString(columnTitle);
                    music.size = cursor.getLong(columnAlbum);
                    music.type = cursor.getString(columnArtis);
                    music.kind = 0;

                    cursor.close();
                    return music;
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        return null;
    }
}
