/*
 * Lists storage volumes, then a chosen folder's subfolders and files, and lets the user mark files
 * for the picker and filter the folder by name. onCreate, the back row and openFolder all go
 * through loadFileList: it detaches and reattaches the fragment so onCreateView shows a progress
 * layout, fills the static fileItems on a worker thread from getStorageRoots (path "-1") or
 * getFolders, then reattaches with readyToShow set so the list layout is built. Selection state
 * lives in static fields and A_FilePicker.selectedPaths, and each toggle is mirrored into the
 * audio, picture and video fragments chosen by the entry's icon. Searches run on threads and are
 * discarded when searchId has moved on.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FileBrowserFragment extends android.support.v4.app.Fragment
{
	/**
	 * Built in onCreateView and nulled in onDestroy; the delayed scroll and search callbacks catch
	 * the exception if it is gone by the time they run.
	 */
	ListView listView;

	/**
	 * Its background switches between the accent circle (everything selected) and the plain
	 * circle; the static updateSelectAllIcon reaches it through fragmentRef.
	 */
	ImageView selectAllIcon;

	/**
	 * Number of checked entries in fileItems. It is compared with fileItems.size() to decide the
	 * select-all state, so it must move by exactly one per toggle.
	 */
	public static int selectedCount;
	/**
	 * Entries of the folder being shown, replaced as a whole by the loader thread and by
	 * sortFileList. count is -2 for a file, -3 for a storage root, and the child count for a
	 * folder.
	 */
	public static List<FileEntry> fileItems;
	/**
	 * Matches from the latest search, holding the same FileEntry objects as fileItems; read only
	 * while searchId is not -1, and set to null by openFolder.
	 */
	static List<FileEntry> searchResults;
	/**
	 * Static, so it outlives recreation of the fragment; onCreate takes a null stack with saved
	 * state as the sign that the process was restarted.
	 */
	static List<Integer> scrollPositionStack;

	/**
	 * "-1" stands for the list of storage roots; anything else is an absolute folder path.
	 */
	static String currentPath = "";
	/**
	 * Set by getFolders as a side effect: "-1" when the folder is itself a storage root, otherwise
	 * its parent folder. It is null on the roots list, where onCreateView wires no back click.
	 */
	static String parentPath = null;
	LinearLayout backLayout;
	/**
	 * False when the folder was opened while already selected as a whole, or below such a folder;
	 * onCreateView then counts every entry as selected.
	 */
	boolean canSelect;

	/**
	 * True while the search bar is open; it is saved so a rebuilt view shows the bar again.
	 */
	boolean isSearching;
	/**
	 * False while loadFileList is working, which makes onCreateView inflate the progress layout
	 * instead of the list.
	 */
	boolean readyToShow;
	/**
	 * -1 means the plain folder list is showing. Each non-empty keystroke increments it, and a
	 * search thread stops once the value no longer equals the id it started with.
	 */
	int searchId;
	/**
	 * Set after a restore so the first onCreateView keeps the restored selectedCount instead of
	 * zeroing it.
	 */
	boolean restored;
	/**
	 * -1 for none, -2 when the next view should pop scrollPositionStack, or the list position of
	 * the last forward open.
	 */
	int clickedPosition;

	static int spareCounter;
	/**
	 * Lets the static helpers reach the live instance; being weak, it does not keep a destroyed
	 * fragment in memory.
	 */
	static WeakReference<FileBrowserFragment> fragmentRef;

	/**
	 * Drops the view references; code that later reaches this instance through fragmentRef or a
	 * pending runnable hits null inside its own catch block.
	 */
	@Override
	public void onDestroy()
	{
		try
		{
			super.onDestroy();

			listView = null;
			selectAllIcon = null;
			backLayout = null;
		}
		catch (Exception exception)
		{
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// These keys must match the ones read back in onCreate. The lists are static and are not saved
		// here; the current path is, for a restore after the process was killed.
		outState.putInt("searche_id", searchId);
		// Reset to -1 by openFolder and then changed to -2 or a position, so this saved value
		// tells a restored view whether a scroll pop is pending.
		outState.putInt("clicked_position", clickedPosition);
		outState.putBoolean("ready_to_show", readyToShow);
		outState.putBoolean("is_searching", isSearching);
		outState.putBoolean("b_canSelect", canSelect);
		outState.putBoolean("b_canselected", FileListAdapter.selectionMode);
		outState.putString("current_path", currentPath);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			// Replaced on every creation so the static helpers act on the newest instance.
			fragmentRef = new WeakReference<FileBrowserFragment>(this);
			// First start: the static selection state is reset and the storage roots are listed.
			if (savedInstanceState == null)
			{

				searchId = -1;

				scrollPositionStack = new ArrayList<Integer>();

				selectedCount = 0;
				canSelect = true;
				clickedPosition = -1;
				// Rows begin in selection mode; openFolder changes this per folder.
				FileListAdapter.selectionMode = true;

				restored = false;
				currentPath = "-1";

				loadFileList(currentPath);
			}
			else
			{
				searchId = savedInstanceState.getInt("searche_id");
				readyToShow = savedInstanceState.getBoolean("ready_to_show");
				isSearching = savedInstanceState.getBoolean("is_searching");
				// The adapter's mode is static, but it is still restored from the bundle so it
				// matches canSelect after a process restart.
				FileListAdapter.selectionMode = savedInstanceState
						.getBoolean("b_canselected");
				canSelect = savedInstanceState.getBoolean("b_canSelect");
				clickedPosition = savedInstanceState.getInt("clicked_position");
				// Read by the first onCreateView, which keeps selectedCount as it stands and then
				// clears the flag.
				restored = true;
				if (scrollPositionStack == null)
				{
					// The process was killed: the saved folder is listed again.
					scrollPositionStack = new ArrayList<Integer>();
					// A bundle without the key falls back to "-1", the storage roots.
					currentPath = savedInstanceState.getString("current_path", "-1");
					loadFileList(currentPath);
				}
			}
		}
		catch (Exception ex)
		{

		}
	}

	/**
	 * Builds one of two layouts. While loading it returns the progress layout, otherwise the list
	 * with all its listeners. On any exception it reports it and returns null.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		View retView = null;
		try
		{
			if (!readyToShow)
			{
				// Shown until the loader thread sets readyToShow and reattaches the fragment.
				retView = inflater.inflate(R.layout.progress, null);
			}
			else
			{
				retView = inflater.inflate(R.layout.listview, null);
				listView = (ListView) retView.findViewById(R.id.lv);
				FileListAdapter adapter = null;

				// The adapter follows searchId, so a view rebuilt during a search still shows the
				// search results.
				if (searchId == -1)
					adapter = new FileListAdapter(getActivity().getApplicationContext(),
							fileItems);
				else
					adapter = new FileListAdapter(getActivity().getApplicationContext(),
							searchResults);

				listView.setAdapter(adapter);

				// Three cases: a selectable fresh view starts at 0; a selectable restored view
				// keeps its count once; a non-selectable folder counts all entries. For example, a
				// 12-entry folder opened while selected gives selectedCount 12, and
				// updateSelectAllIcon then shows the accent circle.
				if (canSelect)
				{
					if (!restored)
						selectedCount = 0;
					else
						restored = false;
				}
				else
				{
					selectedCount = fileItems.size();
				}

				backLayout = (LinearLayout) retView.findViewById(R.id.ll_back);

				// Clicking back calls openFolder with position -1, which sets clickedPosition to
				// -2, so the view after the reload pops the scroll position saved when this folder
				// was entered.
				if (parentPath != null)
				{
					backLayout.setClickable(true);
					View initView = backLayout.findViewById(R.id.iv_back);
					initView.setVisibility(View.VISIBLE);

					backLayout.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							openFolder(parentPath, -1);
						}
					});
				}

				// Coming back from a child folder in the plain list (clickedPosition -2) pops the
				// last saved position once. The scroll waits 1000 ms and swallows errors, since u()
				// may have nulled listView by then.
				if (searchId == -1 && clickedPosition == -2)
				{
					if (scrollPositionStack.size() > 0)
					{
						final int scrollPosition = scrollPositionStack
								.get(scrollPositionStack.size() - 1);
						scrollPositionStack
								.remove(scrollPositionStack.size() - 1);
						clickedPosition = -1;
						AppUtils.runOnMainThreadDelayed(new Runnable()
						{

							@Override
							public void run()
							{
								try
								{
									listView.setSelection(scrollPosition);
									listView.clearFocus();
								}
								catch (Exception ex)
								{
								}
							}
						}, 1000);
					}
				}

				TextView itemNumberText = (TextView) retView
						.findViewById(R.id.tv_num_item);

				// The count always describes fileItems, even while search results are showing;
				// totals of 0 and 1 use the singular string.
				if (fileItems.size() > 1)
				{
					itemNumberText.setText(fileItems.size() + " "
							+ getResources().getString(R.string.items));
				}
				else
				{
					itemNumberText.setText(fileItems.size() + " "
							+ getResources().getString(R.string.item));
				}

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id)
					{
						// Scales the row to 75% and back over 200 ms as click feedback, on API 12
						// and later only.
						if (android.os.Build.VERSION.SDK_INT >= 12)
						{
							view.setScaleX(0.75f);
							view.setScaleY(0.75f);

							view.animate().scaleX(1).scaleY(1).setDuration(200)
									.setListener(new AnimatorListenerAdapter()
									{
										@Override
										public void onAnimationEnd(
												Animator animation)
										{
											super.onAnimationEnd(animation);
										}

									});
						}
						FileEntry entry = null;

						// The position indexes whichever list backs the current adapter.
						if (searchId == -1)
						{
							entry = fileItems.get(position);
						}
						else
						{
							entry = searchResults.get(position);
						}

						// -2 marks a file, anything else is a folder or a storage root
						if (entry.count == -2)
						{
							// A file is toggled only while its row shows the rl_selected view.
							if (view.findViewById(R.id.rl_selected)
									.getVisibility() != View.GONE)
							{
								ImageView selectedIcon = (ImageView) view
										.findViewById(R.id.iv_selected);
								// The global path set, not entry.checked, decides which way the
								// toggle goes.
								if (A_FilePicker.selectedPaths
										.contains(entry.path))
								{
									A_FilePicker.updateItemSelected(entry.path,
											false);
									selectedIcon
											.setImageResource(R.drawable.unselected);
									entry.checked = false;
									selectedCount--;

									// The icon from iconForExtension decides which media fragment
									// mirrors the change; types with other icons only update
									// A_FilePicker.
									if (entry.iconRes == R.drawable.file_audio)
									{
										// AudioFragment's count is adjusted here directly, while
										// the picture and video fragments update through their own
										// methods.
										AudioFragment.selectedCount--;
										AudioFragment.instance.get().listView
												.invalidateViews();
										AudioFragment.updateSelectionIcon();
									}
									else if (entry.iconRes == R.drawable.file_picture)
									{
										PictureFragment.updateSelection(
												entry.path, false);
										if (PictureFragment.isGrid)
											PictureFragment.instance.get().gridView
													.invalidateViews();
										else
											PictureFragment.instance.get().listView
													.invalidateViews();

										PictureFragment.refreshSelectIcon();
									}
									else if (entry.iconRes == R.drawable.video)
									{
										VideoFragment.updateSelectedForPath(
												entry.path, false);
										if (VideoFragment.isGridMode)
											VideoFragment.instance.get().gridView
													.invalidateViews();
										else
											VideoFragment.instance.get().listView
													.invalidateViews();

										VideoFragment.updateSelectIcon();
									}
								}
								else
								{
									selectedIcon
											.setImageResource(R.drawable.selected);
									// The contains check keeps the path from being added to the
									// picker twice.
									if (!A_FilePicker.selectedPaths
											.contains(entry.path))
										A_FilePicker.updateItemSelected(
												entry.path, true);
									entry.checked = true;
									selectedCount++;

									if (entry.iconRes == R.drawable.file_audio)
									{
										AudioFragment.selectedCount++;
										AudioFragment.instance.get().listView
												.invalidateViews();
										AudioFragment.updateSelectionIcon();
									}
									else if (entry.iconRes == R.drawable.file_picture)
									{
										PictureFragment.updateSelection(
												entry.path, true);
										if (PictureFragment.isGrid)
											PictureFragment.instance.get().gridView
													.invalidateViews();
										else
											PictureFragment.instance.get().listView
													.invalidateViews();

										PictureFragment.refreshSelectIcon();
									}
									else if (entry.iconRes == R.drawable.video)
									{
										VideoFragment.updateSelectedForPath(
												entry.path, true);
										if (VideoFragment.isGridMode)
											VideoFragment.instance.get().gridView
													.invalidateViews();
										else
											VideoFragment.instance.get().listView
													.invalidateViews();

										VideoFragment.updateSelectIcon();
									}
								}

								if (searchId != -1)
								{
									// The position belongs to the search results, so find the entry by path
									for (FileEntry originalEntry : fileItems)
									{
										if (originalEntry.path.equals(entry.path))
											originalEntry.checked = entry.checked;
									}
								}

								// Runs after every toggle so the picker summary and the select-all
								// circle match the new counts.
								A_FilePicker.updateSelectionUi();
								updateSelectAllIcon();
							}
						}
						else
						{
							// Folders (child count) and storage roots (-3) are opened; the
							// position is passed so the scroll stack can record it.
							openFolder(entry.path, position);
						}
					}
				});

				((RelativeLayout) retView.findViewById(R.id.rl_grid_list))
						.setVisibility(View.GONE);
				RelativeLayout allSelectedLayout = (RelativeLayout) retView
						.findViewById(R.id.rl_selected);
				selectAllIcon = (ImageView) allSelectedLayout
						.findViewById(R.id.iv_selected);

				// Select-all works only while FileListAdapter.selectionMode is on, and always on
				// the whole folder in fileItems, even when search results are showing. The media
				// fragments are refreshed once after the loop, using the three flags, instead of
				// once per item.
				allSelectedLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							boolean audioAffected = false;
							boolean videoAffected = false;
							boolean pictureAffected = false;

							if (FileListAdapter.selectionMode)
							{
								int count = fileItems.size();
								// A full count clears everything, otherwise everything is
								// selected. With 5 entries and 5 selected, all are cleared and the
								// count becomes 0; with 3 of 5 selected, all 5 become checked and
								// the count becomes 5.
								if (selectedCount >= count)
								{
									for (int i = 0; i < count; i++)
									{
										fileItems.get(i).checked = false;

										// Media counts change only for paths whose state in the
										// picker actually flips, so entries already cleared are
										// not counted twice.
										if (A_FilePicker.selectedPaths
												.contains(fileItems.get(i).path))
										{
											A_FilePicker.updateItemSelected(
													fileItems.get(i).path,
													false);

											if (fileItems.get(i).iconRes == R.drawable.file_audio)
											{
												AudioFragment.selectedCount--;
												audioAffected = true;
											}
											else if (fileItems.get(i).iconRes == R.drawable.file_picture)
											{
												PictureFragment
														.updateSelection(
																fileItems
																		.get(i).path,
																false);
												pictureAffected = true;
											}
											else if (fileItems.get(i).iconRes == R.drawable.video)
											{
												VideoFragment
														.updateSelectedForPath(fileItems
																.get(i).path,
																false);
												videoAffected = true;
											}
										}
									}

									selectAllIcon
											.setBackgroundResource(R.drawable.circle_r8_c179);
									selectedCount = 0;
								}
								else
								{
									for (int i = 0; i < count; i++)
									{
										fileItems.get(i).checked = true;

										// Likewise only paths not yet selected are added and
										// counted.
										if (!A_FilePicker.selectedPaths
												.contains(fileItems.get(i).path))
										{
											A_FilePicker.updateItemSelected(
													fileItems.get(i).path, true);

											if (fileItems.get(i).iconRes == R.drawable.file_audio)
											{
												AudioFragment.selectedCount++;
												audioAffected = true;
											}
											else if (fileItems.get(i).iconRes == R.drawable.file_picture)
											{
												PictureFragment
														.updateSelection(
																fileItems
																		.get(i).path,
																true);
												pictureAffected = true;
											}
											else if (fileItems.get(i).iconRes == R.drawable.video)
											{
												VideoFragment
														.updateSelectedForPath(fileItems
																.get(i).path,
																true);
												videoAffected = true;
											}
										}
									}

									selectedCount = fileItems.size();
									selectAllIcon
											.setBackgroundResource(R.drawable.circle_r8_c_acentcolor);
								}

								if (audioAffected)
								{
									AudioFragment.instance.get().listView
											.invalidateViews();
									AudioFragment.updateSelectionIcon();
								}

								if (pictureAffected)
								{
									if (PictureFragment.isGrid)
										PictureFragment.instance.get().gridView
												.invalidateViews();
									else
										PictureFragment.instance.get().listView
												.invalidateViews();

									PictureFragment.refreshSelectIcon();
								}

								if (videoAffected)
								{
									if (VideoFragment.isGridMode)
										VideoFragment.instance.get().gridView
												.invalidateViews();
									else
										VideoFragment.instance.get().listView
												.invalidateViews();

									VideoFragment.updateSelectIcon();
								}

								A_FilePicker.updateSelectionUi();
								// Redraws the rows so they show the new checked flags.
								listView.invalidateViews();
							}
						}
						catch (Exception ex)
						{
							MyApplication
									.reportException(ex, "F_File 0");
						}
					}
				});

				final RelativeLayout searcheLayout = (RelativeLayout) retView
						.findViewById(R.id.rr_searche);

				final EditText edit = (EditText) searcheLayout
						.findViewById(R.id.edt_searche);

				ImageButton startSearcheButton = (ImageButton) retView
						.findViewById(R.id.ib_start_searche);

				// Slides the bar in from one list width to the left over 600 ms, then focuses the
				// field and shows the keyboard; below API 12 it appears at once.
				startSearcheButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (android.os.Build.VERSION.SDK_INT >= 12)
						{
							searcheLayout.setTranslationX(-listView.getWidth());
							searcheLayout.setVisibility(View.VISIBLE);
							searcheLayout.animate()
									.translationX(0)
									.setDuration(600)
									.setListener(
											new AnimatorListenerAdapter()
											{
												@Override
												public void onAnimationEnd(
														Animator animation)
												{
													super.onAnimationEnd(animation);
													edit.requestFocus();
													A_FilePicker
															.showKeyboard(edit);
												}
											});
						}
						else
						{
							searcheLayout.setVisibility(View.VISIBLE);
							edit.requestFocus();
							A_FilePicker.showKeyboard(edit);
						}

						// Set at once rather than after the animation, so a view rebuilt mid-slide
						// still opens with the bar visible.
						isSearching = true;
					}
				});

				if (isSearching)
				{
					searcheLayout.setVisibility(View.VISIBLE);
				}

				ImageButton searcheBackButton = (ImageButton) searcheLayout
						.findViewById(R.id.ib_searche_back);

				// Slides the bar out and hides the keyboard when the animation ends. Clearing the
				// text fires the watcher's empty branch, which puts fileItems back in the list.
				searcheBackButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (android.os.Build.VERSION.SDK_INT >= 12)
						{
							searcheLayout
									.animate()
									.translationX(-listView.getWidth())
									.setDuration(600)
									.setListener(
											new AnimatorListenerAdapter()
											{
												@Override
												public void onAnimationEnd(
														Animator animation)
												{
													super.onAnimationEnd(animation);
													searcheLayout
															.setVisibility(View.GONE);
													A_FilePicker
															.hideKeyboard();
												}
											});
						}
						else
						{
							searcheLayout.setVisibility(View.GONE);
							A_FilePicker.hideKeyboard();
						}

						searchId = -1;
						edit.setText("");
						isSearching = false;
					}
				});

				final ImageButton clearBtn = (ImageButton) searcheLayout
						.findViewById(R.id.ib_clear_text);

				// Clearing the text goes through the watcher's empty branch, which puts fileItems
				// back in the list and hides this button again.
				clearBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						edit.setText("");
						searchId = -1;
					}
				});

				edit.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count)
					{
						// Called for every edit, so each keystroke starts a new search over the
						// whole text.
						int textSize = s.toString().length();

						if (textSize != 0)
						{
							clearBtn.setVisibility(View.VISIBLE);

							// A newer search id makes a running search stop
							final int id = ++searchId;
							final String text = s.toString().toLowerCase();

							// An empty progress adapter with no divider stands in until the
							// results arrive; the divider goes back to 1 then.
							listView.setDividerHeight(0);
							listView.setAdapter(new ProgressListAdapter(
									getActivity().getApplicationContext(),
									new ArrayList<FileEntry>()));

							// Searches only the current folder's fileItems, matching lowercase
							// names by substring. Each thread fills a list of its own, which
							// becomes searchResults on the main thread if no newer search began.
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										final List<FileEntry> results = new ArrayList<FileEntry>();

										for (FileEntry entry : fileItems)
										{
											// Checked once per entry, so a stale search stops
											// partway through the folder.
											if (id != searchId) return;

											if (entry.name.toLowerCase()
													.contains(text))
											{
												results.add(entry);
											}
										}

										AppUtils.runOnMainThread(new Runnable()
										{

											@Override
											public void run()
											{
												try
												{
													// Checked again on the main thread, because a newer
													// search may begin after the loop ends but before
													// this runs.
													if (id != searchId) return;
													searchResults = results;
													listView.setDividerHeight(1);
													listView.setAdapter(new FileListAdapter(
															getActivity()
																	.getApplicationContext(),
															searchResults));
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
							// Empty text shows the whole folder again and marks no search as
							// active.
							listView.setAdapter(new FileListAdapter(getActivity()
									.getApplicationContext(), fileItems));
							searchId = -1;
							clearBtn.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s,
							int start, int count, int after)
					{
					}

					@Override
					public void afterTextChanged(Editable s)
					{
					}
				});

				// A touch on the list while the field has focus drops focus and the keyboard;
				// returning false lets scrolling and clicks go on as usual.
				listView.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						if (isSearching && edit.hasFocus())
						{
							edit.clearFocus();
							A_FilePicker.hideKeyboard();
						}

						return false;
					}
				});

				// Brings the circle in line with the selectedCount chosen above.
				updateSelectAllIcon();
			}
		}
		catch (Exception ex)
		{
			MyApplication
					.reportException(ex, "F_File gv");
			// The caller gets null after any failure while building the view.
			retView = null;
		}
		return retView;
	}

	/**
	 * position -1 means no list position, as with the back row. A forward open from the plain list
	 * pushes the position for scroll restoring. Any other open sets clickedPosition to -2, which
	 * makes the next view pop the stack and scroll there.
	 */
	void openFolder(String path, int position)
	{
		canSelect = true;
		// Old results belong to the previous folder.
		searchResults = null;

		if (position != -1 && searchId == -1)
		{
			scrollPositionStack.add(position);
			clickedPosition = position;
		}
		else
		{
			clickedPosition = -2;
		}

		searchId = -1;

		// A folder opened from the list while selection is off stays non-selectable, so the
		// whole-folder state carries down into subfolders.
		if (!FileListAdapter.selectionMode && position != -1)
			canSelect = false;

		// A folder whose own path is selected is shown with all entries counted as selected rather
		// than being pickable one by one.
		if (canSelect && A_FilePicker.selectedPaths.contains(path))
			canSelect = false;

		// The static adapter mode follows, so every row built after this matches the folder.
		FileListAdapter.selectionMode = canSelect;
		currentPath = path;
		// Reloading replaces the view with the progress layout until the new list is ready.
		loadFileList(currentPath);
	}

	/**
	 * Accent circle only when every entry is counted and there is at least one; an empty folder
	 * keeps the plain circle. Failures, such as no live fragment or no icon yet, are reported.
	 */
	static void updateSelectAllIcon()
	{
		try
		{
			if (selectedCount >= fileItems.size() && selectedCount > 0)
				fragmentRef.get().selectAllIcon
						.setBackgroundResource(R.drawable.circle_r8_c_acentcolor);
			else
				fragmentRef.get().selectAllIcon
						.setBackgroundResource(R.drawable.circle_r8_c179);
		}
		catch (Exception ex)
		{
			MyApplication.reportException(
					ex, "F_file_selected");
		}
	}

	/**
	 * Builds entries for one folder. When it is the primary external storage root, existing
	 * Documents (KitKat and later), Download, Movies, Music and Pictures folders come first with
	 * their own icons, then the other subfolders sorted by name, then files in listing order with
	 * their sizes. It also sets parentPath. A missing path gives an empty list; an exception
	 * returns whatever was collected so far.
	 */
	static ArrayList<FileEntry> getFolders(String path)
	{
		ArrayList<FileEntry> folderList = new ArrayList<FileEntry>();

		try
		{
			String state = Environment.getExternalStorageState();
			File externalPrivate = null;
			boolean sdCardExist = false;

			if (Environment.MEDIA_MOUNTED.equals(state)
					|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
			{
				externalPrivate = Environment.getExternalStorageDirectory();
				sdCardExist = true;
			}

			boolean isStoragePath = false;

			// An exact string match, so a path with a trailing separator is not treated as the
			// storage root.
			if (sdCardExist)
				isStoragePath = externalPrivate.getAbsolutePath().equals(path);

			List<String> sysFolders = new ArrayList<String>();

			// Number of special folders kept at the top of the list
			int specialCount = 0;

			File file = new File(path);
			if (!file.exists())
				return folderList;

			if (file.getParentFile() != null)
			{

				// checkSize false means no free-space test and no write probe, so no dialog is
				// shown from here.
				List<FileEntry> storages = getStorageRoots(false, 0,
						(android.support.v7.app.AppCompatActivity) (fragmentRef != null
								&& fragmentRef.get() != null ? fragmentRef
								.get().getActivity() : null));

				boolean hasStorage = false;

				for (FileEntry entry : storages)
				{
					if (file.getAbsolutePath().equalsIgnoreCase(entry.path))
					{
						hasStorage = true;
						break;
					}
				}

				// "-1" sends the back row to the list of storage roots instead of above the
				// volume.
				if (hasStorage)
					parentPath = "-1";
				else
					parentPath = file.getParentFile().getAbsolutePath();
			}

			if (isStoragePath)
			{
				String segment = externalPrivate.getAbsolutePath();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					File spetialFolder = new File(segment + File.separator
							+ Environment.DIRECTORY_DOCUMENTS);

					if (spetialFolder.exists())
					{
						FileEntry entry = new FileEntry();
						entry.name = spetialFolder.getName();
						entry.path = spetialFolder.getAbsolutePath();
						try
						{
							// If list() returns null (unreadable folder), the exception is caught
							// and count keeps its FileEntry default.
							entry.count = spetialFolder.list().length;
						}
						catch (Exception ex)
						{
						}

						entry.iconRes = R.drawable.folder_document;
						folderList.add(entry);

						sysFolders.add(spetialFolder.getAbsolutePath());
						specialCount++;
					}
				}

				File spetialFolder = new File(segment + File.separator
						+ Environment.DIRECTORY_DOWNLOADS);

				if (spetialFolder.exists())
				{
					FileEntry entry = new FileEntry();
					entry.name = spetialFolder.getName();
					entry.path = spetialFolder.getAbsolutePath();
					try
					{
						entry.count = spetialFolder.list().length;
					}
					catch (Exception ex)
					{
					}

					entry.iconRes = R.drawable.folder_download;
					folderList.add(entry);

					sysFolders.add(spetialFolder.getAbsolutePath());
					specialCount++;
				}

				spetialFolder = new File(segment + File.separator
						+ Environment.DIRECTORY_MOVIES);

				if (spetialFolder.exists())
				{
					FileEntry entry = new FileEntry();
					entry.name = spetialFolder.getName();
					entry.path = spetialFolder.getAbsolutePath();
					try
					{
						entry.count = spetialFolder.list().length;
					}
					catch (Exception ex)
					{
					}

					entry.iconRes = R.drawable.folder_video;
					folderList.add(entry);

					sysFolders.add(spetialFolder.getAbsolutePath());
					specialCount++;
				}

				spetialFolder = new File(segment + File.separator
						+ Environment.DIRECTORY_MUSIC);

				if (spetialFolder.exists())
				{
					FileEntry entry = new FileEntry();
					entry.name = spetialFolder.getName();
					entry.path = spetialFolder.getAbsolutePath();
					try
					{
						entry.count = spetialFolder.list().length;
					}
					catch (Exception ex)
					{
					}

					entry.iconRes = R.drawable.folder_music;
					folderList.add(entry);

					sysFolders.add(spetialFolder.getAbsolutePath());
					specialCount++;
				}

				spetialFolder = new File(segment + File.separator
						+ Environment.DIRECTORY_PICTURES);

				if (spetialFolder.exists())
				{
					FileEntry entry = new FileEntry();
					entry.name = spetialFolder.getName();
					entry.path = spetialFolder.getAbsolutePath();
					try
					{
						entry.count = spetialFolder.list().length;
					}
					catch (Exception ex)
					{
					}

					entry.iconRes = R.drawable.folder_picture;
					folderList.add(entry);

					sysFolders.add(spetialFolder.getAbsolutePath());
					specialCount++;
				}
			}

			// Null for an unreadable folder, in which case only the special folders found above
			// are returned.
			String[] segments = file.list();

			if (segments != null && segments.length > 0)
			{
				// The separator lets path + name form child paths, and makes the checks below
				// match names such as Environment.DIRECTORY_ALARMS directly under the root.
				if (!path.endsWith(File.separator))
					path += File.separator;

				String name;
				for (String s : segments)
				{
					try
					{
						name = s;
						file = new File(path + name);
						if (file.isDirectory())
						{
							if (isStoragePath)
							{
								// At the storage root, folders already listed as special are
								// skipped, as are Alarms, Notifications, Podcasts, Ringtones and
								// Android.
								if (sysFolders.contains(file.getAbsolutePath()))
								{
									continue;
								}
								else if (file.getAbsolutePath().equals(path + Environment.DIRECTORY_ALARMS))
								{
									continue;
								}
								else if (file.getAbsolutePath().equals(path + Environment.DIRECTORY_NOTIFICATIONS))
								{
									continue;
								}
								else if (file.getAbsolutePath().equals(path + Environment.DIRECTORY_PODCASTS))
								{
									continue;
								}
								else if (file.getAbsolutePath().equals(path + Environment.DIRECTORY_RINGTONES))
								{
									continue;
								}
								else if (file.getAbsolutePath().equals(path + "Android"))
								{
									continue;
								}
							}

							FileEntry entry = new FileEntry();
							entry.name = file.getName();
							entry.path = file.getAbsolutePath();
							try
							{
								entry.count = file.list().length;
							}
							catch (Exception ex)
							{
							}

							// A subfolder equal to the primary storage directory gets the device
							// icon.
							if (file.equals(externalPrivate))
								entry.iconRes = R.drawable.folder_device;
							else
								entry.iconRes = R.drawable.folder;

							folderList.add(entry);
						}
					}
					catch (Exception ex)
					{
					}
				}

				int size = folderList.size();
				FileEntry[] array = new FileEntry[size];
				array = folderList.toArray(array);

				// Sort the ordinary folders by name, after the special ones
				for (int i = specialCount; i < size; i++)
				{
					for (int j = specialCount + 1; j < size; j++)
					{
						if (array[i].name.compareToIgnoreCase(array[j].name) > 0)
						{
							if (i < j)
							{
								FileEntry entry = array[j];
								array[j] = array[i];
								array[i] = entry;
							}
						}
					}
				}

				folderList = new ArrayList<FileEntry>(Arrays.asList(array));

				if (!path.endsWith(File.separator))
					path += File.separator;

				// A second pass over the same listing appends the files after all folders;
				// sortFileList orders them later.
				for (String s : segments)
				{
					try
					{
						name = s;
						file = new File(path + name);
						if (file.isFile())
						{
							FileEntry entry = new FileEntry();
							entry.name = file.getName();
							entry.path = file.getAbsolutePath();
							// -2 marks a file
							entry.count = -2;

							// The icon decides both the row image and which media fragment mirrors
							// a selection; info is the size in readable form.
							String extension = getExtension(entry.path);
							entry.iconRes = iconForExtension(extension);
							entry.info = AppUtils
									.formatFileSize(file.length());

							folderList.add(entry);
						}
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
		catch (Exception ex)
		{

			MyApplication.reportException(
					ex, "F_File getFolders");

		}

		return folderList;
	}

	/**
	 * Orders only the file entries (count -2) by name, ignoring case, within the slots they
	 * already hold; folders and roots stay where they are. For example, files b.txt and A.png
	 * after two folders become A.png, b.txt, with the folders unchanged. fileItems is replaced by
	 * a new list, or left as it was if an exception occurs.
	 */
	static void sortFileList()
	{
		try
		{
			int count = fileItems.size();
			FileEntry[] array = new FileEntry[count];
			array = fileItems.toArray(array);

			for (int i = 0; i < count; i++)
			{
				FileEntry temp = array[i];
				if (temp.count != -2)
					continue;

				for (int j = 0; j < count; j++)
				{
					temp = array[j];

					if (temp.count != -2)
						continue;

					if (array[i].name.compareToIgnoreCase(array[j].name) > 0)
					{
						if (i < j)
						{
							FileEntry entry = array[j];
							array[j] = array[i];
							array[i] = entry;
						}
					}
				}
			}

			fileItems = new ArrayList<FileEntry>(Arrays.asList(array));
		}
		catch (Exception ex)
		{
		}
	}

	public static int iconForPath(String path)
	{
		return iconForExtension(getExtension(path));
	}

	/**
	 * Matches the extension, including its leading dot, ignoring case; unknown extensions, or null
	 * which throws and is caught, give file_unknow. Changing the mapping also changes which files
	 * update the audio, picture or video fragments.
	 */
	public static int iconForExtension(String extension)
	{
		int iconRes = R.drawable.file_unknow;
		try
		{
			if (extension.equalsIgnoreCase(".apk"))
			{
				iconRes = R.drawable.file_apk;
			}
			else if (extension.equalsIgnoreCase(".mp3"))
			{
				iconRes = R.drawable.file_audio;
			}
			else if (extension.equalsIgnoreCase(".mp4"))
			{
				iconRes = R.drawable.video;
			}
			else if (extension.equalsIgnoreCase(".3gp"))
			{
				iconRes = R.drawable.video;
			}
			else if (extension.equalsIgnoreCase(".png")
					|| extension.equalsIgnoreCase(".jpg")
					|| extension.equalsIgnoreCase(".jpeg")
					|| extension.equalsIgnoreCase(".gif")
					|| extension.equalsIgnoreCase(".bmp")
					|| extension.equalsIgnoreCase(".webp"))
			{
				iconRes = R.drawable.file_picture;
			}
			else if (extension.equalsIgnoreCase(".wav")
					|| extension.equalsIgnoreCase(".ogg")
					|| extension.equalsIgnoreCase(".flac"))
			{
				iconRes = R.drawable.file_audio;
			}
			else if (extension.equalsIgnoreCase(".pdf")
					|| extension.equalsIgnoreCase(".txt")
					|| extension.equalsIgnoreCase(".docx"))
			{
				iconRes = R.drawable.file_text;
			}
			else if (extension.equalsIgnoreCase(".wma")
					|| extension.equalsIgnoreCase(".m4a")
					|| extension.equalsIgnoreCase(".aac"))
			{
				iconRes = R.drawable.file_audio_unsoport;
			}
			else if (extension.equalsIgnoreCase(".wmv")
					|| extension.equalsIgnoreCase(".avi")
					|| extension.equalsIgnoreCase(".flv"))
			{
				iconRes = R.drawable.video_unsuport;
			}
		}
		catch (Exception ex)
		{
		}

		return iconRes;
	}

	private static String getExtension(String text)
	{
		String extension = "";

		try
		{
			File file = new File(text);

			String name = file.getName();
			// Takes the text from the last dot of the name: "/a/b/Song.MP3" gives ".MP3" and
			// "x.tar.gz" gives ".gz". A name without a dot makes substring(-1) throw, so "" is
			// returned.
			extension = name.substring(name.lastIndexOf("."));
		}
		catch (Exception ex)
		{
		}

		return extension;
	}

	/**
	 * Collects storage roots with count -3: first the primary external storage if mounted, then
	 * readable volumes found beside it and under /mnt. With checkSize, a volume must have
	 * filesizeLimit bytes free and pass a write probe. From Lollipop on, a failed probe falls back
	 * to a persisted document URI or asks for one once.
	 */
	public static ArrayList<FileEntry> getStorageRoots(boolean checkSize,
			long filesizeLimit, android.support.v7.app.AppCompatActivity activity)
	{

		boolean hasRealPath = false;
		boolean result = false;

		ArrayList<FileEntry> entries = new ArrayList<FileEntry>();

		File file = Environment.getExternalStorageDirectory();
		try
		{
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)
					|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
			{
				StatFs stat = new StatFs(file.getAbsolutePath());

				long spaceAll;
				long spaceFree;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					// Total and free bytes are block counts times block size. Below JELLY_BEAN_MR2
					// the cast to long comes before the multiply: 1,000,000 blocks of 4096 bytes
					// are 4,096,000,000, beyond the int maximum of 2,147,483,647.
					spaceAll = stat.getBlockCountLong() * stat.getBlockSizeLong();
					spaceFree = stat.getFreeBlocksLong() * stat.getBlockSizeLong();
				}
				else
				{
					spaceAll = (long) stat.getBlockCount() * stat.getBlockSize();
					spaceFree = (long) stat.getFreeBlocks() * (long) stat.getBlockSize();
				}

				FileEntry internalEntry = new FileEntry();

				// A removable primary storage gets the SD card name and icon; a fixed one gets the
				// device label and sets hasRealPath, so every later volume is labelled as an SD
				// card.
				if (Environment.isExternalStorageRemovable())
				{
					internalEntry.name = AppUtils
							.getResourceString(R.string.mm5);
					internalEntry.iconRes = R.drawable.sdcard;
				}
				else
				{
					internalEntry.iconRes = R.drawable.folder_device;
					internalEntry.name = AppUtils
							.getResourceString(R.string.mm7);
					hasRealPath = true;
				}

				internalEntry.path = file.getAbsolutePath();

				internalEntry.info = String.format(
						AppUtils.getResourceString(R.string.mm6),
						AppUtils.formatFileSize(spaceFree),
						AppUtils.formatFileSize(spaceAll));

				// -3 marks a storage root
				internalEntry.count = -3;

				// && binds before ||, so the test is (writable and enough free space) or
				// !checkSize; without checkSize the entry is added even when read-only or full.
				if (!Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)
						&& spaceFree >= filesizeLimit || !checkSize)
				{
					try
					{
						if (checkSize)
						{
							// Write access is tested with a probe file that is removed again
							File tempFile = new File(internalEntry.path + File.separator + "write.probe");
							boolean exist = tempFile.exists();

							// Append mode leaves an existing probe file's contents alone, and only
							// a probe created here is deleted.
							new FileOutputStream(internalEntry.path + File.separator + "write.probe", true)
									.close();

							if (!exist)
								tempFile.delete();
						}

						entries.add(internalEntry);
					}
					catch (Exception ex)
					{
						// Below Lollipop a failed probe leaves this storage out. From Lollipop on,
						// a persisted document URI replaces the path. Without one, the dialog is
						// shown at most once while A_choose_folder.sdCardDialogShown stays true.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						{
							String uriPath = SafUtils.findPersistedUri(file);
							if (uriPath != null)
							{
								internalEntry.path = uriPath;
								entries.add(internalEntry);
							}
							else
							{
								if (A_choose_folder.sdCardDialogShown == false)
								{
									A_choose_folder.sdCardDialogShown = true;
									new SdCardDialogFragment().show(activity.getSupportFragmentManager().beginTransaction(), "ce");
								}
							}
						}
					}
				}

				// Marks the primary storage as handled so the scan below does not add the same
				// path again.
				result = true;
			}
		}
		catch (Exception ex)
		{
			// An exception while reading the primary storage returns the entries gathered so far
			// without scanning further.
			return entries;
		}

		try
		{
			// One level up from the storage directory, or two when the path contains "emulated":
			// /storage/emulated/0 becomes /storage, whose children are the candidates.
			File secondFile = file.getParentFile();
			if (secondFile.getAbsolutePath().contains("emulated"))
				secondFile = secondFile.getParentFile();

			File[] files = secondFile.listFiles();

			// Unless the candidates already come from /mnt, its children are added too. /mnt/user
			// is dropped, and so are mounts whose free blocks equal their total unless the path
			// contains otg or usb.
			if (!secondFile.getAbsolutePath().equals("/mnt"))
			{
				file = new File("/mnt");
				if (file.exists() && file.canRead())
				{
					File[] files2 = file.listFiles();

					for (int i = 0; i < files2.length; i++)
					{
						if (files2[i].getAbsolutePath().equals("/mnt/user"))
						{
							files2[i] = null;
							continue;
						}

						StatFs stat = new StatFs(files2[i].getPath());

						// Empty mounts are skipped unless they look like USB storage
						if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
								&& (stat.getFreeBlocksLong() == stat
								.getBlockCountLong()))
						{
							if (!files2[i].getAbsolutePath().toLowerCase()
									.contains("otg")
								&& !files2[i].getAbsolutePath()
									.toLowerCase().contains("usb"))
							{
								files2[i] = null;
							}
						}
						else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
								&& (stat.getFreeBlocks() == stat.getBlockCount()))
						{
							if (!files2[i].getAbsolutePath().toLowerCase()
									.contains("otg") &&
								!files2[i]
									.getAbsolutePath().toLowerCase()
									.contains("usb"))
							{
								files2[i] = null;
							}
						}
					}

					// Appends the /mnt children to the first listing; the nulled slots are skipped
					// in the loop below.
					int len1 = files.length;
					int len2 = files2.length;
					int len3 = len1 + len2;
					files = Arrays.copyOf(files, len3);
					System.arraycopy(files2, 0, files, len1, len2);
				}
			}

			int len = files.length;
			for (int i = 0; i < len; i++)
			{
				file = files[i];

				if (file != null)
				{
					// Candidates must be readable, must not be /mnt/obb or /mnt/asec, and must not
					// repeat the primary storage once it has been added.
					if (file.canRead() &&
						!file.getAbsolutePath().equalsIgnoreCase("/mnt/obb") &&
						!file.getAbsolutePath().equalsIgnoreCase("/mnt/asec"))
					{
						if (!file.getAbsolutePath().equals(
								Environment.getExternalStorageDirectory()
										.getAbsolutePath()) || !result)
						{
							StatFs stat = new StatFs(file.getPath());

							long spaceAll;
							long spaceFree;

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
							{
								spaceAll = stat.getBlockCountLong()
										* stat.getBlockSizeLong();
								spaceFree = stat.getFreeBlocksLong()
										* stat.getBlockSizeLong();
							}
							else
							{
								spaceAll = (long) stat.getBlockCount()
										* (long) stat.getBlockSize();
								spaceFree = (long) stat.getFreeBlocks()
										* (long) stat.getBlockSize();
							}

							// A volume is kept only with a nonzero size, at least 80 MiB
							// (83,886,080 bytes) in total, some space used, and, under checkSize,
							// at least filesizeLimit bytes free.
							if (spaceAll != 0
									&& (!checkSize || filesizeLimit <= spaceFree)
									&& spaceAll >= 80 * 1024 * 1024
									&& spaceFree != spaceAll)
							{
								FileEntry entry = new FileEntry();
								entry .path = file.getAbsolutePath();

								entry.info = String.format(AppUtils.getResourceString(R.string.mm6),
														   AppUtils.formatFileSize(spaceFree),
														   AppUtils.formatFileSize(spaceAll));

								entry .count = -3;

								// The same storage may show up under another path with the same sizes
								boolean flag = false;
								// Matching on the formatted size text means two volumes whose free
								// and total sizes print the same count as one.
								for (FileEntry entry2 : entries)
								{
									if (entry2.path
											.equalsIgnoreCase(file .getAbsolutePath()))
									{
										flag = true;
										break;
									}
									else if (entry2.info.equals(entry.info))
									{
										flag = true;
										break;
									}
								}

								if (!flag)
								{
									// The first volume kept here takes the device label if the
									// primary storage was removable or missing; the rest are
									// labelled as SD cards.
									if (!hasRealPath)
									{
										entry .name = AppUtils
												.getResourceString(R.string.mm7);
										entry .iconRes = R.drawable.folder_device;
										hasRealPath = true;
									}
									else
									{
										entry .name = AppUtils
												.getResourceString(R.string.mm5);
										entry .iconRes = R.drawable.sdcard;
									}

									// Without checkSize the volume is added as it is. With
									// checkSize and no activity it is added untested only from
									// Lollipop on, and left out below that; with an activity it
									// must pass the write probe.
									if (!checkSize)
									{
										entries.add(entry );
									}
									else if (activity == null
											&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
									{
										entries.add(entry );
									}
									else if (activity != null)
									{
										try
										{
											File myFile = new File(entry .path + File.separator + "write.probe");
											boolean exist = myFile
													.exists();

											new FileOutputStream(entry.path + File.separator + "write.probe",
																 true).close();

											if (!exist) myFile.delete();
											entries.add(entry );
										}
										catch (Exception ex)
										{
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
											{
												String uriPath = SafUtils
														.findPersistedUri(file);
												if (uriPath != null)
												{
													entry .path = uriPath;
													entries.add(entry );
												}
												else
												{
													// The shared flag limits the SD card dialog to one
													// showing, across this method and the primary
													// storage check.
													if (A_choose_folder.sdCardDialogShown == false)
													{
														A_choose_folder.sdCardDialogShown = true;
														new SdCardDialogFragment()
																.show(activity
																		.getSupportFragmentManager()
																		.beginTransaction(),
																   "ce");
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
		}

		return entries;
	}

	/**
	 * The first detach and attach rebuild the view while readyToShow is false, so the progress
	 * layout shows. The worker thread then fills and sorts fileItems and posts back to set
	 * readyToShow and rebuild again, this time with the list. The order matters: readyToShow must
	 * be true before the second reattach.
	 */
	private void loadFileList(final String path)
	{
		readyToShow = false;

		getFragmentManager().beginTransaction().detach(this).commit();
		getFragmentManager().beginTransaction().attach(this).commit();

		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// "-1" lists the storage roots and clears parentPath, so the rebuilt view has no
				// back action.
				if (path.equals("-1"))
				{
					fileItems = getStorageRoots(false, 0, null);

					parentPath = null;
				}
				else
				{
					fileItems = getFolders(path);
				}

				// Runs on the worker thread before the post, so the list is already in order when
				// onCreateView reads it.
				sortFileList();

				AppUtils.runOnMainThread(new Runnable()
				{

					@Override
					public void run()
					{
						// Exceptions here, for example when the fragment is no longer attached to
						// a manager, are swallowed and the view stays as it is.
						try
						{
							readyToShow = true;
							FileBrowserFragment.this.getFragmentManager().beginTransaction().detach(FileBrowserFragment.this)
									.commit();
							FileBrowserFragment.this.getFragmentManager().beginTransaction().attach(FileBrowserFragment.this)
									.commit();
						}
						catch (Exception ex)
						{
						}
					}
				});
			}
		});
		thread.start();
	}
}
