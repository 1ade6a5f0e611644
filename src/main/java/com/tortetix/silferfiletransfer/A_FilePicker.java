/*
 * Runs the file-selection screen: a tabbed pager of file sources, a bar showing how many paths are
 * chosen and their total size, and a send button that passes the selection to web sharing, a peer
 * transfer or a pending queue. The selection lives in the static selectedPaths and totalSize. Tab
 * fragments change it through updateItemSelected and show it through updateSelectionUi, and both
 * reach the live activity via instanceRef, which onCreate, onStart and onRestoreInstanceState
 * refresh. When the activity finishes, onStop clears the shared tab lists, the selection and that
 * reference. Tabs share thumbnails through a bitmap cache sized in kilobytes.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class A_FilePicker extends android.support.v7.app.AppCompatActivity {

    ViewPager pager;
    RelativeLayout numFileLayout;
    public TextView numFilesText,totalSizeText;
    ImageButton sendButton;
    /**
     * Every static helper below goes through this reference and wraps its use in a try block, so a
     * call made while it is empty or null ends in the catch instead of crashing.
     */
    public static WeakReference<A_FilePicker> instanceRef;
    public RelativeLayout selectedFilesLayout;
    /**
     * Shared with the tabs and the selected-files dialog. The send paths copy or convert it before
     * finishing because onStop clears it when the activity finishes.
     */
    public static ArrayList<String> selectedPaths; // para almacenar los elementos todos los que estan
    // seleccionado
    public static Long totalSize;
    /**
     * folderSelected turns true once any directory enters the selection and enables the nesting
     * checks in updateItemSelected; fullScreen mirrors the window flags applied by setFullScreen
     * and is saved in the bundle.
     */
    Boolean folderSelected,fullScreen;
    /**
     * Compared with the current count in updateSelectionUi to pick the spin direction.
     */
    Integer numSelected;// para el valor anterior de numero de archivos seleccionados
    /**
     * Read from the launch intent; it also tells the send animation not to call finish, because
     * the web-share branch has already done so.
     */
    boolean webShare = false;
    private android.support.v4.util.LruCache<String, Bitmap> thumbnailCache;
    com.google.android.gms.ads.NativeExpressAdView nativeExpressAd;
    com.google.android.gms.ads.AdView bannerAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs that super.onCreate restores load through this reference.
        instanceRef = new WeakReference<>(this);
        super.onCreate(savedInstanceState);
        try {
            MyApplication.trackScreen("Choose Files");
            AppUtils.applyLanguage(this);
            android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            setContentView(R.layout.a_file_folder_picker);
            getSupportActionBar().hide();

            // init the caching service
            final int memoryClass = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
            thumbnailCache = new android.support.v4.util.LruCache<String, Bitmap>(memoryClass)
            {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than number of items.
                    if (Build.VERSION.SDK_INT >= 19)
                        return bitmap.getAllocationByteCount() / 1024;
                    else if (Build.VERSION.SDK_INT >= 12)
                        return bitmap.getByteCount() / 1024;
                    else
                        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };

            instanceRef = new WeakReference<>(this);
            sendButton = (ImageButton) findViewById(R.id.chat_ib_send);
            numFilesText = (TextView) findViewById(R.id.tv_num_file);
            totalSizeText = (TextView)findViewById(R.id.tv_total_size);
            selectedFilesLayout = (RelativeLayout) findViewById(R.id.rl_file_seleced);
            pager = (ViewPager) findViewById(R.id.pager);
            // Keeping up to five pages on each side of the current one loaded means the tabs
            // aren't rebuilt while swiping between them.
            FilePagerAdapter filePagerAdapter= new FilePagerAdapter(getSupportFragmentManager());
            pager.setOffscreenPageLimit(5);
            pager.setAdapter(filePagerAdapter);
            Intent info = getIntent();
            // Opens on the tab given by the tab_index extra, or tab 2 when it is absent.
            pager.setCurrentItem(info.getIntExtra("tab_index", 2));
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Tab 2 gets a darker summary bar (210 grey instead of 230), and every tab
                    // change also hides any open soft keyboard.
                    if (position==2)
                        selectedFilesLayout.setBackgroundColor(Color.argb(255,210,210,210));
                    else
                        selectedFilesLayout.setBackgroundColor(Color.argb(255,230,230,230));
                    hideKeyboard();
                }
            });

            numFileLayout = (RelativeLayout) findViewById(R.id.rl_num_file);
            // View.animate and the scale properties need API 12, so older systems get a clickable
            // background drawable instead and skip the pulse.
            if (Build.VERSION.SDK_INT < 12) {
                numFileLayout.setBackgroundResource(R.drawable.bg_transparent_clicable);
            }
            numFileLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= 12) {
                        // Pulses the bar from 125% back to full size, and opens the selected-files
                        // dialog only after the 200 ms animation ends.
                        numFileLayout.setScaleX(1.25f);
                        numFileLayout.setScaleY(1.25f);
                        numFileLayout.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                SelectedFileDialog cee = new SelectedFileDialog();
                                cee.show(getSupportFragmentManager().beginTransaction(), "cee");
                            }
                        });
                    } else {
                        SelectedFileDialog cee = new SelectedFileDialog();
                        cee.show(getSupportFragmentManager().beginTransaction(), "cee");
                    }
                }
            });
            sendButton = (ImageButton) findViewById(R.id.chat_ib_send);

            if (Build.VERSION.SDK_INT < 12) {
                sendButton.setBackgroundResource(R.drawable.bg_transparent_clicable);
            }
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled at once so that further taps during the exit animation cannot run a
                    // second send.
                    sendButton.setClickable(false);
                    Intent info = getIntent();
                    webShare = info.getBooleanExtra("web_share", false);
                    if (webShare) {
                        // Passes a copy because onStop clears selectedPaths when this activity
                        // finishes. The sharing screen is opened only when the picker was launched
                        // without a preselection; otherwise finish alone returns to the caller.
                        WebShareServer.setSharedFiles((ArrayList<String>)selectedPaths.clone(),totalSize);
                        if (getIntent().getStringArrayListExtra("selected_file") == null) {
                            Intent wifiActivity = new Intent(A_FilePicker.this, A_web_sharing.class);
                            startActivity(wifiActivity);
                        }
                        finish();
                    } else {
                        // The index extra picks the target: -2 starts the beginner animation with
                        // the files, any value other than -1 names a peer, and -1 (the default)
                        // stores the files as pending and restarts implicit sending.
                        int pos = info.getIntExtra("index", -1);
                        if (pos == -2) {
                            String[] temArr = new String[selectedPaths.size()];
                            String[] files = selectedPaths.toArray(temArr);
                            Intent bas = new Intent(A_FilePicker.this,A_beginner_animation.class);
                            bas.putExtra("send",true);
                            bas.putExtra("files",files);
                            startActivity(bas);
                        } else if (pos != -1) {
                            int files_number = selectedPaths.size();
                            // A folder in the selection makes the count -1, since the files inside
                            // it are not listed one by one.
                            if (folderSelected)
                                files_number = -1;
                            String[] temArr = new String[selectedPaths.size()];
                            String[] files = selectedPaths.toArray(temArr);

                            boolean found = false;
                            // Looks for a session with the same peer index and side. A client-side
                            // match reconnects to that peer's IPv4 address with the new files; a
                            // server-side match only sets found, so no new thread is started for
                            // it.
                            for (final ClientSession aConnectedThread: SocketTransfer.activeTransfers) {
                                if (info.getIntExtra("index", -1) == aConnectedThread.peerIndex &&
                                        aConnectedThread.serverSide == info.getBooleanExtra("servidor", false)) {
                                    found = true;//already there is a thread with the same user
                                    if (!aConnectedThread.serverSide)//just manually add files to queue
                                    {
                                        Inet4Address userAddress = (Inet4Address) ((InetSocketAddress) aConnectedThread.socketRef.get().socket().
                                                getRemoteSocketAddress()).getAddress();
                                        ClientConnector.pendingUrl = "";
                                        MainActivity.clientConnector.connectPeerAuto(userAddress.getHostAddress(), "noinfo", files);
                                    }
                                    break;
                                }
                            }
                            // With no matching session, a new send thread gets the peer index,
                            // side, files, count and total size.
                            if (!found) {
                                SocketTransfer.SendFileThread newThread = new SocketTransfer.SendFileThread(info.getIntExtra("index", -1),
                                        info.getBooleanExtra("servidor", false),files,
                                        files_number,totalSize);
                                newThread.start();
                            }
                        } else {
                            if(MainActivity.pendingFiles==null)
                                MainActivity.pendingFiles = new ArrayList<>();
                            // Replaces any earlier pending list with a copy, for the same reason
                            // as the web-share copy.
                            MainActivity.pendingFiles =  (ArrayList<String>)selectedPaths.clone();
                            SocketTransfer.resetAllUserSendImplicit();
                            SocketTransfer.sendImplicitFiles();
                        }
                    }
                    // Pulses the button, then slides it 56 dp to the right before finishing; in
                    // the web-share case the activity has already been finished above.
                    if (Build.VERSION.SDK_INT >= 12) {
                        sendButton.setScaleX(1.25f);
                        sendButton.setScaleY(1.25f);
                        sendButton.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                sendButton.animate().setDuration(200).translationX(MainActivity.dpToPixel(56)).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        if (!webShare) {
                                            finish();
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        if (!webShare) {
                            finish();
                        }
                    }
                }
            });

            webShare = getIntent().getBooleanExtra("web_share", false);
            // First launch takes an optional preselection and its total size from the intent. On
            // recreation the flags and count come from the bundle; the list and size stay in their
            // static fields, or come from the bundle when the process was killed in between.
            if (savedInstanceState == null) {
                // For example, a preselection of three paths sets numSelected to 3 before
                // updateSelectionUi runs, so the bar appears with no spin.
                if ((selectedPaths = getIntent().getStringArrayListExtra("selected_file")) != null) {
                    numSelected = selectedPaths.size();
                    totalSize = getIntent().getLongExtra("l_total_size", 0);
                    updateSelectionUi();
                } else {
                    numSelected = 0;
                    selectedPaths = new ArrayList<>();
                    totalSize=0L;
                }
                folderSelected = false;
                for (String path : selectedPaths)
                    folderSelected |= new File(path).isDirectory();
                fullScreen = false;
            } else {
                if (selectedPaths == null) {
                    selectedPaths = savedInstanceState.getStringArrayList("selected_file");
                    totalSize = savedInstanceState.getLong("l_total_size");
                }
                folderSelected = savedInstanceState.getBoolean("b_folder_selected");
                fullScreen = savedInstanceState.getBoolean("isfullScren");
                numSelected = savedInstanceState.getInt("num_selected_file");
                updateSelectionUi();
            }

        } catch (final Exception e) {
            MyApplication.reportException(e,"AFP onCreate");
        }

    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones read back in onCreate.
        try{
            outState.putBoolean("b_folder_selected", folderSelected);
            outState.putBoolean("isfullScren", fullScreen);
            outState.putInt("num_selected_file", numSelected);
            outState.putStringArrayList("selected_file", selectedPaths);
            outState.putLong("l_total_size", totalSize);
            super.onSaveInstanceState(outState);
        }catch (Exception e){
            MyApplication.reportException(e,"AFP onSaveInstanceState");
        }


    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The recreated instance must become the target of the static helpers again.
        instanceRef = new WeakReference<>(this);
    }

    @Override
    public void onBackPressed(){
        try{
            // True when no fragment is on the back stack. Then, on tab 0 or 3 with the grid flag
            // off or layout type 1 and sort order 0, or on tab 4 with a current path other than
            // "-1", back is forwarded to that tab's back control; otherwise the activity closes.
            Boolean FolderSelected = getSupportFragmentManager().getBackStackEntryCount()==0;
            if(FolderSelected&&pager.getCurrentItem()==0&&(!PictureFragment.isGrid|| PictureFragment.layoutType==1)&& PictureFragment.sortOrder ==0)
                PictureFragment.instance.get().backLayout.performClick();
            else if(FolderSelected&&pager.getCurrentItem()==3&&(!VideoFragment.isGridMode|| VideoFragment.layoutType==1)&& VideoFragment.sortOrder ==0)
                VideoFragment.instance.get().backLayout.performClick();
            else if(FolderSelected && pager.getCurrentItem()==4 && FileBrowserFragment.currentPath !=null && !FileBrowserFragment.currentPath.equals("-1") && FileBrowserFragment.fragmentRef.get().listView !=null)
                FileBrowserFragment.fragmentRef.get().backLayout.performClick();
            else{
                super.onBackPressed();
                // Only a real exit clears MainActivity's suppress flag.
                MainActivity.clearSuppressFlag();
            }
        }catch (Exception e){
            // A failure in the checks still lets back close the activity.
            super.onBackPressed();
            MyApplication.reportException(e,"AFP onBackPressed");
        }
    }
    @Override
    protected void onDestroy()
    {
        try{
            super.onDestroy();
        }catch (Exception e){
            MyApplication.reportException(e,"AFP onDestroy");
        }
    }
    /**
     * Stores only when the key is absent, so an existing bitmap is never replaced; with no live
     * activity nothing is stored.
     */
    public static void cacheBitmap(final String key,final Bitmap bitmap){
        try{
            Bitmap curBitmap = getCachedBitmap(key);
            if(curBitmap==null)
                instanceRef.get().thumbnailCache.put(key, bitmap);
        }catch (Exception e){
        }

    }
    /**
     * Returns null when the key is missing or no activity is live.
     */
    public static Bitmap getCachedBitmap(final String key){
        try{
            Bitmap curBitmap = instanceRef.get().thumbnailCache.get(key);
            return curBitmap;
        }catch (Exception e){
            return null;
        }

    }

    /**
     * Uses the focused view's window token, or the send button's token when nothing has focus;
     * either one identifies this activity's window.
     */
    public static void hideKeyboard() {
        try{
            InputMethodManager inputMethodManager =  (InputMethodManager) MyApplication.instance.getSystemService(Activity.INPUT_METHOD_SERVICE);
            final View currentFocus = instanceRef.get().getCurrentFocus();
            if(currentFocus!=null)
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            else
                inputMethodManager.hideSoftInputFromWindow(instanceRef.get().sendButton.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }catch (Exception e){
        }

    }
    /**
     * Changes the window flags only when the requested state differs from fullScreen, so repeated
     * calls with the same value do nothing.
     */
    public static void setFullScreen(boolean fullScreen){
        try{
            if(fullScreen)
            {
                if(!instanceRef.get().fullScreen)
                {
                    instanceRef.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    instanceRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    instanceRef.get().fullScreen = true;
                }
            }
            else{
                if(instanceRef.get().fullScreen)
                {
                    instanceRef.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    instanceRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    instanceRef.get().fullScreen = false;
                }
            }
        }catch (Exception e){

        }
    }
    public static void showKeyboard(EditText focusView) {
        try{
            InputMethodManager inputMethodManager = (InputMethodManager) instanceRef.get().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
        }catch (Exception e){
        }

    }
    /**
     * Adds or removes one path and adjusts totalSize. Returns false when the file no longer
     * exists, when it lies inside a path already selected, or on error. A path counts as inside
     * another when it is that path or starts with it and a separator.
     */
    static public boolean updateItemSelected(String fileName,boolean selected)
    {
        try{
            File file = new File(fileName);
            if(!file.exists())
                return false;
            if(selected)
            {
                // For example, with /a/b selected, /a/b/c becomes /a/b/c/, which starts with /a/b/
                // and is rejected, while /a/bc becomes /a/bc/ and is accepted. The check runs only
                // once a folder is in the selection.
                if(instanceRef.get().folderSelected){
                    try{
                        for(String path:selectedPaths)
                        {
                            if((fileName + File.separator).startsWith(path + File.separator)) // its a child of an already selected path
                                return false;
                        }
                    }catch (Exception e){}
                }
                selectedPaths.add(fileName);
                // A folder's size comes from getFileSize, which also removes any descendants that
                // were already chosen from selectedPaths and leaves their bytes out, since those
                // bytes are already in totalSize.
                if(file.isFile())
                    totalSize+=file.length();
                else{
                    instanceRef.get().folderSelected=true;
                    try{
                        totalSize += getFileSize(file);
                    }catch (Exception e){}
                }
            }else{
                // Removal happens before the checks, so a path rejected below still leaves the
                // list.
                selectedPaths.remove(fileName);
                if(instanceRef.get().folderSelected){
                    try{
                        // If the file browser is showing a location under the removed path and is
                        // not in selection mode, it is switched back to selection mode with its
                        // count reset.
                        if(FileBrowserFragment.currentPath.startsWith(fileName))
                            if(!FileListAdapter.selectionMode)
                            {
                                FileListAdapter.selectionMode = true;
                                FileBrowserFragment.selectedCount=0;
                                FileBrowserFragment.updateSelectAllIcon();
                            }

                        // A strict child of a folder that is still selected stays covered by that
                        // folder's size, so nothing is subtracted and false is returned.
                        for(String path:selectedPaths)
                        {
                            if(fileName.startsWith(path + File.separator)) // its a child of an already selected path
                                return false;
                        }
                    }catch (Exception e){}
                }
                if(file.isFile())
                {
                    totalSize-=file.length();
                    return true;
                }
                // A folder subtracts its recursive size, and getFileSize again drops any selected
                // descendants from the list.
                try{
                    totalSize -= getFileSize(file);
                }catch (Exception e){}

            }

        }catch (Exception e){
            MyApplication.reportException(e,"AFP F_update_items_selected");
            return false;
        }
        return true;
    }
    /**
     * Wraps computeFileSize with a fresh visited set; any failure is reported and counts as 0.
     */
    private static long getFileSize(File file) {
        try {
            final Set<String> set = new HashSet<>();
            return computeFileSize(file, set);
        } catch (Exception e) {
            MyApplication.reportException(e,"AFP getFileSize 1");
        }
        return 0;
    }
    /**
     * Sums file lengths depth-first. Each child's canonical path is added to set, so a directory
     * reached twice, for example through a symbolic link, is counted once. listFiles gives null
     * for a non-directory or an unreadable one, which adds 0. A child already in selectedPaths is
     * removed from it and is neither counted nor descended into.
     */
    private static long computeFileSize(File file, Set<String> set) throws IOException {
        long size = 0;

        final File[] children = file.listFiles();
        if (children != null)
        {
            for (final File child : children)
            {
                final boolean exists = set.contains(child.getCanonicalPath());
                set.add(child.getCanonicalPath());
                if (!exists)
                {
                    if (child.isDirectory())
                    {
                        if(!selectedPaths.contains(child.getAbsolutePath()))
                            size += computeFileSize(child, set);
                        else
                            selectedPaths.remove(child.getAbsolutePath());
                    }
                    else{
                        if(!selectedPaths.contains(child.getAbsolutePath()))
                            size += child.length();
                        else
                            selectedPaths.remove(child.getAbsolutePath());
                    }
                }
            }
        }

        return size;
    }

    /**
     * With items, the bar fades in over 600 ms if it was hidden and shows the count and formatted
     * size. On API 12 and later the count spins a full turn forward when it grew and backward when
     * it shrank. With no items, the bar fades out over 500 ms before becoming GONE.
     */
    static public void updateSelectionUi(){
        try{
            if(selectedPaths.size()>0)
            {
                if (instanceRef.get().selectedFilesLayout.getVisibility() == View.GONE) {
                    instanceRef.get().selectedFilesLayout.setVisibility(View.VISIBLE);
                    if(Build.VERSION.SDK_INT >= 12){
                        instanceRef.get().selectedFilesLayout.setAlpha(0f);
                        instanceRef.get().selectedFilesLayout.animate().alpha(1f).setDuration(600).
                                setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                    }
                                });
                    }

                }
                instanceRef.get().numFilesText.setText("" + selectedPaths.size());
                instanceRef.get().totalSizeText.setText(AppUtils.formatFileSize(totalSize));
                if (Build.VERSION.SDK_INT >= 12) {
                    if (instanceRef.get().numSelected < selectedPaths.size()) {
                        instanceRef.get().numFileLayout.animate().setDuration(300).rotationBy(360).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // onStop on finish nulls instanceRef, so this check skips the
                                // reset when the animation ends after that.
                                if(instanceRef !=null)
                                    instanceRef.get().numFileLayout.setRotation(0);
                            }
                        });
                    } else if (!instanceRef.get().numSelected.equals(selectedPaths.size())) {
                        instanceRef.get().numFileLayout.animate().setDuration(300).rotationBy(-360).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                if(instanceRef !=null)
                                    instanceRef.get().numFileLayout.setRotation(0);
                            }
                        });
                    }
                    // Recorded only on API 12 and later, where the spin comparison uses it.
                    instanceRef.get().numSelected = selectedPaths.size();
                }


            }
            else {
                // procedimiento para esconder la pantalla de seleccion
                if(Build.VERSION.SDK_INT>=12){
                    instanceRef.get().selectedFilesLayout.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if(instanceRef !=null)
                            {
                                instanceRef.get().selectedFilesLayout.setVisibility(View.GONE);
                            }

                        }
                    });
                }else{
                    instanceRef.get().selectedFilesLayout.setVisibility(View.GONE);
                }
            }
        }catch (Exception e){
            // A null list is logged only as a warning event rather than as an exception report.
            if(selectedPaths!=null)
                MyApplication.reportException(e,"AFP F_itemselected");
            else
                MyApplication.trackEvent("Warning","AFP F_itemselected","",-1);

        }
    }

    @Override
    protected void onStart() {
        try{
            super.onStart();
            // Whichever instance starts becomes the target of the static helpers.
            instanceRef = new WeakReference<A_FilePicker>(this);
        }catch (Exception e){
          MyApplication.reportException(e,"AFP onStart");
        }


    }

    @Override
    protected void onStop() {
        try{
            super.onStop();
            // Only on a real finish: the tab fragments' static lists and browser state are cleared
            // so the next picker starts fresh, and the selection, thumbnail cache, ad listener and
            // static reference are released.
            if(isFinishing())
            {
                if(ApkFragment.apkList !=null)
                    ApkFragment.apkList.clear();
                if(ApkFragment.searchResults !=null)
                    ApkFragment.searchResults.clear();
                if(AudioFragment.audioList !=null)
                    AudioFragment.audioList.clear();
                if(AudioFragment.searchResults !=null)
                    AudioFragment.searchResults.clear();
                if(SelectedFileDialog.selectedFiles !=null)
                    SelectedFileDialog.selectedFiles.clear();

                // borrar los elementos del File Browser Fragment
                if(FileBrowserFragment.fileItems !=null)
                    FileBrowserFragment.fileItems.clear();
                if(FileBrowserFragment.searchResults !=null)
                    FileBrowserFragment.searchResults.clear();
                FileBrowserFragment.scrollPositionStack =null;
                FileBrowserFragment.currentPath =null;

                if(PictureFragment.images !=null)
                    PictureFragment.images.clear();
                if(PictureFragment.folders !=null)
                    PictureFragment.folders.clear();
                if(PictureFragment.searchResults !=null)
                    PictureFragment.searchResults.clear();
                if(VideoFragment.videoItems !=null)
                    VideoFragment.videoItems.clear();
                if(VideoFragment.folderGroups !=null)
                    VideoFragment.folderGroups.clear();
                if(VideoFragment.searchResults !=null)
                    VideoFragment.searchResults.clear();
                numFileLayout = new RelativeLayout(this);
                if(selectedPaths!=null)
                    selectedPaths.clear();
                pager = new ViewPager(this);
                numFileLayout = null;
                numFilesText = null;
                selectedFilesLayout = null;
                pager = null;
                if(thumbnailCache!=null)
                {
                    thumbnailCache.evictAll();
                    thumbnailCache = null;
                }
                // Only one ad is handled, and the native express ad takes precedence.
                if(nativeExpressAd!=null) {
                    nativeExpressAd.pause();
                    nativeExpressAd.setAdListener(null);
                }else if(bannerAd!=null){
                    bannerAd.pause();
                    bannerAd.setAdListener(null);
                }
                if(instanceRef !=null) {
                    instanceRef.get();
                    new A_FilePicker();
                    instanceRef.clear();
                    instanceRef =null;
                    fullScreen =null;
                    numSelected=null;
                    totalSize = null;
                }
            }
        }catch (Exception e){
           MyApplication.reportException(e,"AFP onStop");
        }


    }

    @Override
    protected void onResume() {

        try{
            super.onResume();
            // Registers this screen as the foreground activity and resumes the visible ad,
            // checking the native ad first.
            MyApplication.instance.setForegroundActivity(this);
            if(nativeExpressAd!=null&&nativeExpressAd.getVisibility()==View.VISIBLE)
                nativeExpressAd.resume();
            else if(bannerAd!=null&&bannerAd.getVisibility()==View.VISIBLE)
                bannerAd.resume();
        }catch (Exception e){
           MyApplication.reportException(e,"AFP onResume");
        }



    }

    @Override
    protected void onPause() {
        try{
            super.onPause();
            // Starts the application's idle timer and pauses the visible ad, checking the native
            // ad first.
            MyApplication.instance.startIdleTimer();
            if(nativeExpressAd!=null&&nativeExpressAd.getVisibility()==View.VISIBLE)
                nativeExpressAd.pause();
            else if(bannerAd!=null&&bannerAd.getVisibility()==View.VISIBLE)
                bannerAd.pause();
        }catch (Exception e){
            MyApplication.reportException(e,"AFP onPause");
        }

    }

    /**
     * When called off the main thread, it re-posts itself there and returns, because dialogs must
     * be built on that thread. On the main thread it shows the message in a custom layout whose OK
     * button dismisses the dialog. With no live activity the call ends in the catch.
     */
    public static void showMessageDialog(final String message) {
        try{
            if(Looper.myLooper() != Looper.getMainLooper())
            {
                AppUtils.runOnMainThread(new Runnable(){
                    @Override
                    public void run() {
                        try{
                            showMessageDialog(message);
                        }catch (Exception e){

                        }
                    }
                });
                return;
            }
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(instanceRef.get());
            LayoutInflater inflater = instanceRef.get().getLayoutInflater();
            View dl = inflater.inflate(R.layout.alert_dialog_message, null);
            final Button btn = (Button) dl.findViewById(R.id.btt_ok);
            TextView tv_msg = (TextView)dl.findViewById(R.id.tv_msg);
            tv_msg.setText(message);
            builder.setView(dl);
            final android.support.v7.app.AlertDialog dialog = builder.create();
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });
            dialog.show();
        }catch (Exception e){

        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
