// Stand-in for the GCM client library, which is not served: keeps the registration state in the
// app's SharedPreferences and contacts no server. register only records the sender ids; an id arrives
// when an ACTION_REGISTRATION intent with EXTRA_REGISTRATION_ID reaches the app's GCMBaseIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public final class GCMRegistrar {
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private static final String TAG = "GCMRegistrar";
    private static final String PREFS = "gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_SENDERS = "senderIds";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** The stand-in runs on any device. */
    public static void checkDevice(Context context) {
    }

    /** The stand-in needs nothing from the manifest. */
    public static void checkManifest(Context context) {
    }

    public static void register(Context context, String... senderIds) {
        Log.i(TAG, "register " + TextUtils.join(",", senderIds) + ": no GCM server here");
        prefs(context).edit().putString(KEY_SENDERS, TextUtils.join(",", senderIds)).apply();
    }

    public static void unregister(Context context) {
        prefs(context).edit().remove(KEY_REG_ID).remove(KEY_SENDERS).apply();
    }

    /** The registration id, "" while not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId).apply();
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).apply();
    }

    /** Nothing to release: the stand-in registers no receiver. */
    public static void onDestroy(Context context) {
    }

    private static SharedPreferences prefs(Context context) {
        Context app = context.getApplicationContext();
        return (app != null ? app : context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
