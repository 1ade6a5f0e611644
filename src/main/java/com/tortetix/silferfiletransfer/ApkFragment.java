/*
 * Lists the apps installed on the device as a grid of apk files that the user can pick in one tab
 * of the file picker. loadApps scans the installed applications on a background thread, keeping
 * those that match the type chosen in the spinner. It sorts them by label and then detaches and
 * reattaches the fragment, so onCreateView swaps the progress layout for the grid. Selection is
 * shared with A_FilePicker through its selectedPaths set and updateItemSelected, while the static
 * apkList, searchResults and selectedCount outlive each view. A search box filters the list by
 * name on background threads, and searchId tells each thread whether its results are still wanted.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ApkFragment extends android.support.v4.app.Fragment
{
    /**
     * Weak, so the static updateSelectedIcon can reach the live fragment without keeping a
     * destroyed one in memory.
     */
    static WeakReference<ApkFragment> instance;
    /**
     * True while the search panel is open; it is saved and restored so that a rebuilt view shows
     * the panel again.
     */
    boolean isSearching;
    GridView gridView;
    ImageView selectedIcon;
    /**
     * False while loadApps is scanning, so onCreateView inflates only the progress layout until
     * the scan ends.
     */
    boolean readyToShow;
    /**
     * -1 means no search is active and the grid shows apkList. Otherwise it holds the id of the
     * latest search, which goes up by one on each text change, and the grid reads searchResults.
     */
    int searchId;

    /**
     * Static, so the loaded list survives the fragment being recreated; loadApps replaces it and
     * sortByLabel swaps in a sorted copy.
     */
    static List<FileItem> apkList;
    /**
     * Matches of the latest finished search; they are the same FileItem objects as in apkList, so
     * setting checked on a match also changes the full list.
     */
    static List<FileItem> searchResults;

    /**
     * Number of apks selected in this tab. It changes only when A_FilePicker.updateItemSelected
     * reports success, and it is compared with apkList.size() to drive the select-all icon.
     */
    public static int selectedCount = 0;

    /**
     * Index of the chosen entry of R.array.apk_type: 0, 1 or any other value picks one of the
     * three filters in loadApps.
     */
    int apkType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);

            instance = new WeakReference<>(this);

            // Only a fresh start resets state and loads apps; a restore reads back the saved
            // fields and reuses the static apkList as it is, or loads it again when the process
            // was killed in between.
            if (savedInstanceState == null)
            {
                isSearching = false;
                readyToShow = false;
                searchId = -1;
                apkList = new ArrayList<>();
                loadApps(apkType);

                selectedCount = 0;
            }
            else
            {
                // These keys must match the ones written in onSaveInstanceState.
                searchId = savedInstanceState.getInt("searche_id");
                readyToShow = savedInstanceState.getBoolean("ready_to_show");
                isSearching = savedInstanceState.getBoolean("is_searching");
                selectedCount = savedInstanceState.getInt("num_selectes");
                apkType = savedInstanceState.getInt("apk_type");
                if (apkList == null)
                    loadApps(apkType);
            }
        }
        catch (Exception ex)
        {
            // Errors are reported and shown rather than thrown, so the fields keep whatever values
            // they had reached.
            MyApplication.reportException(ex, "F_apk onCreate");
            MainActivity.showMessage("in F_apk onCreate: " + ex.toString());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        try
        {
            outState.putInt("searche_id", searchId);
            outState.putBoolean("ready_to_show", readyToShow);
            outState.putBoolean("is_searching", isSearching);
            outState.putInt("num_selectes", selectedCount);

            outState.putInt("apk_type", apkType);

            super.onSaveInstanceState(outState);
        }
        catch (Exception ex)
        {
            MyApplication.reportException(ex, "F_apk onSaveInstanceState");
            MainActivity.showMessage("in F_apk onSaveInstanceState: " + ex.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            View v;
            // The progress layout stays up until loadApps finishes and reattaches the fragment,
            // which calls this method again with readyToShow true.
            if (!readyToShow)
            {
                v = inflater.inflate(R.layout.progress, null);
            }
            else
            {
                v = inflater.inflate(R.layout.gridview_apk, null);

                gridView = (GridView) v.findViewById(R.id.gv_imgage);

                // The list is chosen by searchId, so a view rebuilt during a search keeps showing
                // that search's results.
                if (searchId == -1)
                    gridView.setAdapter(new ApkListAdapter(getActivity().getApplicationContext(), apkList));
                else
                    gridView.setAdapter(new ApkListAdapter(getActivity().getApplicationContext(), searchResults));

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> a, android.view.View v, final int position, long id)
                    {
                        final ImageView iv = (ImageView) v.findViewById(R.id.imageView2);

                        // Property animations need API 12; older devices toggle the item without
                        // the 200 ms grow from 75% size.
                        if (android.os.Build.VERSION.SDK_INT >= 12)
                        {
                            v.setScaleX(0.75f);
                            v.setScaleY(0.75f);
                            v.animate().scaleX(1f).scaleY(1f).setDuration(200).setListener(new AnimatorListenerAdapter()
                            {
                                @Override
                                public void onAnimationEnd(Animator animation)
                                {
                                    super.onAnimationEnd(animation);
                                }
                            });
                        }

                        FileItem file;
                        // The position indexes the same list the adapter was given, chosen again
                        // by searchId.
                        if (searchId == -1)
                            file = apkList.get(position);
                        else
                            file = searchResults.get(position);

                        // Toggles against the shared selectedPaths rather than file.checked. The
                        // icon, the flag and the count change only if A_FilePicker accepts the
                        // change.
                        if (A_FilePicker.selectedPaths.contains(file.path))
                        {
                            if (A_FilePicker.updateItemSelected(file.path, false))
                            {
                                iv.setImageResource(R.drawable.unselected);
                                file.checked = false;
                                selectedCount--;
                            }
                        }
                        else
                        {
                            if (A_FilePicker.updateItemSelected(file.path, true))
                            {
                                iv.setImageResource(R.drawable.selected);
                                file.checked = true;
                                selectedCount++;
                            }
                        }

                        // keep the matching entry of the full list in sync while searching
                        if (searchId != -1)
                        {
                            int index = apkList.indexOf(file);
                            if (index != -1)
                                apkList.get(index).checked = file.checked;
                        }

                        // Refreshes the picker's overall selection display first, then this tab's
                        // select-all icon.
                        A_FilePicker.updateSelectionUi();

                        updateSelectedIcon();
                    }
                });

                TextView tvNumItem = (TextView) v.findViewById(R.id.tv_num_item);
                // The plural string is used only above one, so zero or one apps both use
                // R.string.item.
                if (apkList.size() > 1)
                    tvNumItem.setText(apkList.size() + " " + getResources().getString(R.string.items));
                else
                    tvNumItem.setText(apkList.size() + " " + getResources().getString(R.string.item));

                RelativeLayout rlSelected = (RelativeLayout) v.findViewById(R.id.rl_selected);
                selectedIcon = (ImageView) rlSelected.findViewById(R.id.iv_selected);
                rlSelected.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // entekhab hame
                        if (selectedCount >= apkList.size())
                        {
                            // Reached when selectedCount is at least the list size. An empty list
                            // also lands here, since 0 >= 0, and the count stays zero.
                            for (FileItem f : apkList)
                            {
                                if (A_FilePicker.selectedPaths.contains(f.path))
                                {
                                    if (A_FilePicker.updateItemSelected(f.path, false))
                                    {
                                        f.checked = false;
                                    }
                                }
                            }

                            selectedIcon.setBackgroundResource(R.drawable.circle_r8_c179);

                            selectedCount = 0;
                        }
                        else // entekhab hame be joz hamuniam entekhab karde budan
                        {
                            // Only paths that are not yet selected are passed on, so apks already
                            // chosen are not toggled a second time.
                            for (FileItem f : apkList)
                            {
                                if (!A_FilePicker.selectedPaths.contains(f.path))
                                {
                                    if (A_FilePicker.updateItemSelected(f.path, true))
                                    {
                                        f.checked = true;
                                    }
                                }
                            }

                            // Setting the count to the list size makes updateSelectedIcon and the
                            // next tap treat the tab as fully selected.
                            selectedCount = apkList.size();
                            selectedIcon.setBackgroundResource(R.drawable.circle_r8_c_acentcolor);
                        }

                        A_FilePicker.updateSelectionUi();

                        // refresh kardane grideview
                        gridView.invalidateViews();
                    }
                });

                final RelativeLayout searche = (RelativeLayout) v.findViewById(R.id.rr_searche);
                final EditText edtSearch = (EditText) searche.findViewById(R.id.edt_searche);

                ImageButton ibStartSearche = (ImageButton) v.findViewById(R.id.ib_start_searche);
                ibStartSearche.setVisibility(View.VISIBLE);
                ibStartSearche.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (android.os.Build.VERSION.SDK_INT >= 12)
                        {
                            searche.setTranslationX(-AudioFragment.instance.get().listView.getWidth());
                            searche.setVisibility(View.VISIBLE);
                            // Slides the panel in from the left over 600 ms; focus and the
                            // keyboard wait until the slide ends.
                            searche.animate().translationX(0).setDuration(600).setListener(new AnimatorListenerAdapter()
                            {
                                @Override
                                public void onAnimationEnd(Animator animation)
                                {
                                    super.onAnimationEnd(animation);

                                    edtSearch.requestFocus();

                                    A_FilePicker.showKeyboard(edtSearch);
                                }
                            });
                        }
                        else
                        {
                            searche.setVisibility(View.VISIBLE);

                            edtSearch.requestFocus();

                            A_FilePicker.showKeyboard(edtSearch);
                        }
                        // Set at once, before any animation ends, so a rebuild during the slide
                        // still restores the open panel.
                        isSearching = true;
                    }
                });

                // After a rebuild, the open panel is shown again without animation.
                if (isSearching)
                {
                    searche.setVisibility(View.VISIBLE);
                }

                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.apk_type, R.layout.spinner_item_apk_type);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner spinner = (Spinner) v.findViewById(R.id.spinner);
                spinner.setAdapter(adapter);

                // The saved index is selected before the listener is attached. Together with the
                // apkType check below, this keeps the spinner's first callback from reloading the
                // list.
                spinner.setSelection(apkType);

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                    {
                        // Reloads only on a real change; loadApps shows the progress view until
                        // the new list is ready.
                        if (apkType != i)
                        {
                            apkType = i;
                            loadApps(i);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView)
                    {

                    }
                });

                ImageButton ibBack = (ImageButton) searche.findViewById(R.id.ib_searche_back);
                ibBack.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (android.os.Build.VERSION.SDK_INT >= 12)
                        {
                            // Slides the panel out to the left by the grid's width, and hides it
                            // and the keyboard only once the slide ends.
                            searche.animate().translationX(-gridView.getWidth()).setDuration(600).setListener(new AnimatorListenerAdapter()
                            {
                                @Override
                                public void onAnimationEnd(Animator animation)
                                {
                                    super.onAnimationEnd(animation);

                                    searche.setVisibility(View.GONE);
                                    A_FilePicker.hideKeyboard();
                                }
                            });
                        }
                        else
                        {
                            searche.setVisibility(View.GONE);
                            A_FilePicker.hideKeyboard();
                        }

                        // Clearing the text afterwards fires onTextChanged with an empty string,
                        // which puts the full apkList back in the grid.
                        searchId = -1;
                        edtSearch.setText("");
                        isSearching = false;
                    }
                });

                final ImageButton ibClearText = (ImageButton) searche.findViewById(R.id.ib_clear_text);
                ibClearText.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The empty text goes through the watcher, which restores apkList and
                        // hides this button.
                        edtSearch.setText("");
                        searchId = -1;
                    }
                });

                edtSearch.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, final int before, final int count)
                    {
                        // Any non-empty text starts a new background search; empty text returns to
                        // the full list.
                        if (s.toString().length() != 0)
                        {
                            ibClearText.setVisibility(View.VISIBLE);

                            // each search gets a new id, older searches stop when it changes
                            final int yourId = ++searchId;
                            // Matching is a case-insensitive substring test. Typing "ca" quickly
                            // gives ids 0 and 1, starting from -1, and the thread for "c" returns
                            // as soon as it sees searchId at 1.
                            final String filter = s.toString().toLowerCase();

                            // An empty progress adapter fills the grid while the thread runs, so
                            // no earlier matches are shown in the meantime.
                            gridView.setAdapter(new ProgressListAdapter(A_FilePicker.instanceRef.get(), new ArrayList<>()));

                            new Thread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // A list of its own, which becomes searchResults on the
                                        // main thread if no newer search began.
                                        final List<FileItem> results = new ArrayList<>();
                                        for (FileItem item : apkList)
                                        {
                                            // Checked on each item, so an outdated search stops
                                            // early instead of scanning the rest of the list.
                                            if (yourId != searchId)
                                                return;
                                            if (item.name.toLowerCase().contains(filter))
                                                results.add(item);
                                        }

                                        AppUtils.runOnMainThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                try
                                                {
                                                    // Checked again on the main thread, since a newer
                                                    // search may have started after this scan finished.
                                                    if (yourId != searchId) return;
                                                    searchResults = results;
                                                    gridView.setAdapter(new ApkListAdapter(A_FilePicker.instanceRef.get(), searchResults));
                                                }
                                                catch (Exception ex)
                                                {
                                                }
                                            }
                                        });
                                    }
                                    catch (Exception ex)
                                    {
                                    }
                                }
                            }).start();
                        }
                        else
                        {
                            // Empty text ends the search: the full list returns and searchId goes
                            // back to -1.
                            gridView.setAdapter(new ApkListAdapter(getActivity().getApplicationContext(), apkList));
                            searchId = -1;

                            ibClearText.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                    }
                });

                gridView.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent)
                    {
                        // Touching the grid while the search box has focus hides the keyboard.
                        // Returning false lets the grid still scroll and handle clicks.
                        if (isSearching && edtSearch.hasFocus())
                        {
                            A_FilePicker.hideKeyboard();
                            edtSearch.clearFocus();
                        }
                        return false;
                    }
                });

                // Sets the select-all icon from the restored count once the view exists.
                updateSelectedIcon();
            }

            return v;
        }
        catch (Exception ex)
        {
            MyApplication.reportException(ex, "F_apk getView");
            MainActivity.showMessage("in F_apk getView: " + ex.toString());
        }
        // Null is returned only when building the view threw.
        return null;
    }

    /**
     * Shows the select-all icon as active when every apk in the list is selected.
     */
    static void updateSelectedIcon()
    {
        try
        {
            // A positive count is required, so an empty list never shows the active icon. A
            // missing fragment or view throws, and the catch reports it.
            if (selectedCount > 0 && selectedCount >= apkList.size())
                instance.get().selectedIcon.setBackgroundResource(R.drawable.circle_r8_c_acentcolor);
            else
                instance.get().selectedIcon.setBackgroundResource(R.drawable.circle_r8_c179);
        }
        catch (Exception ex)
        {
            MyApplication.reportException(ex, "F_apk F_file_selected");
            MainActivity.showMessage("in F_apk F_file_selected: " + ex.toString());
        }
    }

    /**
     * Sorts apkList by name, ignoring case, on an array copy. For each i, any later j with a
     * smaller name is swapped in, so items[i] ends up as the smallest of the rest. For
     * "b","a","c", i=0 swaps with j=1, giving "a","b","c". Any exception leaves apkList unchanged.
     */
    static void sortByLabel()
    {
        try
        {
            int len = apkList.size();
            FileItem[] items = apkList.toArray(new FileItem[len]);
            for (int i = 0; i < len; ++i)
            {
                for (int j = 0; j < len; ++j)
                {
                    if (items[i].name.compareToIgnoreCase(items[j].name) > 0)
                    {
                        if (i < j)
                        {
                            FileItem temp = items[j];
                            items[j] = items[i];
                            items[i] = temp;
                        }
                    }
                }
            }

            // Copied into an ArrayList because Arrays.asList returns a fixed-size list backed by
            // the array.
            apkList = new ArrayList<>(Arrays.asList(items));
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Reads the label of an apk file that need not be installed. Returns null when the archive
     * can't be parsed or anything else throws.
     */
    public static String getAppLabel(String path)
    {
        try
        {
            PackageManager packageManager = MyApplication.instance.getPackageManager();

            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, 0);

            // Pointing both source paths at the archive lets getApplicationLabel load the label
            // from that file's resources.
            packageInfo.applicationInfo.sourceDir = path;
            packageInfo.applicationInfo.publicSourceDir = path;

            return packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
        }
        catch (Exception ex)
        {

        }
        return null;
    }

    /**
     * Clears apkList and rebuilds it on a background thread. Does nothing when the picker activity
     * is gone, and the old list then stays in place.
     */
    void loadApps(final int apkType)
    {
        if (A_FilePicker.instanceRef == null || A_FilePicker.instanceRef.get() == null)
            return;

        // Detaching and then attaching re-runs onCreateView, which shows the progress layout while
        // readyToShow is false.
        readyToShow = false;
        getFragmentManager().beginTransaction().detach(this).commit();
        getFragmentManager().beginTransaction().attach(this).commit();
        // The worker adds straight into this new list; the grid doesn't show it until readyToShow
        // is set.
        apkList = new ArrayList<>();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                PackageManager packageManager = A_FilePicker.instanceRef.get().getPackageManager();
                List<ApplicationInfo> appList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                int size = appList.size();

                for (int i = 0; i < size; i++)
                {
                    ApplicationInfo applicationInfo = appList.get(i);

                    // On API 17 and up, apps with this raw flag bit are skipped, whatever apkType
                    // is.
                    if (android.os.Build.VERSION.SDK_INT >= 17 && (applicationInfo.flags & 0x1000000) != 0)
                        continue;

                    boolean isWanted;
                    // Type 0 keeps user-installed apps and updated system apps, and type 1 keeps
                    // apps that have a launch intent. Any other value keeps every app below API
                    // 21, or from API 21 on, only those with a second raw flag bit set.
                    if (apkType == 0)
                        isWanted = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 || (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                    else if (apkType == 1)
                        isWanted = packageManager.getLaunchIntentForPackage(applicationInfo.packageName) != null;
                    else
                        isWanted = android.os.Build.VERSION.SDK_INT < 21 || (applicationInfo.flags & 0x2000000) != 0;

                    if (isWanted)
                    {
                        File apk = new File(applicationInfo.sourceDir);

                        // skip apks that are hidden and can't be read
                        if (!apk.canRead() && apk.isHidden())
                            continue;

                        FileItem file = new FileItem();

                        file.name = applicationInfo.loadLabel(packageManager).toString();
                        file.path = applicationInfo.sourceDir;
                        // The size comes from the length of the file on disk, formatted by
                        // AppUtils.
                        file.sizeText = AppUtils.formatFileSize(apk.length());

                        apkList.add(file);
                    }
                }

                // Sorting runs on the worker thread, before the view is rebuilt.
                sortByLabel();

                AppUtils.runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Posted to the main thread, where views must be rebuilt; the reattach
                            // now inflates the grid. Any failure here is ignored, and the progress
                            // layout then stays on screen.
                            readyToShow = true;
                            getFragmentManager().beginTransaction().detach(ApkFragment.this).commit();
                            getFragmentManager().beginTransaction().attach(ApkFragment.this).commit();
                        }
                        catch (Exception ex)
                        {

                        }
                    }
                });
            }
        }).start();
    }
}
