/*
 * Robolectric tests drive the file picker through its five tabs: pictures (0), audio (1), apps
 * (2), videos (3) and the file browser (4). A last test covers the folder chooser reached from
 * beginner mode. Each test first writes real files under external storage, or registers media rows
 * and installs packages. It then boots the main screen, opens the picker from the drawer with
 * openTab, and taps rows and cells. assertSelected is the shared check: the Send bar's count and
 * formatted size must match the selected-files dialog. A Phone.pump follows each tap so queued
 * work and dialogs settle before anything is asserted.
 */
package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

/**
 * The file picker, opened from the drawer, over what a run puts on the device, in a time zone
 * half an hour off the hour from UTC.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    /**
     * The picker activity of the current test, set by openTab or built directly; assertSelected
     * reads its Send bar and fragment manager.
     */
    A_FilePicker picker;
    /**
     * Kept so the restore test can pause, stop, save and destroy the very activity that openTab
     * built.
     */
    ActivityController<A_FilePicker> pickerScreen;

    /**
     * Runs before every test; the default zone is process-wide, so any times the picker formats
     * use an offset of five and a half hours from UTC.
     */
    @Before
    public void inAHalfHourTimeZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    /**
     * Writes size zero bytes at path under external storage and returns the file, so its length()
     * equals size and tests can sum lengths into expected totals.
     */
    static File file(String path, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Parent folders are made first; mkdirs returning false for an existing folder is harmless
        // here.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /**
     * Writes a PNG at path under external storage, filled with one color, and returns the file.
     */
    static File picture(String path, int color) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // The height is taken from the color too, so consecutive colors give pictures of different
        // dimensions as well as content.
        Bitmap bitmap = Bitmap.createBitmap(20, 20 + color % 7, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect on the bytes written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The drawer's web sharing row opens the picker; then the given tab. */
    void openTab(int tab) throws Exception {
        // The drawer only exists once the main screen is booted, so boot must come before the tap.
        Phone.boot("Alice", "127.0.0.11", "HomeWiFi", "127.0.0.1");
        Phone.tap(Phone.main.findViewById(R.id.ndrw_web_sharing));
        Phone.pump(300);
        // The drawer row starts the picker as a new activity; its intent is taken from the main
        // screen's started activities and built into a controller the test keeps.
        pickerScreen = Phone.open(A_FilePicker.class, Shadows.shadowOf(Phone.main).getNextStartedActivity());
        picker = pickerScreen.get();
        // The long pump lets the tabs load their lists before the pager moves to the requested
        // tab.
        Phone.pump(2000);
        ((ViewPager) picker.findViewById(R.id.pager)).setCurrentItem(tab);
        Phone.pump(500);
    }

    /** Installs an app whose package file has this size, under this label. */
    static void install(String name, int size, CharSequence label) throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example." + name;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        // The package file is a real file of size bytes, so the picker can read its length into
        // the selection total.
        app.applicationInfo.sourceDir = file("apps/" + name + ".apk", size).getPath();
        // nonLocalizedLabel takes any CharSequence, which lets a test give styled text as the
        // label without resources.
        app.applicationInfo.nonLocalizedLabel = label;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    /** The count and size on the Send bar, then the same in the selected-files dialog. */
    void assertSelected(int count, long bytes) {
        // Example: count 2 and 3300 bytes give "2 " plus AppUtils.formatFileSize(3300). The Send
        // bar's pair and the dialog's pair must both equal that string.
        String expected = count + " " + AppUtils.formatFileSize(bytes);
        assertEquals(expected, ((TextView) picker.findViewById(R.id.tv_num_file)).getText() + " " + ((TextView) picker.findViewById(R.id.tv_total_size)).getText());
        // Tapping the count area opens the selected-files dialog, which is found below under the
        // tag cee.
        picker.findViewById(R.id.rl_num_file).performClick();
        Phone.pump(800);
        SelectedFileDialog dialog = (SelectedFileDialog) picker.getSupportFragmentManager().findFragmentByTag("cee");
        // One row per selected entry, so a picked folder counts as one however many files it
        // holds.
        assertEquals(count, dialog.listView.getCount());
        assertEquals(expected, ((TextView) dialog.getView().findViewById(R.id.tv_num_file)).getText() + " " + ((TextView) dialog.getView().findViewById(R.id.tv_total_size)).getText());
        // Dismissed so later taps reach the picker rather than the dialog.
        dialog.dismiss();
        Phone.pump(300);
    }

    static void longPress(AdapterView<?> list, int position) {
        // The long-click listener is called directly with the row's cell view, passing the
        // position as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, Phone.cell(list, position), position, position);
        Phone.pump(1000);
    }

    static void search(View tab, String text) {
        // The search box must be opened before text can be typed into it; the pump lets it appear.
        tab.findViewById(R.id.ib_start_searche).performClick();
        Phone.pump(700);
        ((TextView) tab.findViewById(R.id.edt_searche)).setText(text);
        // Typing filters the list; the pump lets the filtered list settle before counts are read.
        Phone.pump(500);
    }

    @Test
    public void picturesListSearchSelectAnAlbumAndShowOne() throws Exception {
        MediaStandIn.register();
        File[] shots = new File[3];
        // Three camera shots taken at 0, 1000 and 2000, then two beach pictures taken at 0 and
        // 5000, all in the images media rows.
        for (int i = 0; i < 3; i++) MediaStandIn.add("images", shots[i] = picture("DCIM/Camera/shot" + i + ".png", 0xff0000ff + i), "datetaken", 1000L * i);
        File[] beaches = new File[2];
        for (int i = 0; i < 2; i++) MediaStandIn.add("images", beaches[i] = picture("Pictures/Holiday/beach" + i + ".png", 0xff00ff00 + i), "datetaken", 5000L * i);
        openTab(0);
        PictureFragment tab = PictureFragment.instance.get();
        assertEquals(5, tab.gridView.getCount());
        // Cells are found by path, not position, since grid order is not what this test checks;
        // tapping iv_over toggles selection.
        Phone.cell(tab.gridView, Phone.find(tab.gridView, shots[0].getPath())).findViewById(R.id.iv_over).performClick();
        Phone.cell(tab.gridView, Phone.find(tab.gridView, shots[1].getPath())).findViewById(R.id.iv_over).performClick();
        assertSelected(2, shots[0].length() + shots[1].length());
        // A long press on the overlay opens the display fragment, whose pager must start at that
        // picture's grid position.
        Phone.cell(tab.gridView, Phone.find(tab.gridView, shots[2].getPath())).findViewById(R.id.iv_over).performLongClick();
        Phone.pump(800);
        ViewPager pages = picker.getSupportFragmentManager().findFragmentByTag("display").getView().findViewById(R.id.pager);
        assertEquals(Phone.find(tab.gridView, shots[2].getPath()), pages.getCurrentItem());
        // Popping the back stack closes the display so the tab is on top again.
        picker.getSupportFragmentManager().popBackStack();
        Phone.pump(300);

        // Switches the tab to its list layout; the fragment instance is read again before use.
        tab.getView().findViewById(R.id.iv_list).performClick();
        Phone.pump(300);
        tab = PictureFragment.instance.get();
        search(tab.getView(), "beach");
        assertEquals(2, tab.listView.getCount());
        // After filtering, row 0 is beach1 (taken at 5000), ahead of beach0 (taken at 0), as the
        // dialog's name check shows.
        longPress(tab.listView, 0);
        ImageViewDialog shown = (ImageViewDialog) picker.getSupportFragmentManager().findFragmentByTag("cee");
        assertEquals(beaches[1].getName(), ((TextView) shown.getView().findViewById(R.id.dgImage_tvName)).getText().toString());
        shown.dismiss();
        // Leaving search clears the filter before sorting.
        tab.getView().findViewById(R.id.ib_searche_back).performClick();
        Phone.pump(700);

        tab.getView().findViewById(R.id.iv_sort).performClick();
        // Grouping by album gives one cell each for Camera and Holiday, hence two.
        assertTrue(Phone.clickMenuItem("Albums"));
        Phone.pump(1000);
        tab = PictureFragment.instance.get();
        assertEquals(2, tab.gridView.getCount());
        // Cell 1 is Holiday: its two beaches join the two shots already picked, giving four,
        // counted as pictures rather than as one album.
        Phone.cell(tab.gridView, 1).findViewById(R.id.iv_selected_over).performLongClick();
        assertSelected(4, shots[0].length() + shots[1].length() + beaches[0].length() + beaches[1].length());
    }

    @Test
    public void audioListSearchSelectAllAndPlayOne() throws Exception {
        MediaStandIn.register();
        String[] songs = {"Blue", "Green", "Red"};
        long[] sizes = {1500, 2500, 3500};
        // Three songs of 1500, 2500 and 3500 bytes, all by one artist and album, added at 0, 1 and
        // 2.
        for (int i = 0; i < 3; i++) MediaStandIn.add("audio", file("Music/" + songs[i] + ".mp3", (int) sizes[i]), "title", songs[i], "artist", "Band", "album_id", 1L, "duration", 1000L, "year", 2000, "date_added", (long) i);
        openTab(1);
        AudioFragment tab = AudioFragment.instance.get();
        assertEquals(3, tab.listView.getCount());
        // The first two rows are Blue and Green, as the expected total of 1500 + 2500 = 4000 bytes
        // shows.
        Phone.click(tab.listView, 0);
        Phone.click(tab.listView, 1);
        assertSelected(2, sizes[0] + sizes[1]);
        // rl_selected selects every row. The two already picked are not counted again, giving 3
        // songs and 7500 bytes.
        tab.getView().findViewById(R.id.rl_selected).performClick();
        Phone.pump(300);
        assertSelected(3, sizes[0] + sizes[1] + sizes[2]);

        // "re" leaves two of the three songs; row 1 of the filtered list is Red.
        search(tab.getView(), "re");
        assertEquals(2, tab.listView.getCount());
        // The long press opens the player dialog under the tag cee, and it starts playing at once.
        longPress(tab.listView, 1);
        AudioPlayerDialog player = (AudioPlayerDialog) picker.getSupportFragmentManager().findFragmentByTag("cee");
        assertEquals("Red", ((TextView) player.getView().findViewById(R.id.dgAudio_tvTitle)).getText().toString());
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals("00:04", ((TextView) player.getView().findViewById(R.id.dgaudio_tv_2)).getText().toString());
    }

    @Test
    public void appsListSearchAndSelect() throws Exception {
        long[] sizes = {3000, 4000, 5000};
        // One label is styled text.
        for (int i = 0; i < 3; i++) install("app" + i, (int) sizes[i], i == 1 ? new SpannableString("App 1") : "App " + i);
        openTab(2);
        ApkFragment tab = ApkFragment.instance.get();
        // The grid may also list packages already on the device, so only the first row's name is
        // fixed and the count is only bounded below.
        assertEquals("App 0", ((FileItem) tab.gridView.getItemAtPosition(0)).name);
        assertTrue(tab.gridView.getCount() >= 3);
        // Rows 0 and 2 are App 0 and App 2, so the total is 3000 + 5000 = 8000 bytes.
        Phone.click(tab.gridView, 0);
        Phone.click(tab.gridView, 2);
        assertSelected(2, sizes[0] + sizes[2]);
        // The styled label still matches the plain search text.
        search(tab.getView(), "App 1");
        assertEquals(1, tab.gridView.getCount());
        // The one row left is App 1. Tapping it adds to the two picked before the search, so the
        // selection survives filtering: 3 apps and 12000 bytes.
        Phone.click(tab.gridView, 0);
        assertSelected(3, sizes[0] + sizes[1] + sizes[2]);
    }

    @Test
    public void videosListSearchSelectAFolderAndPlayOne() throws Exception {
        MediaStandIn.register();
        File[] clips = new File[3];
        // Clips of 2000, 4000 and 6000 bytes in Movies, plus a 7000-byte walk in DCIM/Trip; all
        // run 60000 ms.
        for (int i = 0; i < 3; i++) MediaStandIn.add("video", clips[i] = file("Movies/clip" + i + ".mp4", 2000 * (i + 1)), "duration", 60000L, "date_added", (long) i);
        File walk = file("DCIM/Trip/walk.mp4", 7000);
        MediaStandIn.add("video", walk, "duration", 60000L, "date_added", 9L);
        openTab(3);
        VideoFragment tab = VideoFragment.instance.get();
        assertEquals(4, tab.gridView.getCount());
        // The item's type field holds the duration as mm:ss, so 60000 ms reads 01:00.
        assertEquals("01:00", ((TransferItem) tab.gridView.getItemAtPosition(0)).type);
        Phone.cell(tab.gridView, Phone.find(tab.gridView, clips[0].getPath())).findViewById(R.id.iv_over).performClick();
        Phone.cell(tab.gridView, Phone.find(tab.gridView, clips[2].getPath())).findViewById(R.id.iv_over).performClick();
        assertSelected(2, clips[0].length() + clips[2].length());

        tab.getView().findViewById(R.id.iv_list).performClick();
        Phone.pump(300);
        tab = VideoFragment.instance.get();
        // "clip" keeps the three Movies files and drops walk.
        search(tab.getView(), "clip");
        assertEquals(3, tab.listView.getCount());
        // The long press opens a fragment under the tag ff; popping the back stack closes it
        // again.
        longPress(tab.listView, 0);
        assertNotNull(picker.getSupportFragmentManager().findFragmentByTag("ff"));
        picker.getSupportFragmentManager().popBackStack();
        tab.getView().findViewById(R.id.ib_searche_back).performClick();
        Phone.pump(700);

        tab.getView().findViewById(R.id.iv_sort).performClick();
        // Grouping by folder gives one cell each for Movies and Trip.
        assertTrue(Phone.clickMenuItem("Folders"));
        Phone.pump(1000);
        tab = VideoFragment.instance.get();
        assertEquals(2, tab.gridView.getCount());
        // The folder cell is found by its path. Its long press adds walk to the two clips: 3
        // videos and 2000 + 6000 + 7000 = 15000 bytes.
        Phone.cell(tab.gridView, Phone.find(tab.gridView, walk.getParent())).findViewById(R.id.iv_selected_over).performLongClick();
        assertSelected(3, clips[0].length() + clips[2].length() + walk.length());
    }

    /**
     * The 800dp height gives the list room to lay out every row of Docs, so each row can be
     * reached as a cell.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void filesBrowseSelectFilesByRowOrPictureAndFoldersWhoseNamesShareABeginningThenSearch() throws Exception {
        // Docs ends up with three files and two folders whose names share a beginning, Old (4400 +
        // 5500) and Older (6600), making five rows.
        File[] docs = {file("Docs/a.txt", 1100), file("Docs/b.pdf", 2200), file("Docs/c.doc", 3300)};
        File old = new File(docs[0].getParentFile(), "Old");
        long oldSize = file("Docs/Old/x.txt", 4400).length() + file("Docs/Old/y.txt", 5500).length();
        File older = file("Docs/Older/z.txt", 6600).getParentFile();
        openTab(4);
        FileBrowserFragment tab = FileBrowserFragment.fragmentRef.get();
        // Browses from the storage root down into Docs.
        Phone.open(tab.listView, Environment.getExternalStorageDirectory().getPath());
        Phone.open(tab.listView, docs[0].getParent());
        assertEquals(5, tab.listView.getCount());
        Phone.click(tab.listView, Phone.find(tab.listView, docs[0].getPath()));
        Phone.click(tab.listView, Phone.find(tab.listView, docs[2].getPath()));
        assertSelected(2, docs[0].length() + docs[2].length());
        // A file's picture, tapped, selects a plain file too.
        Phone.cell(tab.listView, Phone.find(tab.listView, docs[1].getPath())).findViewById(R.id.row_cf_imv_photo).performClick();
        Phone.pump(800);
        assertSelected(3, docs[0].length() + docs[1].length() + docs[2].length());
        // rl_selected on a folder row picks the whole folder, adding oldSize, which is 9900 bytes.
        Phone.cell(tab.listView, Phone.find(tab.listView, old.getPath())).findViewById(R.id.rl_selected).performClick();
        Phone.pump(300);
        // Older is picked on its own even though Old is already chosen: 5 entries and 1100 + 2200
        // + 3300 + 9900 + 6600 = 23100 bytes.
        Phone.cell(tab.listView, Phone.find(tab.listView, older.getPath())).findViewById(R.id.rl_selected).performClick();
        Phone.pump(300);
        assertSelected(5, docs[0].length() + docs[1].length() + docs[2].length() + oldSize + 6600);
        // All five are selected, and the select-all mark says so.
        assertEquals(R.drawable.circle_r8_c_acentcolor, Shadows.shadowOf(tab.selectAllIcon.getBackground()).getCreatedFromResId());
        // "b." keeps only b.pdf.
        search(tab.getView(), "b.");
        assertEquals(1, tab.listView.getCount());
    }

    @Test
    public void withAFolderAlreadyPickedAFileInsideItIsNotAddedAgain() throws Exception {
        // Notes holds x (1000 bytes) and y (2000 bytes), so notesSize is 3000.
        File note = file("Notes/x.txt", 1000);
        long notesSize = note.length() + file("Notes/y.txt", 2000).length();
        Phone.boot("Alice", "127.0.0.11", "HomeWiFi", "127.0.0.1");
        // As web sharing's "Add more" opens the picker over a share of the folder Notes.
        Intent addMore = new Intent(RuntimeEnvironment.getApplication(), A_FilePicker.class).putExtra("web_share", true).putExtra("add_more", true)
                .putExtra("l_total_size", notesSize).putStringArrayListExtra("selected_file", new ArrayList<>(Collections.singletonList(note.getParent())));
        // The extras mark the folder Notes and its 3000 bytes as picked before the picker shows.
        picker = Phone.open(A_FilePicker.class, addMore).get();
        Phone.pump(2000);
        ((ViewPager) picker.findViewById(R.id.pager)).setCurrentItem(4);
        Phone.pump(500);
        FileBrowserFragment tab = FileBrowserFragment.fragmentRef.get();
        // Browses from the storage root into Notes.
        Phone.open(tab.listView, Environment.getExternalStorageDirectory().getPath());
        Phone.open(tab.listView, note.getParent());
        // Tapping x, which lies inside the picked folder, leaves one entry and 3000 bytes, not two
        // and 4000.
        Phone.click(tab.listView, Phone.find(tab.listView, note.getPath()));
        assertSelected(1, notesSize);
    }

    @Test
    public void aPickerRestoredAfterItsProcessWasKilledKeepsItsSelectionAndListsEachTabAgain() throws Exception {
        MediaStandIn.register();
        File shot = picture("DCIM/Camera/shot.png", 0xff0000ff);
        MediaStandIn.add("images", shot, "datetaken", 1000L);
        MediaStandIn.add("video", file("Movies/clip.mp4", 2000), "duration", 60000L, "date_added", 1L);
        install("app", 3000, "App");
        File doc = file("Docs/a.txt", 1100);
        // Media rows, an app and a document exist before the picker opens; only the document is
        // picked before the restart.
        openTab(4);
        FileBrowserFragment files = FileBrowserFragment.fragmentRef.get();
        Phone.open(files.listView, Environment.getExternalStorageDirectory().getPath());
        Phone.open(files.listView, doc.getParent());
        Phone.click(files.listView, Phone.find(files.listView, doc.getPath()));

        // The system keeps the screen's saved state and kills the process in the background.
        Bundle saved = new Bundle();
        Intent opened = picker.getIntent();
        // Runs the lifecycle the system runs before it kills a process in the background, filling
        // saved with the screen's state.
        pickerScreen.pause().stop().saveInstanceState(saved).destroy();
        // Empties the static fields the picker and its tabs keep, as a new process would find
        // them. The restored screen then has only the intent and the bundle to work from.
        A_FilePicker.instanceRef = null;
        A_FilePicker.selectedPaths = null;
        A_FilePicker.totalSize = null;
        PictureFragment.images = null;
        PictureFragment.folders = null;
        ApkFragment.apkList = null;
        VideoFragment.videoItems = null;
        VideoFragment.folderGroups = null;
        FileBrowserFragment.fileItems = null;
        FileBrowserFragment.scrollPositionStack = null;
        FileBrowserFragment.currentPath = null;
        // Rebuilds the picker from the same intent and the saved bundle.
        pickerScreen = Robolectric.buildActivity(A_FilePicker.class, opened).setup(saved);
        picker = pickerScreen.get();
        Phone.pump(2000);

        // The pick made before the restart comes back from the bundle.
        assertSelected(1, doc.length());
        // The browser reopens in Docs, with a.txt as its first row.
        assertEquals(doc.getPath(), ((FileEntry) FileBrowserFragment.fragmentRef.get().listView.getItemAtPosition(0)).path);
        ViewPager pager = picker.findViewById(R.id.pager);
        // Each tab lists its items again when visited, though its static lists were emptied.
        pager.setCurrentItem(3);
        Phone.pump(1000);
        assertEquals(1, VideoFragment.instance.get().gridView.getCount());
        pager.setCurrentItem(2);
        Phone.pump(1000);
        assertTrue(ApkFragment.instance.get().gridView.getCount() >= 1);
        pager.setCurrentItem(0);
        Phone.pump(1000);
        PictureFragment pictures = PictureFragment.instance.get();
        assertEquals(1, pictures.gridView.getCount());
        // A new pick adds to the restored one: 2 entries, doc plus shot.
        Phone.cell(pictures.gridView, 0).findViewById(R.id.iv_over).performClick();
        assertSelected(2, doc.length() + shot.length());
    }

    @Test
    public void theFolderChooserMakesANewFolderAndRefusesAnEmptyName() throws Exception {
        Phone.boot("Alice", "127.0.0.11", "HomeWiFi", "127.0.0.1");
        // This drawer row opens beginner mode, whose tv_change starts the folder chooser for a
        // result.
        Phone.tap(Phone.main.findViewById(R.id.ndrw_beginner_mode));
        Phone.pump(300);
        A_beginner_mode easy = Phone.open(A_beginner_mode.class, Shadows.shadowOf(Phone.main).getNextStartedActivity()).get();
        Phone.pump(500);
        easy.findViewById(R.id.tv_change).performClick();
        A_choose_folder chooser = Phone.open(A_choose_folder.class, Shadows.shadowOf(easy).getNextStartedActivityForResult().intent).get();
        Phone.pump(1500);
        // Opens the storage root in the chooser, where the new folder is made.
        PeerApp.tapFolder(Environment.getExternalStorageDirectory().getPath(), false);
        chooser.findViewById(R.id.imb_newdir).performClick();
        Phone.pump(800);
        // The new-folder dialog is found under the tag ce.
        CreateFolderDialog dialog = (CreateFolderDialog) chooser.getSupportFragmentManager().findFragmentByTag("ce");
        TextView name = dialog.getView().findViewById(R.id.et_name);
        name.setText("..");
        // OK's enabled state follows the typed text, with no tap needed.
        assertFalse(dialog.getView().findViewById(R.id.btt_ok).isEnabled());
        name.setText("Trips");
        // The folder is made under the storage root and becomes FolderListAdapter.selectedPath.
        dialog.getView().findViewById(R.id.btt_ok).performClick();
        Phone.pump(300);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Trips").isDirectory());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Trips").getPath(), FolderListAdapter.selectedPath);
    }
}
