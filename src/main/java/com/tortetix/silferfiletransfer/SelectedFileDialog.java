/*
 * Dialog that lists the files currently picked in A_FilePicker.selectedPaths and lets the user
 * drop one or all of them. On first creation it shows an empty list and starts LoadFilesTask,
 * which builds FileEntry rows in the background through buildFileItems and then swaps in an
 * adapter over the result. Selection state lives in static fields of the picker and of each media
 * fragment, so clearing or removing a selection means updating those counters, invalidating each
 * fragment's list or grid and refreshing their select icons. The static instance reference lets
 * deselectFile update this dialog's counters.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class SelectedFileDialog extends android.support.v4.app.DialogFragment {

    RelativeLayout numFileLayout;
    /**
     * Static and replaced with a new list on each load, so any adapter built earlier still holds
     * the previous list.
     */
    public static List<FileEntry> selectedFiles;
    boolean loaded;
    ListView listView;
    TextView numFilesText, totalSizeText;
    ProgressBar progressBar;

    /**
     * Each new dialog overwrites this, so deselectFile always updates the most recently
     * constructed dialog.
     */
    static WeakReference<SelectedFileDialog> instance;

    public SelectedFileDialog() {
	instance = new WeakReference<>(this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	super.onCreateView(inflater, container, savedInstanceState);

	// loaded is set only in onPostExecute, so a view recreated before loading finishes starts
	// another load.
	if (!loaded) {
	    selectedFiles = new ArrayList<>();
	    new LoadFilesTask().execute();
	}

	final View view = inflater.inflate(R.layout.dialog_selected_file, container, false);

	numFileLayout = (RelativeLayout) view.findViewById(R.id.rl_num_file);
	listView = (ListView) view.findViewById(R.id.listView);
	progressBar = (ProgressBar) view.findViewById(R.id.circularProgressbar);

	// The first adapter shows the empty list just created; onPostExecute replaces it once the
	// entries are built.
	SelectedFileAdapter adapter = new SelectedFileAdapter(getActivity().getApplicationContext(), selectedFiles);
	adapter.hostRef = new WeakReference<>(this);
	listView.setAdapter(adapter);

	final ImageView deselectIcon = (ImageView) view.findViewById(R.id.iv_deselect);
	totalSizeText = (TextView) view.findViewById(R.id.tv_total_size);
	numFilesText = (TextView) view.findViewById(R.id.tv_num_file);
	// The count comes from the picker's selected paths, not from the rows loaded here.
	numFilesText.setText("" + A_FilePicker.selectedPaths.size());
	totalSizeText.setText(AppUtils.formatFileSize(A_FilePicker.totalSize));

	// Below API 12 the icon gets a clickable background, and the scale animation further down is
	// skipped.
	if (Build.VERSION.SDK_INT < 12)
	    deselectIcon.setBackgroundResource(R.drawable.bg_transparent_clicable);

	deselectIcon.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public final void onClick(View view) {
		try {
		    // Clears selection state shared across all picker tabs. If any fragment reference is
		    // gone, the exception ends the sequence and is reported.
		    A_FilePicker.selectedPaths.clear();
		    ApkFragment.selectedCount = 0;
		    AudioFragment.selectedCount = 0;
		    PictureFragment.selectedCount = 0;
		    VideoFragment.selectedCount = 0;
		    FileBrowserFragment.selectedCount = 0;

		    ApkFragment.instance.get().gridView.invalidateViews();

		    // do: deselect audios
		    AudioFragment.instance.get().listView.invalidateViews();

		    // do: deselect photos
		    if (PictureFragment.isGrid) {
			// When layoutType is 0, the first item of each folder group carries a selected flag,
			// which is cleared too.
			if (PictureFragment.layoutType == 0) {
			    for (int i = 0; i < PictureFragment.folders.size(); i++)
				PictureFragment.folders.get(i).get(0).selected = false;
			}

			PictureFragment.instance.get().gridView.invalidateViews();
		    } else {
			PictureFragment.instance.get().listView.invalidateViews();
		    }

		    // do: deselect videos
		    if (VideoFragment.isGridMode) {
			if (VideoFragment.layoutType == 0) {
			    for (int i = 0; i < VideoFragment.folderGroups.size(); i++)
				VideoFragment.folderGroups.get(i).get(0).checked = false;

			}

			VideoFragment.instance.get().gridView.invalidateViews();
		    } else {
			VideoFragment.instance.get().listView.invalidateViews();
		    }

		    // do: deselect files
		    FileBrowserFragment.fragmentRef.get().listView.invalidateViews();

		    // do: deselect apks
		    ApkFragment.updateSelectedIcon();
		    // do: deselect audios
		    AudioFragment.updateSelectionIcon();
		    // do: deselect photos
		    PictureFragment.refreshSelectIcon();
		    // do: deselect videos
		    VideoFragment.updateSelectIcon();
		    // do: deselect files
		    FileBrowserFragment.updateSelectAllIcon();

		    A_FilePicker.updateSelectionUi();

		    // The total size is reset only after updateSelectionUi has run.
		    A_FilePicker.totalSize = 0L;

		    // The icon pops to 125% and shrinks back over 200 ms, and the dialog closes only when
		    // that animation ends.
		    if (Build.VERSION.SDK_INT >= 12) {
			deselectIcon.setScaleX(1.25f);
			deselectIcon.setScaleY(1.25f);
			deselectIcon.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
			    @Override
			    public final void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				dismiss();
			    }
			});
		    } else {
			dismiss();
		    }
		} catch (Exception e) {
		    MyApplication.reportException(e, "D_SelectedFile");
		}
	    }
	});

	return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
	// requestFeature must come before super.onActivityCreated, which sets the dialog's content.
	getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	super.onActivityCreated(savedInstanceState);

	getDialog().getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
    }

    @Override
    public final void onDestroy() {
	super.onDestroy();

	// Refreshes the picker's selection display after any deselections made in this dialog.
	A_FilePicker.updateSelectionUi();
    }

    /**
     * Builds one FileEntry per path. A directory gets its child count and the folder icon. A file
     * gets its formatted size, count -2 and an icon chosen from its path. A missing path gets an
     * empty path and no name.
     */
    static List<FileEntry> buildFileItems(List<String> paths) {
	List<FileEntry> entries = null;
	try {
	    entries = new ArrayList<>();

	    for (String path : paths) {
		FileEntry entry = new FileEntry();
		File file = new File(path);

		if (file.exists()) {
		    entry.name = file.getName();
		    entry.path = file.getAbsolutePath();

		    if (file.isDirectory()) {
			entry.count = file.listFiles().length;
			entry.iconRes = R.drawable.folder;
		    } else {
			entry.info = AppUtils.formatFileSize(file.length());
			entry.count = -2;
			entry.iconRes = FileBrowserFragment.iconForPath(path);
		    }
		} else {
		    entry.path = "";
		}

		entries.add(entry);
	    }
	} catch (final Exception e) {
	    // Called from a background task, so the message is shown from the main thread.
	    AppUtils.runOnMainThread(new Runnable() {
		public void run() {
		    // Any exception stops the loop, and the entries built so far are returned after the
		    // toast is posted.
		    Toast.makeText(MyApplication.instance, e.toString(), Toast.LENGTH_LONG).show();
		}
	    });
	}

	return entries;
    }
    /**
     * Removes one entry from the selection and updates the fragment that owns its type. It does
     * nothing when the path is not currently selected.
     */
    static void deselectFile(FileEntry entry) {
	try {
	    if (A_FilePicker.selectedPaths.contains(entry.path)) {
		A_FilePicker.updateItemSelected(entry.path, false);

		// Audio and APK counters are decremented here directly, while pictures and videos go
		// through their fragments' update methods.
		if (entry.iconRes == R.drawable.file_audio) {
		    AudioFragment.selectedCount--;
		    // do: audio deselect
		    AudioFragment.instance.get().listView.invalidateViews();
		    AudioFragment.updateSelectionIcon();
		} else if (entry.iconRes == R.drawable.file_picture) {
		    PictureFragment.updateSelection(entry.path, false);

		    // do: invalidate views
		    if (PictureFragment.isGrid)
			PictureFragment.instance.get().gridView.invalidateViews();
		    else
			PictureFragment.instance.get().listView.invalidateViews();

		    // do: deselect
		    PictureFragment.refreshSelectIcon();
		} else if (entry.iconRes == R.drawable.video) {
		    VideoFragment.updateSelectedForPath(entry.path, false);

		    // do: invalidate views
		    if (VideoFragment.isGridMode)
			VideoFragment.instance.get().gridView.invalidateViews();
		    else
			VideoFragment.instance.get().listView.invalidateViews();

		    // do: deselect video
		    VideoFragment.updateSelectIcon();
		} else if (entry.iconRes == R.drawable.file_apk) {
		    ApkFragment.selectedCount--;
		    // do: invalidate views
		    ApkFragment.instance.get().gridView.invalidateViews();
		    // do: deselect apk
		    ApkFragment.updateSelectedIcon();
		}

		// The header texts and spin are updated only while the loaded list is not empty.
		if (selectedFiles.size() > 0) {
		    instance.get().numFilesText.setText("" + A_FilePicker.selectedPaths.size());
		    instance.get().totalSizeText.setText(AppUtils.formatFileSize(A_FilePicker.totalSize));

		    if (Build.VERSION.SDK_INT >= 12) {
			// rotationBy is relative, so resetting to 0 at the end stops the angle from growing by
			// -360 on every deselect.
			instance.get().numFileLayout.animate().setDuration(300).rotationBy(-360.f).setListener(new AnimatorListenerAdapter() {
			    @Override
			    public final void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				instance.get().numFileLayout.setRotation(0.0f);
			    }
			});
		    }
		}
	    }
	} catch (Exception e) {
	    // Failures are both reported and shown to the user as a message.
	    MyApplication.reportException(e, "D_SelectedFile F_update_items");
	    MainActivity.showMessage("in D_SelectedFile F_update_items: " + e.toString());
	}
    }

    /**
     * Loads the dialog's rows off the main thread and installs them when finished.
     */
    private final class LoadFilesTask extends AsyncTask {

	@Override
	protected final Object doInBackground(Object[] params) {
	    return loadSelectedFiles();
	}
	private Integer loadSelectedFiles() {
	    try {
		selectedFiles = buildFileItems(A_FilePicker.selectedPaths);
	    } catch (Exception ignored) {}

	    // The returned value is not used by onPostExecute.
	    return 1;
	}

	@Override
	protected final void onProgressUpdate(Object[] values) {
	}

	@Override
	protected final void onPostExecute(Object result) {
	    try {
		// Once loaded, later calls to onCreateView reuse selectedFiles instead of loading again.
		loaded = true;
		// A new adapter is needed because selectedFiles now points at the freshly built list, not
		// the one the first adapter was given.
		SelectedFileAdapter adapter = new SelectedFileAdapter(getActivity().getApplicationContext(), selectedFiles);
		adapter.hostRef = new WeakReference<>(SelectedFileDialog.this);
		listView.setAdapter(adapter);

		progressBar.setVisibility(View.GONE);
	    } catch (Exception ignored) {}
	}
    }
}
