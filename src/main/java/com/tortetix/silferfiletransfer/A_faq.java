/*
 * Shows a fixed FAQ as an expandable list on a screen with an up-arrow toolbar. onCreate resolves
 * the question titles and their answers from string resources, maps each title's text to a
 * one-item answer list, and hands both to the inner adapter, which inflates a row per group and
 * per answer and only swaps the text in recycled rows. A one-shot layout listener then moves the
 * expand indicator to the right edge once the list has a width. onResume registers the screen as
 * the app's foreground activity, and onPause starts the idle timer and plays a closing animation
 * only when finishing.
 */
package com.tortetix.silferfiletransfer;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The list data and the adapter live only inside onCreate, and the activity keeps no fields of its
 * own.
 */
public class A_faq extends android.support.v7.app.AppCompatActivity {

    /**
     * Adapter over a flat list of group titles whose children are looked up in the map by the
     * title text. Every title needs a map entry, or getChild and getChildrenCount throw a
     * NullPointerException.
     */
    public final class FaqListAdapter extends BaseExpandableListAdapter {

        /**
         * Used only to obtain the layout inflater when a row has to be created.
         */
        private Context context;
        /**
         * List order defines the group positions, and getGroupId returns the position, so
         * reordering the list changes the ids.
         */
        private List<String> groups;
        private HashMap<String, List<String>> childrenByGroup;

        /**
         * Stores the given references as they are, so later changes to the list or map show up in
         * the adapter.
         */
        public FaqListAdapter(Context _context, List<String> _groups, HashMap<String, List<String>> _childrenByGroup) {
            this.context = _context;
            this.groups = _groups;
            this.childrenByGroup = _childrenByGroup;
        }

        @Override
        public final Object getChild(int groupPosition, int childPosition) {
            // Two lookups: position to title, then title to its answer list. A position past
            // either list's end throws IndexOutOfBoundsException.
            return childrenByGroup.get(groups.get(groupPosition)).get(childPosition);
        }

        /**
         * Child ids are just the position inside the group, so they repeat across groups.
         * hasStableIds returning false is consistent with that.
         */
        @Override
        public final long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // The cast holds because the map's lists only ever receive Strings in onCreate.
            String expandedListText = (String) getChild(groupPosition, childPosition);
            // A recycled row from the list view is reused as it is and only its text is replaced,
            // so inflation happens only when no row is offered.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with a null parent means the root's layout_ params from the XML are
                // not applied.
                convertView = layoutInflater.inflate(R.layout.atv_faq_list_item, null);
            }
            // Looked up on every bind. The item layout must contain expandedListItem, or setText
            // throws a NullPointerException.
            TextView expandedListTextView = (TextView) convertView.findViewById(R.id.expandedListItem);
            expandedListTextView.setText(expandedListText);
            return convertView;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            // Each list built in onCreate holds one answer, so every group expands to exactly one
            // row.
            return childrenByGroup.get(groups.get(groupPosition)).size();
        }

        @Override
        public final Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public final int getGroupCount() {
            // Seven groups, or eight on API 19, where the extra title is added.
            return groups.size();
        }

        @Override
        public final long getGroupId(int groupPosition) {
            // Group positions are distinct, so unlike child ids these never repeat.
            return groupPosition;
        }

        @Override
        public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String listTitle = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Same reuse and null-parent inflation as the answer rows, using the group layout
                // and its listTitle text view.
                convertView = layoutInflater.inflate(R.layout.atv_fap_list_group, null);
            }
            TextView listTitleTextView = (TextView) convertView.findViewById(R.id.listTitle);
            listTitleTextView.setText(listTitle);
            return convertView;
        }

        @Override
        public final boolean hasStableIds() {
            return false;
        }

        @Override
        public final boolean isChildSelectable(int groupPosition, int childPosition) {
            // Answer rows report as selectable, so the list treats them as clickable items.
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is only printed, leaving the screen in whatever state it
        // reached.
        try {
            // super.onCreate runs inside the try, so even its failure is only printed.
            super.onCreate(savedInstanceState);
            // Records the screen under this fixed label each time the activity is created.
            MyApplication.trackScreen("Activity_faq");

            // Runs before the layout is inflated and before any title or answer string is resolved
            // below.
            AppUtils.applyLanguage(this);

            setContentView(R.layout.activity_activity_faq);
            Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
            setSupportActionBar(toolbar);
            // setSupportActionBar was just given the toolbar, so getSupportActionBar returns it
            // here. The up arrow it enables is handled in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Below API 21 the separate shadow view stays visible. From 21 on it is removed
                // from layout.
                findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
            }

            // Final so that the anonymous layout listener can reach it.
            final ExpandableListView expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
            // Move the group indicator to the right edge once the width is known
            expandableListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    // The listener removes itself on its first call so the bounds are set once,
                    // after the first layout gives a real width. The older method name is used
                    // below API 16.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        expandableListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        expandableListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // Before the first layout getWidth returns 0, so here it is the laid-out width
                    // in pixels.
                    int mx = expandableListView.getWidth();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // The indicator spans 40dp to 5dp in from the far edge. For example, a
                        // width of 1080px at density 3 gives bounds 960 to 1065. The relative
                        // variant on API 18 and up measures from start/end, so it follows
                        // right-to-left layouts.
                        expandableListView.setIndicatorBoundsRelative(mx - MainActivity.dpToPixel(40), mx - MainActivity.dpToPixel(5));
                    } else {
                        expandableListView.setIndicatorBounds(mx - MainActivity.dpToPixel(40), mx - MainActivity.dpToPixel(5));
                    }
                }
            });

            // Order here fixes the group positions. The title at index i is paired with q(i+1)
            // below.
            List<String> expandableListTitle = new ArrayList<>();
            expandableListTitle.add(AppUtils.getResourceString(R.string.mm56));
            expandableListTitle.add(AppUtils.getResourceString(R.string.mm58));
            expandableListTitle.add(AppUtils.getResourceString(R.string.mm60));
            expandableListTitle.add(AppUtils.getResourceString(R.string.mm62));
            expandableListTitle.add(AppUtils.getResourceString(R.string.mm64));
            expandableListTitle.add(AppUtils.getResourceString(R.string.mm66));
            expandableListTitle.add(AppUtils.getResourceString(R.string.mm68));
            // The eighth entry exists only on API 19. The map entry below is added under the same
            // check so every title has children.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                expandableListTitle.add(AppUtils.getResourceString(R.string.mm49));
            }

            // Keyed by title text rather than by position, so the adapter resolves each position
            // to a title first.
            HashMap<String, List<String>> expandableListDetail = new HashMap<>();

            List<String> q1 = new ArrayList<>();
            q1.add(AppUtils.getResourceString(R.string.mm57));
            List<String> q2 = new ArrayList<>();
            q2.add(AppUtils.getResourceString(R.string.mm59));
            List<String> q3 = new ArrayList<>();
            q3.add(AppUtils.getResourceString(R.string.mm61));
            List<String> q4 = new ArrayList<>();
            q4.add(AppUtils.getResourceString(R.string.mm63));
            List<String> q5 = new ArrayList<>();
            q5.add(AppUtils.getResourceString(R.string.mm65));
            List<String> q6 = new ArrayList<>();
            q6.add(AppUtils.getResourceString(R.string.mm67));
            List<String> q7 = new ArrayList<>();
            q7.add(AppUtils.getResourceString(R.string.mm69));
            List<String> q8 = new ArrayList<>();
            // q8 is built on every version but stored in the map only on API 19.
            q8.add(AppUtils.getResourceString(R.string.mm50));

            // Keys are the resolved title strings. If two titles resolve to the same text, the
            // later put replaces the earlier one and both groups show the same answer.
            expandableListDetail.put(expandableListTitle.get(0), q1);
            expandableListDetail.put(expandableListTitle.get(1), q2);
            expandableListDetail.put(expandableListTitle.get(2), q3);
            expandableListDetail.put(expandableListTitle.get(3), q4);
            expandableListDetail.put(expandableListTitle.get(4), q5);
            expandableListDetail.put(expandableListTitle.get(5), q6);
            expandableListDetail.put(expandableListTitle.get(6), q7);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                expandableListDetail.put(expandableListTitle.get(7), q8);
            }

            // The adapter reads this list and map on each row bind rather than copying them, and
            // uses this activity to inflate rows.
            expandableListView.setAdapter(new FaqListAdapter(this, expandableListTitle, expandableListDetail));
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Every menu item, including the toolbar's up arrow, behaves as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as handled.
        onBackPressed();
        return true;
    }

    @Override
    protected void onPause() {
        try {
            // super.onPause runs before the transition override and the idle timer.
            super.onPause();
            // The custom exit animation applies only when this screen is closing, not when it is
            // covered by another one.
            if (isFinishing()) {
                // In overridePendingTransition the first animation is for the screen being entered
                // and the second for this closing one.
                overridePendingTransition(R.anim.slide_up, R.anim.slide_right);
            }
            // Started on every pause, whether the screen is covered or closing. It pairs with
            // setForegroundActivity in onResume.
            MyApplication.instance.startIdleTimer();
        } catch (Exception e) {
            // Failures here are only shown as a message and not reported, unlike in onResume.
            MainActivity.showMessage("in Activity_faq onPause: " + e.toString());
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Registers this screen each time it returns to the front.
            MyApplication.instance.setForegroundActivity(this);
        } catch (Exception e) {
            // Failures are both reported and shown to the user.
            MyApplication.reportException(e, "Activity_faq onResume");
            MainActivity.showMessage("in Activity_faq onResume: " + e.toString());
        }
    }
}
