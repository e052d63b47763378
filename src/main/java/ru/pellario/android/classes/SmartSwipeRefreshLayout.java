/*
 * SwipeRefreshLayout whose own touch handling a child can switch off; the Smart views call
 * lockTouchEvent while they hold a horizontal gesture.
 */
package ru.pellario.android.classes;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SmartSwipeRefreshLayout extends SwipeRefreshLayout {


    public SmartSwipeRefreshLayout(Context context) {
        super(context);
    }

    public SmartSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean disallowInterceptTouchEvent = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while locked means the layout does not handle the event, so it cannot
        // start a refresh pull from it.
        if(disallowInterceptTouchEvent) return false;
        return super.onTouchEvent(event);
    }

    public void lockTouchEvent(boolean lock){
        disallowInterceptTouchEvent = lock;
    }


}
