/*
 * ViewPager that can advance pages on a timer and that claims horizontal drags from its ancestors,
 * like the other Smart views. Auto scroll runs as a chain of delayed SCROLL_WHAT messages on
 * ScrollHandler; each moves one page forward, wrapping to the first, and schedules the next. The
 * delay is autoScrollDelay plus pause. pause is set after a touch or a manual page change so the
 * next step waits longer, and is reset when a step runs. Touches cancel the chain, lifting the
 * finger restarts it, and detaching from the window stops it.
 */
package ru.pellario.android.classes;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;

import java.lang.ref.WeakReference;

import ru.pellario.android.R;

public class SmartViewPager extends ViewPager {
    /**
     * At most one message of this kind is pending, because sendAutoScroll removes any earlier one
     * before posting.
     */
    private static final int SCROLL_WHAT = 10;
    private Handler handler;
    private boolean isAutoScroll = false;
    /**
     * Milliseconds between automatic steps.
     */
    private int autoScrollDelay = 5000;
    /**
     * Extra milliseconds added to the next delay only; the handler sets it back to 0 before each
     * step.
     */
    private int pause = 0;



    private GestureDetector mGestureDetector;
    private boolean mIsLockOnHorizontalAxis = false;

    public SmartViewPager(Context context) {
        this(context, null);
    }

    /**
     * The Context-only constructor delegates here; this one delegates to the three-argument one,
     * which creates the detector.
     */
    public SmartViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.autoScrollViewPagerStyle);
    }

    public SmartViewPager(Context context, AttributeSet attrs,
                            int defStyle) {
        // defStyle is used only to read the auto-scroll attribute below and is not passed to
        // ViewPager.
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new XScrollDetector());
        // In the layout editor no styled attributes are read and no handler is created.
        if (isInEditMode()) {
            return;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AutoScrollViewPager, defStyle, 0);
        // Reads the first attribute of the AutoScrollViewPager styleable; if it is absent, auto
        // scroll stays off.
        isAutoScroll = typedArray.getBoolean(0, isAutoScroll);
        typedArray.recycle();

        init();

    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the pending step so the handler does not move a detached pager. Reattaching does
        // not restart it until the next touch, page change or adapter change.
        stopAutoScroll();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch cancels the pending step. Lifting the finger or a cancel reschedules it with the
        // extra pause: 5000 + 5000 = 10 s by default.
        if (MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_DOWN && isAutoScroll) {
            stopAutoScroll();
        } else if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) && isAutoScroll) {
            pause = autoScrollDelay;
            sendAutoScroll();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setCurrentItem(int item) {
        // Manual changes restart the timer with the extra pause, so an automatic step does not
        // follow soon after a user's choice.
        pause = autoScrollDelay;
        sendAutoScroll();
        super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        pause = autoScrollDelay;
        sendAutoScroll();
        super.setCurrentItem(item, smoothScroll);
    }

    private void init() {
        handler = new ScrollHandler(this);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Scheduling needs an adapter, so setting one is where a pager with auto scroll turned on
        // in XML first starts.
        super.setAdapter(adapter);
        sendAutoScroll();
    }

    public boolean isAutoScroll() {
        return isAutoScroll;
    }

    public void setAutoScroll(boolean autoScroll) {
        this.isAutoScroll = autoScroll;
        if (!autoScroll) {
            stopAutoScroll();
        } else if(autoScroll && this.getAdapter() != null){
            sendAutoScroll();
        }
    }

    /**
     * Affects only steps scheduled after this call; a message already pending keeps its old delay.
     */
    public void setAutoScrollDelay(int autoScrollDelay) {
        this.autoScrollDelay = autoScrollDelay;
    }

    /**
     * Posts the next step after autoScrollDelay + pause, replacing any pending one. Does nothing
     * when auto scroll is off or there is no adapter.
     */
    private void sendAutoScroll() {
        if(!isAutoScroll || this.getAdapter() == null) return;
        handler.removeMessages(SCROLL_WHAT);
        handler.sendEmptyMessageDelayed(SCROLL_WHAT, autoScrollDelay + pause);
    }

    /**
     * Only removes the pending message; isAutoScroll and pause are unchanged, so a later touch or
     * page change reschedules.
     */
    public void stopAutoScroll() {
        handler.removeMessages(SCROLL_WHAT);
    }


    /**
     * Example: with 3 pages at item 2, next is 3, which wraps to 0. With one page or none, nothing
     * moves.
     */
    private void scrollOnce() {
            PagerAdapter adapter = getAdapter();
            int currentItem = getCurrentItem();
            int totalCount;
            if (adapter == null || (totalCount = adapter.getCount()) <= 1) {
                return;
            }
            int nextItem = (currentItem + 1);
            if (nextItem >= totalCount) {
                nextItem = 0;
            }
            // Calls ViewPager's method directly so the step does not set pause or reschedule, as
            // this class's setCurrentItem would.
            super.setCurrentItem(nextItem, true);

    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A pager still at item 0 with no child views consumes nothing, leaving the gesture to
        // others.
        if(getCurrentItem() == 0 && this.getChildCount() == 0) return false;

        if (!mIsLockOnHorizontalAxis) {
            // Once the detector reports a horizontal scroll, the lock holds until the gesture
            // ends.
            mIsLockOnHorizontalAxis = mGestureDetector.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mIsLockOnHorizontalAxis = false;
        }

        ViewParent par = getParent();
        while (par != null) {
            // Every ancestor, and any SmartSwipeRefreshLayout among them, gets the current lock
            // value on each event.
            par.requestDisallowInterceptTouchEvent(mIsLockOnHorizontalAxis);

            if (par instanceof SmartSwipeRefreshLayout) {
                ((SmartSwipeRefreshLayout) par).lockTouchEvent(mIsLockOnHorizontalAxis);
            }

            par = par.getParent();
        }

        // An exception from ViewPager's handling is reported as an unhandled event instead of
        // propagating.
        try{
            return super.onTouchEvent(event);
        }catch (Exception ex){
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(getCurrentItem() == 0 && this.getChildCount() == 0) return false;

        try{
            return  super.onInterceptTouchEvent(ev);
        }catch (Exception ex){
            return false;
        }
    }

    /**
     * Static with a weak reference, so pending messages do not keep the pager alive; once the
     * pager is collected, the chain ends.
     */
    static private class ScrollHandler extends Handler {
        private final WeakReference<SmartViewPager> autoScrollViewPager;

        public ScrollHandler(SmartViewPager autoScrollViewPager) {
            this.autoScrollViewPager = new WeakReference<SmartViewPager>(autoScrollViewPager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case SCROLL_WHAT:
                    SmartViewPager pager = this.autoScrollViewPager.get();
                    if (pager != null) {
                        // The extra pause applies to one delay only.
                        pager.pause = 0;

                        try {
                            pager.scrollOnce();
                        }catch (Exception ex){
                            // If the step throws, the adapter is told its data changed; the chain
                            // continues either way.
                            PagerAdapter adapter = pager.getAdapter();
                            if(adapter != null){
                                adapter.notifyDataSetChanged();
                            }
                        }

                        // Reschedules after every handled step, which keeps the timer running.
                        pager.sendAutoScroll();

                    }
                default:
                    break;
            }
        }
    }


    private class XScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return Math.abs(distanceX) > Math.abs(distanceY);
        }
    }


}
