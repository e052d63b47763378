// Stand-in for the GCM client library, which is not served: the receiver the manifest names for the
// GCM intents (GCMRegistrar.ACTION_REGISTRATION, ACTION_RECEIVE). It hands each one to the app's
// <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(service);
    }
}
