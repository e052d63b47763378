package ru.pellario.android;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric takes this in place of VApplication in every test: Robolectric answers a bind to a missing
 * service with a null binder, where a device without Google Play services refuses it, and the Facebook SDK's
 * advertising-id lookup would fail on that binder.
 */
public class TestVApplication extends VApplication {
    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
