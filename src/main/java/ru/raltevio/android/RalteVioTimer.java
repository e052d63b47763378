package ru.raltevio.android;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down the banner's show time (RalteVioData.getTimeOut(), in seconds) once a second on the
 * UI thread. Each tick refreshes the view's top bar; when no time is left the view is told it has
 * timed out. While paused the ticks go on but the time left does not change.
 */
class RalteVioTimer {
    private static final long TICK_MS = 1000;

    private final RalteVioView mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mTimeLeft;
    private boolean mRunning;
    private boolean mPaused;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            if (!mPaused) {
                mTimeLeft--;
            }
            if (mTimeLeft <= 0) {
                mTimeLeft = 0;
                mRunning = false;
                mView.onTimedOut();
                return;
            }
            mView.updateTopBar();
            mHandler.postDelayed(this, TICK_MS);
        }
    };

    RalteVioTimer(RalteVioView view, RalteVioData data) {
        mView = view;
        mTimeLeft = data.getTimeOut();
    }

    /**
     * Starts counting; a second call while running does nothing.
     */
    void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        mHandler.postDelayed(mTick, TICK_MS);
    }

    /**
     * Stops for good: no more ticks and no time-out call.
     */
    void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mTick);
    }

    void setPaused(boolean paused) {
        mPaused = paused;
    }

    /**
     * @return whole seconds left
     */
    int getTimeLeft() {
        return mTimeLeft;
    }
}
