package ru.pellario.android;

import android.app.Application;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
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
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vk.sdk.VKSdk;

import java.util.Arrays;
import java.util.List;

import ru.ok.android.sdk.Odnoklassniki;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.auth.AuthFragment;
import ru.pellario.android.classes.BackgroundSender;
import ru.pellario.android.classes.ReportAction;
import ru.pellario.android.entity.CityItem;
import ru.raltevio.android.RalteVioData;
import ru.raltevio.android.RalteVioView;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * The application: start-up that nothing else does (image loader, local database, social SDKs, the
 * publish queue), the signed-in user, the current city, the location and the analytics tracker.
 */
public class VApplication extends Application {

    public static final String[] VK_PERMISSIONS = new String[]{"friends", "wall", "photos", "offline"};
    public static final List<String> FB_READ_PERMISSIONS = Arrays.asList("public_profile", "email", "user_friends");

    /**
     * Categories whose offers the home screen and the categories count: food, clubs, rest, kids.
     */
    private static final int[] SHOWCASE_CATEGORIES = new int[]{5, 9, 30000, 4};

    private static VApplication instance;
    private static GeoPoint location;

    private Tracker tracker;
    private LocationManager locationManager;
    private boolean checkCity = true;
    private boolean firstStart = true;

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

    /**
     * Start-up that needs the permissions the splash asks for (it calls this once they are
     * granted): location updates and, for a chosen city, the push registration, the city's start
     * banner and the ids of its actual offers and articles.
     */
    public void initialize() {
        startRequestLocation();
        if (getCurrentCityId() > 0) {
            GCMUtilities.init(this, null);
            updateBannerData();
            syncActualIds();
        }
    }

    /**
     * The host of an outside service that the code names itself (res/values/services.xml): the setting
     * "pref_" + its resource name where one is stored (a stand-in on this machine), else the given URL.
     */
    public static String getServiceUrl(Context context, int urlRes) {
        String key = "pref_" + context.getResources().getResourceEntryName(urlRes);
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, context.getString(urlRes));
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

    /**
     * True when signed in; otherwise the sign-in screen is opened over the current one.
     */
    public static boolean isUserLoggedIn(Context context, FragmentManager fragmentManager) {
        if (!TextUtils.isEmpty(getAuthId(context)))
            return true;
        fragmentManager.beginTransaction()
                .replace(R.id.container, AuthFragment.newInstance())
                .addToBackStack(null)
                .commit();
        return false;
    }

    /**
     * True when the Odnoklassniki SDK holds an access token.
     */
    public static boolean isOdnoklassnikiLoginIn(Context context) {
        return Odnoklassniki.hasInstance() && !TextUtils.isEmpty(Odnoklassniki.getInstance().getMAccessToken());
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

    /**
     * True until the splash has run once in this process, so each start of the app shows the city's start
     * banner.
     */
    public boolean isFirstStart() {
        return firstStart;
    }

    public void setFirstStart(boolean firstStart) {
        this.firstStart = firstStart;
    }

    /**
     * Loads the current city's start banner data and keeps its image URL and timeout in
     * city_banners, with the image in the image loader's disk cache, so the splash can show the
     * banner when its data cannot be loaded (SplashScreenActivity.tryLoadLocalBanner).
     */
    public void updateBannerData() {
        final int cityId = getCurrentCityId();
        CityItem city = SqlHelper.getCity(this, cityId);
        if (TextUtils.isEmpty(city.banerStartUrl))
            return;
        try {
            RalteVioView banner = new RalteVioView(this);
            banner.setOnDataLoadedListener(new RalteVioView.OnDataLoadedListener() {
                @Override
                public boolean onDataLoaded(RalteVioView view) {
                    RalteVioData data = view.getRalteVioData();
                    String url = data == null ? null : data.getStaticBannerUrl();
                    if (!TextUtils.isEmpty(url)) {
                        SqlHelper.setCityBanner(VApplication.this, cityId, "name", url);
                        SqlHelper.setCityBanner(VApplication.this, cityId, "timeout", String.valueOf(data.getTimeOut()));
                        ImageLoader.getInstance().loadImage(url, null);
                    }
                    // true: the view itself loads no image, it is never shown
                    return true;
                }
            });
            banner.setBannerUrl(city.banerStartUrl);
            banner.loadBannerData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the ids of the current city's actual offers (per category of SHOWCASE_CATEGORIES),
     * breakfasts (type 0), business lunches (type 1), guides (article type 0) and new places
     * (article type 1); ids not seen before count as new until read. The home screen hears of
     * each update through the package's ".UPDATE_HOME" broadcast.
     */
    public void syncActualIds() {
        final int cityId = getCurrentCityId();
        if (cityId == 0)
            return;
        for (final int category : SHOWCASE_CATEGORIES) {
            syncIds("showcaselist", new String[]{"cid:" + category, "city:" + cityId}, cityId, new IdsSaver("Company") {
                @Override
                void save(Integer[] ids, Integer[] companyIds) {
                    SqlHelper.saveShowcases(VApplication.this, category, ids, companyIds);
                }
            });
        }
        syncIds("getactualfoodlist", new String[]{"type:0", "city:" + cityId}, cityId, new IdsSaver("CompanyId") {
            @Override
            void save(Integer[] ids, Integer[] companyIds) {
                SqlHelper.saveBreakfasts(VApplication.this, ids, companyIds);
            }
        });
        syncIds("getactualfoodlist", new String[]{"type:1", "city:" + cityId}, cityId, new IdsSaver("CompanyId") {
            @Override
            void save(Integer[] ids, Integer[] companyIds) {
                SqlHelper.saveBusinessLunchs(VApplication.this, ids, companyIds);
            }
        });
        for (final int type : new int[]{0, 1}) {
            syncIds("getarticles_v1", new String[]{"type:" + type, "city:" + cityId, "limit:0", "short:1"}, cityId, new IdsSaver(null) {
                @Override
                void save(Integer[] ids, Integer[] companyIds) {
                    SqlHelper.saveArticles(VApplication.this, ids, type);
                }
            });
        }
    }

    /**
     * Saves the "Id" of each item of a response's "List" with its company id field, if any.
     */
    private abstract static class IdsSaver {
        final String companyField;

        IdsSaver(String companyField) {
            this.companyField = companyField;
        }

        abstract void save(Integer[] ids, Integer[] companyIds);
    }

    private void syncIds(final String request, final String[] parameters, final int cityId, final IdsSaver saver) {
        VAPIServer.request(new AsyncConnectCallback(this) {
            @Override
            public JsonObject getRequest() {
                JsonArray jsonParameters = new JsonArray();
                for (String parameter : parameters)
                    jsonParameters.add(new JsonPrimitive(parameter));

                JsonObject result = new JsonObject();
                result.addProperty("IdAuth", getAuthId());
                result.addProperty("Request", request);
                result.addProperty("Platform", getPlatform());
                result.add("Parameters", jsonParameters);
                result.addProperty("ApplicationType", 0);
                return result;
            }

            @Override
            protected boolean needPrepare() {
                return true;
            }

            @Override
            protected void onPrepare(JsonObject response) throws Exception {
                // The city may have changed meanwhile: its ids are not mixed in.
                if (cityId != getCurrentCityId())
                    return;
                JsonArray list = response.get("List").getAsJsonArray();
                Integer[] ids = new Integer[list.size()];
                Integer[] companyIds = new Integer[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    JsonObject item = list.get(i).getAsJsonObject();
                    ids[i] = item.get("Id").getAsInt();
                    companyIds[i] = saver.companyField != null ? item.get(saver.companyField).getAsInt() : 0;
                }
                saver.save(ids, companyIds);
            }

            @Override
            public void onCompleted(JsonObject json) {
                sendBroadcast(new Intent(getPackageName() + ".UPDATE_HOME"));
            }

            @Override
            public void onError(String error) {
            }
        });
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
