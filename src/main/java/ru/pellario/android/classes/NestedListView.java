/*
 * Extends ListView so that scrolling it collapses and expands the AppBarLayout found in the
 * nearest CoordinatorLayout ancestor. The constructors turn nested scrolling on. When that
 * succeeds, the list relies on nested scrolling and scroll listeners go straight to ListView. When
 * it does not, init installs its own scroll listener, which forwards to any listener set by
 * callers. That listener measures per-frame scroll distance with ListViewScrollTracker and hides
 * or shows the app bar once enough distance accumulates. onAttachedToWindow looks up the app bar
 * and container views that onHide and onShow need; without both, distance is still tracked but
 * nothing animates.
 */
package ru.pellario.android.classes;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListView;

import ru.pellario.android.R;

public class NestedListView extends ListView{

    /**
     * Created only when nested scrolling could not be enabled; otherwise it stays null and is
     * never used.
     */
    ListViewScrollTracker scrollTracker;

    /**
     * Looked up on each attach and may be null; onHide and onShow do nothing unless both this and
     * container are set.
     */
    AppBarLayout toolbar;
    View container;

    public NestedListView(Context context) {
        super(context);
        init();
    }

    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Holds the caller's listener only in the fallback mode, where ListView's own listener slot is
     * taken by the tracking listener installed in init.
     */
    private OnScrollListener scrollListener;

    @Override
    public void setOnScrollListener(OnScrollListener l){
        // Checked at call time. With nested scrolling on, the listener goes to ListView directly;
        // otherwise it is kept for the internal listener to forward to, so the tracking listener
        // is not overwritten.
        if(ViewCompat.isNestedScrollingEnabled(this)) {
            super.setOnScrollListener(l);
        } else {
            this.scrollListener = l;
        }
    }

    /**
     * Remembers the top edge of each visible child, keyed by adapter position, between scroll
     * callbacks.
     */
    private class ListViewScrollTracker {
        private SparseArray<Integer> mPositions;
        private AbsListView mListView;

        ListViewScrollTracker(AbsListView listView) {
            mListView = listView;
        }

        /**
         * Returns how far content moved since the previous call, using the first previously seen
         * position that is still visible. Example: item 5 had top 100 and now has top 60, so the
         * result is -40. Returns 0 on the first call after construction or clear, or when no
         * earlier position is still on screen. The stored positions are replaced on every call.
         */
        int calculateIncrementalOffset(int firstVisibleItem, int visibleItemCount) {

            SparseArray<Integer> oldPositions = mPositions;
            mPositions = new SparseArray<>();
            for (int i = 0; i < visibleItemCount; i++) {
                // Child index i corresponds to adapter position firstVisibleItem + i.
                mPositions.put(firstVisibleItem + i, mListView.getChildAt(i).getTop());
            }

            if (oldPositions != null) {
                for (int i = 0; i < oldPositions.size(); i++) {
                    int key = oldPositions.keyAt(i);
                    int oldTop = oldPositions.get(key);
                    Integer newTop = mPositions.get(key);
                    if (newTop != null) {
                        return newTop - oldTop;
                    }
                }
            }

            return 0;
        }

        /**
         * Makes the next offset calculation return 0, so movement during a locked animation is not
         * counted afterwards.
         */
        public void clear() {
            mPositions = null;
        }
    }

    private void init() {
        ViewCompat.setNestedScrollingEnabled(this, true);
        // If nested scrolling was accepted, the fallback tracking is skipped entirely and the app
        // bar is left to the platform's nested scrolling.
        if(ViewCompat.isNestedScrollingEnabled(this)) return;
        scrollTracker = new ListViewScrollTracker(this);
        super.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Forwarding happens before any tracking, so the caller sees every event even
                // while animations are locked or the list is empty.
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollListener != null) {
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }

                View topChild = view.getChildAt(0);
                // An empty list has no top child and is ignored.
                if (topChild == null) {
                } else {
                    // While an expand or collapse animation runs, positions are dropped so the
                    // movement it causes is not added to the distance.
                    if(lockAnimation) {
                        scrollTracker.clear();
                        return;
                    }

                    // Negated so that a positive value means content moved up. Example: an offset
                    // of -40 gives scrollY 40.
                    int scrollY = -scrollTracker.calculateIncrementalOffset(firstVisibleItem, visibleItemCount);
                    // Scrolled enough to hide
                    if ((mScrolledDistance > HIDE_THRESHOLD) &&  mControlsVisible) {
                        // Thresholds are tested before this frame's scrollY is added, so a
                        // crossing takes effect on the next callback. Example: with controls
                        // visible and distance 65, a scrollY of 10 makes it 75, and the following
                        // callback hides.
                        onHide();
                        mControlsVisible = false;
                        mScrolledDistance = 0;
                    }
                    // Scrolled enough to show
                    else if ((mScrolledDistance < -SHOW_THRESHOLD) && !mControlsVisible) {
                        onShow();
                        mControlsVisible = true;
                        mScrolledDistance = 0;
                    }

                    // Distance only grows in the direction that would change state: upward
                    // movement while shown, downward while hidden. Movement the other way is
                    // ignored rather than subtracted.
                    if((mControlsVisible && scrollY > 0) || (!mControlsVisible && scrollY < 0)) {
                        mScrolledDistance += scrollY;
                    }
                }
            }

            // Pixel thresholds. Hiding needs accumulated upward movement over 70; showing needs
            // accumulated downward movement past -20.
            private static final int SHOW_THRESHOLD = 20;
            private static final int HIDE_THRESHOLD = 70;
            private int mScrolledDistance = 0;
            private boolean mControlsVisible = true;

            // Set by onHide or onShow when they start an animation, and cleared 500 ms later by
            // the posted runnable.
            private boolean lockAnimation = false;

            private void onHide() {
                Log.v(TAG, "onHide");
                // Without both views nothing animates and no lock is taken, but the caller still
                // flips mControlsVisible.
                if(toolbar == null || container == null) return;
                if(lockAnimation) return;

                toolbar.setExpanded(false, true);

                // After the half-second delay, tracking resumes with zero accumulated distance.
                toolbar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lockAnimation = false;
                        mScrolledDistance = 0;
                    }
                }, 500);

                lockAnimation = true;
            }

            private void onShow() {
                Log.v(TAG, "onShow");
                // Same guards and lock as onHide, expanding instead of collapsing.
                if(toolbar == null || container == null) return;

                if(lockAnimation) return;

                toolbar.setExpanded(true, true);

                toolbar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lockAnimation = false;
                        mScrolledDistance = 0;
                    }
                }, 500);

                lockAnimation = true;
            }

        });
    }

    private static final String TAG = "NestedListView";

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.v(TAG, "onAttachedToWindow");

        // Looked up on every attach, so the list picks up the app bar of whatever
        // CoordinatorLayout it is currently inside.
        container = findInCoordinatorLayout(R.id.container);
        toolbar = (AppBarLayout)findInCoordinatorLayout(R.id.app_bar);
        if(toolbar == null || container == null) return;

        // Each attach starts with the app bar expanded, the state the tracking listener assumes
        // when it is first created.
        toolbar.setExpanded(true);
    }

    /**
     * Walks up the parents to the first CoordinatorLayout and searches its subtree for the id.
     * Returns null when there is no such ancestor or no such view.
     */
    private View findInCoordinatorLayout(int id) {
        ViewParent viewParent = getParent();
        while (viewParent != null) {
            if (viewParent instanceof CoordinatorLayout) {
                return ((CoordinatorLayout) viewParent).findViewById(id);
            }
            viewParent = viewParent.getParent();
        }
        return null;
    }
}
