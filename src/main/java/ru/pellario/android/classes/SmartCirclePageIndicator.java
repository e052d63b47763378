/*
 * Page indicator that claims a touch gesture for itself once the gesture turns horizontal, so
 * enclosing scrolling parents and any SmartSwipeRefreshLayout stop taking the events. The
 * GestureDetector decides the direction. The lock lasts until the finger lifts or the gesture is
 * cancelled, and the indicator still handles every event itself.
 */
package ru.pellario.android.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.viewpagerindicator.CirclePageIndicator;

import ru.pellario.android.R;

public class SmartCirclePageIndicator extends CirclePageIndicator {


    /**
     * True from the first horizontal scroll step until ACTION_UP or ACTION_CANCEL.
     */
    private boolean mIsLockOnHorizontalAxis = false;
    private GestureDetector mGestureDetector;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mIsLockOnHorizontalAxis) {
            // On scroll steps the detector returns XScrollDetector's answer. Once the lock is true
            // the detector is not asked again, so later vertical movement keeps the lock.
            mIsLockOnHorizontalAxis = mGestureDetector.onTouchEvent(ev);
        }
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            mIsLockOnHorizontalAxis = false;
        }

        ViewParent par = getParent();
        while(par != null) {
            // Every ancestor is updated on every event, so a false value also releases any earlier
            // lock.
            par.requestDisallowInterceptTouchEvent(mIsLockOnHorizontalAxis);
            if (par instanceof SmartSwipeRefreshLayout) {
                ((SmartSwipeRefreshLayout) par).lockTouchEvent(mIsLockOnHorizontalAxis);
            }
            par = par.getParent();
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Each constructor must create the detector, since onTouchEvent uses it unconditionally.
     */
    public SmartCirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            mGestureDetector = new GestureDetector(context, new XScrollDetector());
        }

        public SmartCirclePageIndicator(Context context) {
            super(context, null);
            mGestureDetector = new GestureDetector(context, new XScrollDetector());
        }

        public SmartCirclePageIndicator(Context context, AttributeSet attrs) {
            this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
        }

        private class XScrollDetector extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Example: distanceX 12 and distanceY 5 count as horizontal; a perfect diagonal
                // does not.
                return Math.abs(distanceX) > Math.abs(distanceY);
            }
        }

}
