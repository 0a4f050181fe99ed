package com.torbedor.iReader.read.ui.chap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * An ExpandableListView whose groups can open and close with an animation: the child rows of the
 * group slide out from under its header and fade in, or slide back under it and fade out before
 * the group collapses. Children come from an AnimatedExpandableListAdapter.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    public static final int ANIMATION_DURATION = 250;

    /** Groups whose rows are sliding back; a second collapse of the same group waits for it. */
    private final List<Integer> collapsingGroups = new ArrayList<Integer>();

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Expands the group, then slides its visible child rows down from the header once they are
     * laid out. Returns false when the group was already expanded.
     */
    public boolean expandGroupWithAnimation(final int groupPosition) {
        if (isGroupExpanded(groupPosition)) {
            return false;
        }
        boolean expanded = expandGroup(groupPosition);
        post(new Runnable() {
            @Override
            public void run() {
                List<View> rows = getVisibleChildRows(groupPosition);
                for (int i = 0; i < rows.size(); i++) {
                    View row = rows.get(i);
                    row.setAlpha(0f);
                    row.setTranslationY(-row.getTop() + getHeaderBottom(groupPosition));
                    row.animate().alpha(1f).translationY(0f).setDuration(ANIMATION_DURATION).setListener(null);
                }
            }
        });
        return expanded;
    }

    /**
     * Slides the group's visible child rows back under its header, then collapses the group.
     * Without visible rows it collapses at once. Returns false when the group was not expanded.
     */
    public boolean collapseGroupWithAnimation(final int groupPosition) {
        if (!isGroupExpanded(groupPosition)) {
            return false;
        }
        if (collapsingGroups.contains(groupPosition)) {
            return true;
        }
        final List<View> rows = getVisibleChildRows(groupPosition);
        if (rows.isEmpty()) {
            return collapseGroup(groupPosition);
        }
        collapsingGroups.add(groupPosition);
        int headerBottom = getHeaderBottom(groupPosition);
        for (int i = 0; i < rows.size(); i++) {
            final View row = rows.get(i);
            final boolean last = i == rows.size() - 1;
            row.animate().alpha(0f).translationY(headerBottom - row.getTop()).setDuration(ANIMATION_DURATION)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (last) {
                                for (View v : rows) {
                                    v.setAlpha(1f);
                                    v.setTranslationY(0f);
                                }
                                collapsingGroups.remove(Integer.valueOf(groupPosition));
                                collapseGroup(groupPosition);
                            }
                        }
                    });
        }
        return true;
    }

    /** The child rows of the group that are on screen now, top to bottom. */
    private List<View> getVisibleChildRows(int groupPosition) {
        List<View> rows = new ArrayList<View>();
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            long packed = getExpandableListPosition(first + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
                    && getPackedPositionGroup(packed) == groupPosition) {
                rows.add(getChildAt(i));
            }
        }
        return rows;
    }

    /** Bottom of the group's header row, or the top of the list when it is scrolled away. */
    private int getHeaderBottom(int groupPosition) {
        int flat = getFlatListPosition(getPackedPositionForGroup(groupPosition));
        View header = getChildAt(flat - getFirstVisiblePosition());
        return header == null ? 0 : header.getBottom();
    }

    /**
     * Adapter for the list: subclasses give the child rows through the getReal* methods, and the
     * adapter hands them to the list.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        public int getRealChildType(int groupPosition, int childPosition) {
            return 0;
        }

        public int getRealChildTypeCount() {
            return 1;
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }

        @Override
        public final int getChildType(int groupPosition, int childPosition) {
            return getRealChildType(groupPosition, childPosition);
        }

        @Override
        public final int getChildTypeCount() {
            return getRealChildTypeCount();
        }
    }
}
