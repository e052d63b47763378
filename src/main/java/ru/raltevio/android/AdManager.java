/*
 * Holds process-wide ad state in static fields. init runs once: it starts the cache manager,
 * detects an emulator from the build product name, opens private shared preferences, loads the
 * stored user id and then starts the media support check. Views that need the media check result
 * register through waitForMediaCheck. When MediaSupportChecker finishes, it calls
 * onMediaCheckFinished, which notifies every registered view that is still alive. The user id is
 * kept both in memory and in preferences, and setUserId keeps the two in step; the preference
 * methods do nothing until init has opened the preferences.
 */
package ru.raltevio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

class AdManager {
    private static final String TAG = "AdManager";
    private static final boolean LOCAL_LOGV = false;

    private static boolean mIsInitialized = false;
    private static String mUserId;
    private static boolean mIsEmulator;
    /**
     * Views are held weakly so that waiting for the check never keeps a view alive. The list is
     * guarded by synchronizing on itself because views register and are notified from different
     * call sites.
     */
    private static final ArrayList<WeakReference<RalteVioView>> mAdViewsWaitingForFlashCheck = new ArrayList<WeakReference<RalteVioView>>();
    private static final String RALTEVIO_PREFS = "RalteVioPrefs";
    private static final String PREFS_USER_ID = "UserID";
    private static SharedPreferences mPrefs;
    private static boolean isFlashEnabled = true;

    /**
     * Order matters here. checkForEmulator must run before beginChecking, which reads isEmulator.
     * initPrefs must run before loadUserId, which returns early while mPrefs is null.
     */
    public static void init(Context context) {
        if (mIsInitialized) {
            return;
        }
        mIsInitialized = true;

        RalteVioCacheManager.init(context);
        checkForEmulator();
        initPrefs(context);
        loadUserId();

        MediaSupportChecker.beginChecking(context);
    }

    private static void initPrefs(Context context) {
        mPrefs = context.getSharedPreferences(RALTEVIO_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Clears the whole preferences file, not only the user id key.
     */
    private static void clearPrefs() {
        if (mPrefs == null) {
            return;
        }
        mPrefs.edit().clear().commit();
    }

    private static void loadUserId() {
        if (mPrefs == null) {
            return;
        }
        mUserId = mPrefs.getString(PREFS_USER_ID, null);
        Log.v(TAG, "LOADED: UID=" + mUserId);
    }

    private static void saveUserId() {
        if (mPrefs == null) {
            return;
        }
        SharedPreferences.Editor edit = mPrefs.edit();

        edit.putString(PREFS_USER_ID, mUserId);
        boolean saved = edit.commit();

        if (saved) {
            Log.v(TAG, "SAVED: UID=" + mUserId);
        } else {
            Log.v(TAG, "SAVING FAILED");
        }
    }

    private static void checkForEmulator() {
        mIsEmulator = Build.PRODUCT.contains("sdk");
    }

    static boolean isEmulator() {
        return mIsEmulator;
    }

    static void waitForMediaCheck(RalteVioView ralteVioView) {
        synchronized (mAdViewsWaitingForFlashCheck) {
            mAdViewsWaitingForFlashCheck.add(new WeakReference<RalteVioView>(ralteVioView));
        }
    }

    static boolean isMediaCheckFinished() {
        return MediaSupportChecker.isCheckFinished();
    }

    static boolean isFlashSupported() {
        return isFlashEnabled && MediaSupportChecker.isFlashSupported();
    }

    static boolean isGifAnimationSupported() {
        return MediaSupportChecker.isGifAnimationSupported();
    }

    /**
     * Iterator.remove drops cleared references during iteration without a
     * ConcurrentModificationException. Entries whose views are still alive stay in the list, so a
     * later call notifies them again.
     */
    static void onMediaCheckFinished() {
        synchronized (mAdViewsWaitingForFlashCheck) {
            Iterator<WeakReference<RalteVioView>> it = mAdViewsWaitingForFlashCheck.iterator();
            RalteVioView adView;
            while (it.hasNext()) {
                adView = it.next().get();
                if (adView != null) {
                    adView.onMediaChecked();
                } else {
                    it.remove();
                }
            }
        }
    }

    static String getUserId() {
        return mUserId;
    }

    /**
     * Writes only on a real change. For example, setUserId("a") twice commits once, and
     * setUserId(null) clears preferences only if an id was set.
     */
    static void setUserId(String userId) {
        if (userId == null) {
            if (mUserId != null) {
                mUserId = null;
                clearPrefs();
            }
        } else if (!userId.equals(mUserId)) {
            mUserId = userId;
            saveUserId();
        }
    }

}
