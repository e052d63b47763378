/*
 * Shows one featured item from the server on the home screen, with four tab buttons that each ask
 * for a different item type. Both onUpdate and the tab-button broadcasts reach loadData. loadData
 * draws a loading state with the chosen tab highlighted, reads the city id and image base URL from
 * the default shared preferences, and sends a "widget" request. The reply goes to dataLoaded,
 * which parses WidgetInfo and draws the text at once, then redraws when the image bitmap arrives.
 * updateWidget rebuilds the whole RemoteViews on each call and pushes it to the provider's
 * instances, and errors or a missing WidgetInfo show the error text instead.
 */
package ru.pellario.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.Cancellable;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ru.pellario.android.MainActivity;
import ru.pellario.android.R;
import ru.pellario.android.VApplication;
import ru.pellario.android.VUtils;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.ImgSize;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Implementation of App Widget functionality.
 */
public class NewsWidget extends AppWidgetProvider {

    /**
     * These action strings serve as broadcast actions for the tab buttons, and ACTION_WIDGET_CLICK
     * as the action of the activity intent; onReceive matches tabs with equals, so each tab value
     * must stay distinct.
     */
    public static String ACTION_WIDGET_CLICK = "ACTION_WIDGET_CLICK";
    public static String ACTION_WIDGET_TAB_0 = "ACTION_WIDGET_TAB_0";
    public static String ACTION_WIDGET_TAB_1 = "ACTION_WIDGET_TAB_1";
    public static String ACTION_WIDGET_TAB_2 = "ACTION_WIDGET_TAB_2";
    public static String ACTION_WIDGET_TAB_3 = "ACTION_WIDGET_TAB_3";

    /**
     * These keys name the query parameters on the click intent's data URI, which carry the item's
     * id and type.
     */
    public static String EXTRA_ID = "EXTRA_ID";
    public static String EXTRA_TYPE = "EXTRA_TYPE";

    /**
     * Both fields are filled in loadData before the request is sent, so getRequest and dataLoaded
     * see the current preference values.
     */
    String imagesUrl;
    int cityId = 0;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every update request loads tab 0, whichever tab was shown before.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        loadData(context, 0);
    }

    /**
     * Holds the most recent request so onDeleted can cancel it.
     */
    Cancellable cancellable = null;

    /**
     * Draws the loading state for tab type before any network work, so the highlight and progress
     * bar appear at once; the request is asynchronous and ends in onError or onCompleted.
     */
    private void loadData(final Context context, final int type){
        updateWidget(context, AppWidgetManager.getInstance(context), null, type);
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to city 0 and an empty image base URL when the preferences were never
        // written.
        cityId = mSharedPref.getInt("pref_database_id", 0);
        imagesUrl = mSharedPref.getString("pref_images_url", "");
        cancellable = VAPIServer.request(new AsyncConnectCallback(context) {
            @Override
            public JsonObject getRequest() {
                GeoPoint location = VApplication.getLocation();
                JsonArray parameters = new JsonArray();
                parameters.add(new JsonPrimitive("city:" + cityId));
                if(location != null){
                    parameters.add(new JsonPrimitive("lat:" + location.getLat()));
                    parameters.add(new JsonPrimitive("lon:" + location.getLon()));
                } else {
                    parameters.add(new JsonPrimitive("lat:" + 0));
                    parameters.add(new JsonPrimitive("lon:" + 0));
                }
                parameters.add(new JsonPrimitive("type:" + type));
                JsonObject request = new JsonObject();
                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Request", "widget");
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", parameters);
                request.addProperty("ApplicationType", 0);
                return request;
            }

            @Override
            public void onError(String errorMessage) {
                // Passing tab -1 with null info takes updateWidget's error branch, which replaces
                // the progress bar with the error text.
                updateWidget(context, AppWidgetManager.getInstance(context), null, -1);
            }

            @Override
            public void onCompleted(JsonObject jsonObject) {
                dataLoaded(context, jsonObject);
            }
        });
    }



    /**
     * Every listed key must be present in WidgetInfo, since each is read through get(...).getAs...
     * and a missing key gives null.
     */
    private void dataLoaded(final Context context, JsonObject data){

        // A missing or JSON null entry replaces the loading view drawn by loadData with the error text.
        if(data.get("WidgetInfo") == null || data.get("WidgetInfo").isJsonNull()) {
            updateWidget(context, AppWidgetManager.getInstance(context), null, -1);
            return;
        }
        JsonObject o = data.get("WidgetInfo").getAsJsonObject();
        final WidgetInfo widgetInfo = new WidgetInfo();
        widgetInfo.objId = o.get("ObjId").getAsInt();
        widgetInfo.dataType = o.get("DataType").getAsInt();
        widgetInfo.name = o.get("Name").getAsString();
        widgetInfo.category = o.get("Category").getAsString();
        widgetInfo.comment = o.get("Comment").getAsString();
        widgetInfo.imageId = o.get("ImageId").getAsInt();

        // The image loads asynchronously; its completion callback stores the bitmap and redraws
        // the full view, while failure or cancellation leave the text-only view in place.
        ImageLoader.getInstance().loadImage(VUtils.getImageUrl(imagesUrl, widgetInfo.imageId, ImgSize.SSlider), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                widgetInfo.bitmap = bitmap;
                updateWidget(context, AppWidgetManager.getInstance(context), widgetInfo, -1);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
        // Draws the text at once without waiting for the image.
        updateWidget(context, AppWidgetManager.getInstance(context), widgetInfo, -1);
    }

    /**
     * Rebuilds the widget from scratch on each call. tab is the tab being loaded (0 to 3) or -1
     * for a result; with -1, a non-null widgetInfo draws the item and null draws the error text. A
     * tab above 3 shows the progress bar with no tab selected.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, WidgetInfo widgetInfo, int tab){
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_news);

        // Each call rebinds the four plain buttons and resets everything to unselected with the
        // progress bar hidden, so the branches below only switch the chosen tab.
        views.setOnClickPendingIntent(R.id.button1, createPendingIntent(context, ACTION_WIDGET_TAB_0));
        views.setOnClickPendingIntent(R.id.button2, createPendingIntent(context, ACTION_WIDGET_TAB_1));
        views.setOnClickPendingIntent(R.id.button3, createPendingIntent(context, ACTION_WIDGET_TAB_2));
        views.setOnClickPendingIntent(R.id.button4, createPendingIntent(context, ACTION_WIDGET_TAB_3));
        views.setViewVisibility(R.id.button1, View.VISIBLE);
        views.setViewVisibility(R.id.button2, View.VISIBLE);
        views.setViewVisibility(R.id.button3, View.VISIBLE);
        views.setViewVisibility(R.id.button4, View.VISIBLE);
        views.setViewVisibility(R.id.buttonSel1, View.GONE);
        views.setViewVisibility(R.id.buttonSel2, View.GONE);
        views.setViewVisibility(R.id.buttonSel3, View.GONE);
        views.setViewVisibility(R.id.buttonSel4, View.GONE);
        views.setViewVisibility(R.id.progressBar, View.GONE);
        // A non-negative tab means data for that tab is being loaded
        if(tab > -1) {
            views.setViewVisibility(R.id.progressBar, View.VISIBLE);
            // Each tab has a plain button and a "Sel" variant, and selecting a tab swaps their
            // visibility.
            if (tab == 0) {
                views.setViewVisibility(R.id.button1, View.GONE);
                views.setViewVisibility(R.id.buttonSel1, View.VISIBLE);
            }
            else if (tab == 1) {
                views.setViewVisibility(R.id.button2, View.GONE);
                views.setViewVisibility(R.id.buttonSel2, View.VISIBLE);
            }
            else if (tab == 2) {
                views.setViewVisibility(R.id.button3, View.GONE);
                views.setViewVisibility(R.id.buttonSel3, View.VISIBLE);
            }
            else if (tab == 3) {
                views.setViewVisibility(R.id.button4, View.GONE);
                views.setViewVisibility(R.id.buttonSel4, View.VISIBLE);
            }
        } else {
            if(widgetInfo != null) {
                Intent clickIntent = new Intent(context, MainActivity.class);
                clickIntent.setAction(ACTION_WIDGET_CLICK);
                // The id and type go into a query on a "data" scheme URI; for id 42 and type 1
                // this builds "data:?EXTRA_ID=42&EXTRA_TYPE=1".
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("data");
                builder.appendQueryParameter(EXTRA_ID, String.valueOf(widgetInfo.objId));
                builder.appendQueryParameter(EXTRA_TYPE, String.valueOf(widgetInfo.dataType));
                clickIntent.setData(builder.build());
                // With request code 0 and FLAG_UPDATE_CURRENT, a matching pending activity intent
                // that already exists is updated with this item's data.
                views.setOnClickPendingIntent(R.id.ivEvent, PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                views.setViewVisibility(R.id.tvError, View.GONE);

                // The selected tab comes from the item's dataType reported by the server, not from
                // the button pressed, and a dataType outside 0 to 3 leaves all tabs unselected.
                // The selected view gets the same action, so tapping it reloads that tab.
                if (widgetInfo.dataType == 0) {
                    views.setViewVisibility(R.id.button1, View.GONE);
                    views.setViewVisibility(R.id.buttonSel1, View.VISIBLE);
                    views.setOnClickPendingIntent(R.id.buttonSel1, createPendingIntent(context, ACTION_WIDGET_TAB_0));
                }
                else if (widgetInfo.dataType == 1) {
                    views.setViewVisibility(R.id.button2, View.GONE);
                    views.setViewVisibility(R.id.buttonSel2, View.VISIBLE);
                    views.setOnClickPendingIntent(R.id.buttonSel2, createPendingIntent(context, ACTION_WIDGET_TAB_1));
                }
                else if (widgetInfo.dataType == 2) {
                    views.setViewVisibility(R.id.button3, View.GONE);
                    views.setViewVisibility(R.id.buttonSel3, View.VISIBLE);
                    views.setOnClickPendingIntent(R.id.buttonSel3, createPendingIntent(context, ACTION_WIDGET_TAB_2));
                }
                else if (widgetInfo.dataType == 3) {
                    views.setViewVisibility(R.id.button4, View.GONE);
                    views.setViewVisibility(R.id.buttonSel4, View.VISIBLE);
                    views.setOnClickPendingIntent(R.id.buttonSel4, createPendingIntent(context, ACTION_WIDGET_TAB_3));
                }
                views.setTextViewText(R.id.tvName, widgetInfo.name);
                views.setTextViewText(R.id.tvCategory, widgetInfo.category);
                views.setTextViewText(R.id.tvLabel, widgetInfo.comment);
                // Without a bitmap the image view keeps the layout's own content, because this
                // RemoteViews is new and holds no earlier bitmap.
                if(widgetInfo.bitmap != null) {
                    views.setImageViewBitmap(R.id.ivEvent, widgetInfo.bitmap);
                }
            } else {
                views.setViewVisibility(R.id.tvError, View.VISIBLE);
                views.setViewVisibility(R.id.progressBar, View.GONE);
            }
        }

        // The update goes to all instances of this provider, so every placed widget shows the same
        // tab and item.
        appWidgetManager.updateAppWidget(new ComponentName(context, NewsWidget.class), views);
    }

    /**
     * The intent is a broadcast back to this provider; the four tab intents differ only by action,
     * which keeps their PendingIntents distinct even with request code 0.
     */
    private static PendingIntent createPendingIntent(Context context, String actionName) {
        Intent intent = new Intent(context, NewsWidget.class);
        intent.setAction(actionName);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches none of the tabs, because equals is called on the constant.
        String action = intent.getAction();

        if (ACTION_WIDGET_TAB_0.equals(action)) {
            loadData(context, 0);
        }
        if (ACTION_WIDGET_TAB_1.equals(action)) {
            loadData(context, 1);
        }
        if (ACTION_WIDGET_TAB_2.equals(action)) {
            loadData(context, 2);
        }
        if (ACTION_WIDGET_TAB_3.equals(action)) {
            loadData(context, 3);
        }
        // super.onReceive still runs, so the system's update and delete broadcasts reach onUpdate
        // and onDeleted.
        super.onReceive(context, intent);
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // The request is cancelled only if it is still running.
        if(cancellable != null && !cancellable.isCancelled())
            cancellable.cancel();
    }

    /**
     * Holds one parsed item; bitmap stays null until the image callback fills it.
     */
    private static class WidgetInfo{
        public int objId;
        public int dataType;
        public String name;
        public String category;
        public String comment;
        public int imageId;
        public Bitmap bitmap;
    }
}
