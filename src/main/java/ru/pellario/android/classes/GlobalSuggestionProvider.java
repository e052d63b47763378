/*
 * Serves company search suggestions as a content provider. query() accepts the search-suggestion
 * URIs and takes the search text from selectionArgs[0]. getSuggestions checks the text and a
 * stored database id, then runs a companylistv3 server request and blocks until it finishes. It
 * turns each returned company into a row of a MatrixCursor. GetCompaniesTask adapts the
 * callback-based VAPIServer.request to a Play Services Task through a TaskCompletionSource, so the
 * blocking Tasks.await can wait on it. Insert, delete and update throw
 * UnsupportedOperationException.
 */
package ru.pellario.android.classes;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.R;
import ru.pellario.android.VApplication;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.entity.CompanyItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class GlobalSuggestionProvider extends ContentProvider {

    // The authority for the provider.
    public static final String AUTHORITY = "ru.pellario.android.GlobalSuggestionProvider";

    // The content URI for this provider.
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/suggestions");

    // The mime type returned by this provider.
    public static final String RECORDS_MIME_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.pellario.search";
    public static final String RECORD_MIME_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.pellario.search";

    // The match code for search suggestion queries.
    private static final int SEARCH_SUGGEST = 2;


    // The UriMatcher.
    private static final UriMatcher sURIMatcher = makeUriMatcher();

    /**
     * Initializes the content provider when it is created.
     */
    @Override
    public boolean onCreate() {
        // Nothing to prepare; each query builds its own request.
        return true;
    }

    /**
     * Continuation that reads the search text from the previous task and returns a task completed
     * by the server callback. Each instance owns one TaskCompletionSource, so getSuggestions
     * creates a new instance per query.
     */
    private class GetCompaniesTask implements Continuation<String , Task<List<CompanyItem>>> {
        /**
         * Completed by onError or onCompleted; the trySet calls ignore any later attempt once a
         * result or failure is set.
         */
        final TaskCompletionSource<List<CompanyItem>> tcs = new TaskCompletionSource<>();


        @Override
        public Task<List<CompanyItem>> then(@NonNull Task<String> task) throws Exception {
            // The request runs asynchronously, so then() returns the pending task at once instead
            // of the company list.
            VAPIServer.request(new AsyncConnectCallback(getContext()) {
                // Filled by onPrepare and handed to the task in onCompleted.
                List<CompanyItem> companyItems = new ArrayList<>();

                @Override
                public JsonObject getRequest() {
                    // May be null; the else branch below then sends zero coordinates.
                    GeoPoint gp = VApplication.getLocation();
                    VApplication app = (VApplication) getContext().getApplicationContext();

                    // Each parameter is a "key:value" string, added in the fixed order shown by
                    // the numbered comments.
                    final JsonArray parameters = new JsonArray();
                    JsonPrimitive primitive;
                    String s;

                    //0:
                    s = "catlist:1";
                    primitive = new JsonPrimitive(s);
                    parameters.add(primitive);

                    //1:
                    s = "cmplist:";
                    primitive = new JsonPrimitive(s);
                    parameters.add(primitive);

                    //2:
                    s = "city:" + app.getCurrentCityId();
                    primitive = new JsonPrimitive(s);
                    parameters.add(primitive);

                    //3:
                    if (gp != null) {
                        s = "lat:" + gp.getLat();
                        primitive = new JsonPrimitive(s);
                        parameters.add(primitive);
                        //4:
                        s = "lon:" + gp.getLon();
                        primitive = new JsonPrimitive(s);
                        parameters.add(primitive);
                    } else {
                        s = "lat:" + 0;
                        primitive = new JsonPrimitive(s);
                        parameters.add(primitive);
                        //4:
                        s = "lon:" + 0;
                        primitive = new JsonPrimitive(s);
                        parameters.add(primitive);
                    }

                    //5:
                    s = "name_like:" + task.getResult();
                    primitive = new JsonPrimitive(s);
                    parameters.add(primitive);

                    //6:
                    s = "add_routine:" + 0;
                    primitive = new JsonPrimitive(s);
                    parameters.add(primitive);

                    //7:
                    s = "filter:" + "WithLocation";
                    primitive = new JsonPrimitive(s);
                    parameters.add(primitive);

                    //8:
                    s = "limit:" + 10;
                    primitive = new JsonPrimitive(s);
                    parameters.add(primitive);

                    //9:
                    s = "page:" + 0;
                    primitive = new JsonPrimitive(s);
                    parameters.add(primitive);

                    //10:
                    s = "sort:" + "Name";
                    primitive = new JsonPrimitive(s);
                    parameters.add(primitive);

                    //11:
                    s = "addcase:" + 0;
                    primitive = new JsonPrimitive(s);
                    parameters.add(primitive);

                    //12:
                    s = "casecity:" + 0;
                    primitive = new JsonPrimitive(s);
                    parameters.add(primitive);

                    JsonObject object = new JsonObject();
                    object.addProperty("IdAuth", getAuthId());
                    object.addProperty("Request", "companylistv3");
                    object.addProperty("Platform", getPlatform());
                    object.add("Parameters", parameters);
                    object.addProperty("ApplicationType", 0);

                    return object;
                }

                @Override
                public void onError(String msg) {
                    Log.d("GlobalSuggesProvider", "onCreate onCancelled");
                    tcs.trySetException(new Exception(msg));
                }

                @Override
                public void onCompleted(JsonObject obj) {
                    Log.d("GlobalSuggesProvider", "onCreate onDataChange " + companyItems);
                    tcs.trySetResult(companyItems);
                }

                @Override
                protected void onPrepare(JsonObject obj) throws Exception {
                    // Cleared so the list holds only this response's companies.
                    companyItems.clear();

                    // Both arrays must be present; if either key is missing, get returns null and
                    // the next call throws.
                    JsonArray companies = obj.get("CompanyList").getAsJsonArray();
                    JsonArray companiesNet = obj.get("NetCompanyList").getAsJsonArray();

                    CompanyItem item;

                    // Regular companies come first and network companies after them, and the
                    // cursor rows keep that order.
                    for (int i = 0; i < companies.size(); i++) {
                        JsonObject company_obj = companies.get(i).getAsJsonObject();
                        item = new CompanyItem(company_obj);
                        companyItems.add(item);
                    }

                    for (int i = 0; i < companiesNet.size(); i++) {
                        JsonObject company_obj = companiesNet.get(i).getAsJsonObject();
                        item = new CompanyItem(company_obj);
                        companyItems.add(item);
                    }
                }

                @Override
                protected boolean needPrepare() {
                    return true;
                }
            });

            // The caller has to wait on this task separately to get the companies.
            return tcs.getTask();
        }
    }

    /**
     * Builds a cursor of company suggestions matching the query.
     */
    private Cursor getSuggestions(String query) {
        // Blocks the calling thread until the request finishes. Returns null for an empty query or
        // a non-positive database id. Otherwise returns a cursor, which has no rows if the request
        // fails.
        Log.v("GlobalSuggesProvider", "query " + query);

        // The database id comes from the default shared preferences and is 0 if it was never
        // stored.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        int databaseId = sharedPref.getInt("pref_database_id", 0);

        // Example: an empty query or a database id of 0 returns null; the query "ab" with id 5
        // goes on to the request.
        if (query.length() > 0 && databaseId > 0) {
            // Column order must match the order of the builder.add calls below: format, icon, text
            // 1, text 2, text 3, query, intent data id, _id.
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    SearchManager.SUGGEST_COLUMN_FORMAT,
                    SearchManager.SUGGEST_COLUMN_ICON_1,
                    SearchManager.SUGGEST_COLUMN_TEXT_1,
                    SearchManager.SUGGEST_COLUMN_TEXT_2,
                    "suggest_text_3",
                    SearchManager.SUGGEST_COLUMN_QUERY,
                    SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                    BaseColumns._ID,
            });

            try {
                GetCompaniesTask getCompaniesTask = new GetCompaniesTask();

                // continueWith without an executor runs then() on the main thread, which yields a
                // task of a task.
                Task<Task<List<CompanyItem>>> outerTask = Tasks.forResult(query).continueWith(getCompaniesTask);

                // The first await returns the inner task once then() has run. Tasks.await must not
                // be called on the main thread.
                Task<List<CompanyItem>> requestTask = Tasks.await(outerTask);

                // Waits for the server response; a failure set through trySetException makes this
                // throw, and the catch below handles it.
                Tasks.await(requestTask);

                Log.d("GlobalSuggesProvider", "onCreate result1 " + requestTask.getResult());

                for (CompanyItem ci : requestTask.getResult()) {
                    MatrixCursor.RowBuilder builder = cursor.newRow();
                    builder.add(Integer.valueOf(0));

                    builder.add(Integer.valueOf(R.drawable.ic_launcher));

                    builder.add(ci.getName());
                    // A network company shows its branch count in the second line; any other
                    // company shows its address.
                    builder.add(ci.isNetcompany() ? "Количество компаний " + ci.getFilialsCount() : ci.getAddress());
                    builder.add("");
                    builder.add((ci.isNetcompany() ? "content://netcompany/" : "content://company/") + ci.getId());
                    // The company id fills both the intent data id and _id columns.
                    builder.add(ci.getId()).add(ci.getId());
                }
            } catch (Exception e) {
                // On any failure the cursor is still returned, holding only rows added before the
                // failure, often none.
                e.printStackTrace();
            }

            return cursor;
        }

        return null;
    }

    private static UriMatcher makeUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = AUTHORITY;

        // to get definitions...
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY,
                SEARCH_SUGGEST);

        // to get suggestions...
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
                SEARCH_SUGGEST);
        return matcher;
    }

    /**
     * Handles query requests from clients.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Log.v("GlobalSuggesProvider", "uri " + uri.toString());


        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                // Only selectionArgs[0] is read; an empty array fails with an index exception
                // instead of this message.
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri: " + uri);
                }
                return getSuggestions(selectionArgs[0]);
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }


    /**
     * Returns the MIME type of search suggestion Uris.
     */
    @Override
    public String getType(@NonNull Uri uri) {
        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                // Both matched suggestion URIs report the standard suggestion MIME type.
                return SearchManager.SUGGEST_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    /**
     * Inserting is not supported.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    /**
     * Deleting is not supported.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Updating is not supported.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
