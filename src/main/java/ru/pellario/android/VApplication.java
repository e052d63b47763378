package ru.pellario.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vk.sdk.VKSdk;

import java.util.Arrays;
import java.util.List;

import ru.ok.android.sdk.Odnoklassniki;
import ru.pellario.android.classes.BackgroundSender;
import ru.pellario.android.classes.ReportAction;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * The application: start-up that nothing else does (image loader, local database, social SDKs, the
 * publish queue), the signed-in user, the current city, the location and the analytics tracker.
 */
public class VApplication extends Application {

    public static final String[] VK_PERMISSIONS = new String[]{"friends", "wall", "photos", "offline"};
    public static final List<String> FB_READ_PERMISSIONS = Arrays.asList("public_profile", "email", "user_friends");

    private static VApplication instance;
    private static GeoPoint location;

    private Tracker tracker;
    private LocationManager locationManager;
    private boolean checkCity = true;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location l) {
            location = new GeoPoint(l.getLatitude(), l.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build());

        SqlManager sql = new SqlManager(this);
        synchronized (SqlManager.class) {
            try {
                sql.openDataBase();
                SqlHelper.onUpgrade(sql);
            } finally {
                sql.close();
            }
        }

        VKSdk.initialize(this);
        FacebookSdk.sdkInitialize(this);
        Odnoklassniki.createInstance(this, getString(R.string.odnoklassniki_app_id), getString(R.string.odnoklassniki_app_key));

        BackgroundSender.getInstance(this).restoreTasks();
    }

    /**
     * Host of the app's API server, a setting (R.string.api_address) that points at this machine.
     */
    public static String getApiAddress() {
        return instance.getString(R.string.api_address);
    }

    public static String getAuthId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_auth_id", "");
    }

    public static boolean isOffline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }

    /**
     * Shows a message when there is no connection; true means the caller stops.
     */
    public static boolean checkOffline(Context context) {
        boolean offline = isOffline(context);
        if (offline) {
            Toast.makeText(context, R.string.no_connection, Toast.LENGTH_LONG).show();
        }
        return offline;
    }

    /**
     * The last known location, or null while none is known.
     */
    public static GeoPoint getLocation() {
        return location;
    }

    public static void setYandexLocation(GeoPoint point) {
        location = point;
    }

    /**
     * Link to an object (company, event, article, offer) on the site.
     */
    public static String getObjectLink(int id) {
        return instance.getString(R.string.object_link, id);
    }

    public static String getShareText(String text, int id) {
        return text + "\n" + getObjectLink(id);
    }

    public static String getRecomendedText(String name, int id) {
        return instance.getString(R.string.recomended_text, name) + "\n" + getObjectLink(id);
    }

    /**
     * Reports a user's action on a company's profile to analytics.
     */
    public static void profileReport(Context context, String companyName, int companyId, ReportAction action, String value) {
        ((VApplication) context.getApplicationContext()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Профиль").setAction(action.getAction())
                .setLabel(companyId + "_" + companyName + (value == null ? "" : "_" + value))
                .setValue(companyId).build());
    }

    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return tracker;
    }

    public int getCurrentCityId() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_database_id", 0);
    }

    public String getCurrentCity() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("pref_database_name", "");
    }

    public boolean isUserLoggedIn() {
        return !TextUtils.isEmpty(getAuthId(this));
    }

    public static boolean isTaxiLoggedIn(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return !TextUtils.isEmpty(preferences.getString("pref_taxi_phone", ""))
                && !TextUtils.isEmpty(preferences.getString("pref_taxi_pass", ""));
    }

    public boolean isCheckCity() {
        return checkCity;
    }

    public void setCheckCity(boolean checkCity) {
        this.checkCity = checkCity;
    }

    public boolean isFirstStart() {
        return SqlHelper.getParam(this, "first_start", true, Boolean.class);
    }

    public void setFirstStart(boolean firstStart) {
        SqlHelper.setParam(this, "first_start", firstStart, Boolean.class);
    }

    public static boolean geoLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!enabled) {
            Toast.makeText(context, R.string.no_geolocation, Toast.LENGTH_LONG).show();
        }
        return enabled;
    }

    /**
     * Listens for location updates while "pref_use_gps" is on (the default).
     */
    public void startRequestLocation() {
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_use_gps", true)) return;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && location == null) {
                    locationListener.onLocationChanged(last);
                }
                locationManager.requestLocationUpdates(provider, 60000, 100, locationListener);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void stopRequestLocation() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }
}
