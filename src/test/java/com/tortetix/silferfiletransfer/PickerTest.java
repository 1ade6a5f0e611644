package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The file picker, opened from the drawer, over what a run puts on the device. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    A_FilePicker picker;

    static File file(String path, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    static File picture(String path, int color) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(20, 20 + color % 7, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The drawer's web sharing row opens the picker; then the given tab. */
    void openTab(int tab) throws Exception {
        Phone.boot("Alice", "127.0.0.11", "HomeWiFi", "127.0.0.1");
        Phone.tap(Phone.main.findViewById(R.id.ndrw_web_sharing));
        Phone.pump(300);
        picker = Phone.open(A_FilePicker.class, Shadows.shadowOf(Phone.main).getNextStartedActivity()).get();
        Phone.pump(2000);
        ((ViewPager) picker.findViewById(R.id.pager)).setCurrentItem(tab);
        Phone.pump(500);
    }

    /** The count and size on the Send bar, then the same in the selected-files dialog. */
    void assertSelected(int count, long bytes) {
        String expected = count + " " + AppUtils.formatFileSize(bytes);
        assertEquals(expected, ((TextView) picker.findViewById(R.id.tv_num_file)).getText() + " " + ((TextView) picker.findViewById(R.id.tv_total_size)).getText());
        picker.findViewById(R.id.rl_num_file).performClick();
        Phone.pump(800);
        SelectedFileDialog dialog = (SelectedFileDialog) picker.getSupportFragmentManager().findFragmentByTag("cee");
        assertEquals(count, dialog.listView.getCount());
        assertEquals(expected, ((TextView) dialog.getView().findViewById(R.id.tv_num_file)).getText() + " " + ((TextView) dialog.getView().findViewById(R.id.tv_total_size)).getText());
        dialog.dismiss();
        Phone.pump(300);
    }

    static void longPress(AdapterView<?> list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, Phone.cell(list, position), position, position);
        Phone.pump(1000);
    }

    static void search(View tab, String text) {
        tab.findViewById(R.id.ib_start_searche).performClick();
        Phone.pump(700);
        ((TextView) tab.findViewById(R.id.edt_searche)).setText(text);
        Phone.pump(500);
    }

    @Test
    public void picturesListSearchSelectAnAlbumAndShowOne() throws Exception {
        MediaStandIn.register();
        File[] shots = new File[3];
        for (int i = 0; i < 3; i++) MediaStandIn.add("images", shots[i] = picture("DCIM/Camera/shot" + i + ".png", 0xff0000ff + i), "datetaken", 1000L * i);
        File[] beaches = new File[2];
        for (int i = 0; i < 2; i++) MediaStandIn.add("images", beaches[i] = picture("Pictures/Holiday/beach" + i + ".png", 0xff00ff00 + i), "datetaken", 5000L * i);
        openTab(0);
        PictureFragment tab = PictureFragment.instance.get();
        assertEquals(5, tab.gridView.getCount());
        Phone.cell(tab.gridView, Phone.find(tab.gridView, shots[0].getPath())).findViewById(R.id.iv_over).performClick();
        Phone.cell(tab.gridView, Phone.find(tab.gridView, shots[1].getPath())).findViewById(R.id.iv_over).performClick();
        assertSelected(2, shots[0].length() + shots[1].length());
        Phone.cell(tab.gridView, Phone.find(tab.gridView, shots[2].getPath())).findViewById(R.id.iv_over).performLongClick();
        Phone.pump(800);
        ViewPager pages = picker.getSupportFragmentManager().findFragmentByTag("display").getView().findViewById(R.id.pager);
        assertEquals(Phone.find(tab.gridView, shots[2].getPath()), pages.getCurrentItem());
        picker.getSupportFragmentManager().popBackStack();
        Phone.pump(300);

        tab.getView().findViewById(R.id.iv_list).performClick();
        Phone.pump(300);
        tab = PictureFragment.instance.get();
        search(tab.getView(), "beach");
        assertEquals(2, tab.listView.getCount());
        longPress(tab.listView, 0);
        ImageViewDialog shown = (ImageViewDialog) picker.getSupportFragmentManager().findFragmentByTag("cee");
        assertEquals(beaches[1].getName(), ((TextView) shown.getView().findViewById(R.id.dgImage_tvName)).getText().toString());
        shown.dismiss();
        tab.getView().findViewById(R.id.ib_searche_back).performClick();
        Phone.pump(700);

        tab.getView().findViewById(R.id.iv_sort).performClick();
        assertTrue(Phone.clickMenuItem("Albums"));
        Phone.pump(1000);
        tab = PictureFragment.instance.get();
        assertEquals(2, tab.gridView.getCount());
        Phone.cell(tab.gridView, 1).findViewById(R.id.iv_selected_over).performLongClick();
        assertSelected(4, shots[0].length() + shots[1].length() + beaches[0].length() + beaches[1].length());
    }

    @Test
    public void audioListSearchSelectAllAndPlayOne() throws Exception {
        MediaStandIn.register();
        String[] songs = {"Blue", "Green", "Red"};
        long[] sizes = {1500, 2500, 3500};
        for (int i = 0; i < 3; i++) MediaStandIn.add("audio", file("Music/" + songs[i] + ".mp3", (int) sizes[i]), "title", songs[i], "artist", "Band", "album_id", 1L, "duration", 1000L, "year", 2000, "date_added", (long) i);
        openTab(1);
        AudioFragment tab = AudioFragment.instance.get();
        assertEquals(3, tab.listView.getCount());
        Phone.click(tab.listView, 0);
        Phone.click(tab.listView, 1);
        assertSelected(2, sizes[0] + sizes[1]);
        tab.getView().findViewById(R.id.rl_selected).performClick();
        Phone.pump(300);
        assertSelected(3, sizes[0] + sizes[1] + sizes[2]);

        search(tab.getView(), "re");
        assertEquals(2, tab.listView.getCount());
        longPress(tab.listView, 1);
        AudioPlayerDialog player = (AudioPlayerDialog) picker.getSupportFragmentManager().findFragmentByTag("cee");
        assertEquals("Red", ((TextView) player.getView().findViewById(R.id.dgAudio_tvTitle)).getText().toString());
        assertTrue(player.mediaPlayer.isPlaying());
    }

    @Test
    public void appsListSearchAndSelect() throws Exception {
        long[] sizes = {3000, 4000, 5000};
        for (int i = 0; i < 3; i++) {
            PackageInfo app = new PackageInfo();
            app.packageName = "com.example.app" + i;
            app.applicationInfo = new ApplicationInfo();
            app.applicationInfo.packageName = app.packageName;
            app.applicationInfo.sourceDir = file("apps/app" + i + ".apk", (int) sizes[i]).getPath();
            app.applicationInfo.nonLocalizedLabel = "App " + i;
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        }
        openTab(2);
        ApkFragment tab = ApkFragment.instance.get();
        assertEquals("App 0", ((FileItem) tab.gridView.getItemAtPosition(0)).name);
        assertTrue(tab.gridView.getCount() >= 3);
        Phone.click(tab.gridView, 0);
        Phone.click(tab.gridView, 2);
        assertSelected(2, sizes[0] + sizes[2]);
        search(tab.getView(), "App 1");
        assertEquals(1, tab.gridView.getCount());
        Phone.click(tab.gridView, 0);
        assertSelected(3, sizes[0] + sizes[1] + sizes[2]);
    }

    @Test
    public void videosListSearchSelectAFolderAndPlayOne() throws Exception {
        MediaStandIn.register();
        File[] clips = new File[3];
        for (int i = 0; i < 3; i++) MediaStandIn.add("video", clips[i] = file("Movies/clip" + i + ".mp4", 2000 * (i + 1)), "duration", 60000L, "date_added", (long) i);
        File walk = file("DCIM/Trip/walk.mp4", 7000);
        MediaStandIn.add("video", walk, "duration", 60000L, "date_added", 9L);
        openTab(3);
        VideoFragment tab = VideoFragment.instance.get();
        assertEquals(4, tab.gridView.getCount());
        Phone.cell(tab.gridView, Phone.find(tab.gridView, clips[0].getPath())).findViewById(R.id.iv_over).performClick();
        Phone.cell(tab.gridView, Phone.find(tab.gridView, clips[2].getPath())).findViewById(R.id.iv_over).performClick();
        assertSelected(2, clips[0].length() + clips[2].length());

        tab.getView().findViewById(R.id.iv_list).performClick();
        Phone.pump(300);
        tab = VideoFragment.instance.get();
        search(tab.getView(), "clip");
        assertEquals(3, tab.listView.getCount());
        longPress(tab.listView, 0);
        assertNotNull(picker.getSupportFragmentManager().findFragmentByTag("ff"));
        picker.getSupportFragmentManager().popBackStack();
        tab.getView().findViewById(R.id.ib_searche_back).performClick();
        Phone.pump(700);

        tab.getView().findViewById(R.id.iv_sort).performClick();
        assertTrue(Phone.clickMenuItem("Folders"));
        Phone.pump(1000);
        tab = VideoFragment.instance.get();
        assertEquals(2, tab.gridView.getCount());
        Phone.cell(tab.gridView, Phone.find(tab.gridView, walk.getParent())).findViewById(R.id.iv_selected_over).performLongClick();
        assertSelected(3, clips[0].length() + clips[2].length() + walk.length());
    }

    @Test
    public void filesBrowseSearchSelectAFolder() throws Exception {
        File[] docs = {file("Docs/a.txt", 1100), file("Docs/b.pdf", 2200), file("Docs/c.doc", 3300)};
        File old = new File(docs[0].getParentFile(), "Old");
        long oldSize = file("Docs/Old/x.txt", 4400).length() + file("Docs/Old/y.txt", 5500).length();
        openTab(4);
        FileBrowserFragment tab = FileBrowserFragment.fragmentRef.get();
        Phone.open(tab.listView, Environment.getExternalStorageDirectory().getPath());
        Phone.open(tab.listView, docs[0].getParent());
        assertEquals(4, tab.listView.getCount());
        Phone.click(tab.listView, Phone.find(tab.listView, docs[0].getPath()));
        Phone.click(tab.listView, Phone.find(tab.listView, docs[2].getPath()));
        assertSelected(2, docs[0].length() + docs[2].length());
        Phone.cell(tab.listView, Phone.find(tab.listView, old.getPath())).findViewById(R.id.rl_selected).performClick();
        Phone.pump(300);
        assertSelected(3, docs[0].length() + docs[2].length() + oldSize);
        search(tab.getView(), "b.");
        assertEquals(1, tab.listView.getCount());
    }

    @Test
    public void theFolderChooserMakesANewFolderAndRefusesAnEmptyName() throws Exception {
        Phone.boot("Alice", "127.0.0.11", "HomeWiFi", "127.0.0.1");
        Phone.tap(Phone.main.findViewById(R.id.ndrw_beginner_mode));
        Phone.pump(300);
        A_beginner_mode easy = Phone.open(A_beginner_mode.class, Shadows.shadowOf(Phone.main).getNextStartedActivity()).get();
        Phone.pump(500);
        easy.findViewById(R.id.tv_change).performClick();
        A_choose_folder chooser = Phone.open(A_choose_folder.class, Shadows.shadowOf(easy).getNextStartedActivityForResult().intent).get();
        Phone.pump(1500);
        PeerApp.tapFolder(Environment.getExternalStorageDirectory().getPath(), false);
        chooser.findViewById(R.id.imb_newdir).performClick();
        Phone.pump(800);
        CreateFolderDialog dialog = (CreateFolderDialog) chooser.getSupportFragmentManager().findFragmentByTag("ce");
        TextView name = dialog.getView().findViewById(R.id.et_name);
        name.setText("..");
        assertFalse(dialog.getView().findViewById(R.id.btt_ok).isEnabled());
        name.setText("Trips");
        dialog.getView().findViewById(R.id.btt_ok).performClick();
        Phone.pump(300);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Trips").isDirectory());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Trips").getPath(), FolderListAdapter.selectedPath);
    }
}
