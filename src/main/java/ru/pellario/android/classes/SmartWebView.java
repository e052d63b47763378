/*
 * WebView that, once a touch gesture turns horizontal, tells every ancestor not to intercept and
 * locks any SmartSwipeRefreshLayout among them. The lock holds until the finger lifts or the
 * gesture is cancelled, and the page still receives every event through WebView's own handling.
 */
package ru.pellario.android.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.webkit.WebView;

public class SmartWebView extends WebView {

    private GestureDetector mGestureDetector;
    private boolean mIsLockOnHorizontalAxis = false;

    /**
     * Both construction paths create the detector, which onTouchEvent uses on every event.
     */
    public SmartWebView(Context context) {
        super(context, null);
        mGestureDetector = new GestureDetector(context, new XScrollDetector());
    }

    public SmartWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context, new XScrollDetector());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsLockOnHorizontalAxis) {
            // Asked only while unlocked; after the first horizontal step, the gesture stays locked
            // even if it turns vertical.
            mIsLockOnHorizontalAxis = mGestureDetector.onTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mIsLockOnHorizontalAxis = false;
        }

        ViewParent par = getParent();
        while (par != null) {
            // Sent on every event, so ancestors are released again once the lock resets.
            par.requestDisallowInterceptTouchEvent(mIsLockOnHorizontalAxis);

            if (par instanceof SmartSwipeRefreshLayout) {
                ((SmartSwipeRefreshLayout) par).lockTouchEvent(mIsLockOnHorizontalAxis);
            }

            par = par.getParent();
        }

        return super.onTouchEvent(event);
    }

    private class XScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Horizontal when the step's x distance is strictly larger than its y distance.
            return Math.abs(distanceX) > Math.abs(distanceY);
        }
    }
}
