/*
 * Shows a list of food offers from the server for the current city: breakfasts when type is 0,
 * otherwise business lunches, optionally limited to a given set of item ids. onCreateView wires up
 * the views and either rebuilds from the cached lastResponse or calls refreshInternal.
 * refreshInternal sends a getactualfoodlist request; its onPrepare step tags each entry with an
 * isNew flag from SqlHelper, and onCompleted hands the response to dataLoaded, which builds
 * FoodListItem objects, orders them and installs a FoodListAdapter. The quick-action sort buttons
 * change sortFlag and re-run dataLoaded on the cached response. A map opened from the options menu
 * reports company ids back through onActivityResult, which opens one item or a filtered copy of
 * this fragment.
 */
package ru.pellario.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aldelia.raja.popup.ActionItem;
import com.aldelia.raja.popup.QuickAction;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentAction;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.ImgSize;
import ru.pellario.android.classes.ScaleImageLoadingListener;
import ru.pellario.android.entity.FirmInfo;
import ru.pellario.android.entity.FoodListItem;
import ru.pellario.android.entity.SpecialItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class FoodsListFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, IFragmentMenu, IFragmentAction {

    public static final String TAG = "FoodsListFragment";

    /**
     * Argument keys for the type and the optional id filter; REQUEST_MAP is the request code that
     * onActivityResult checks for results coming back from MapFragment.
     */
    private static final String ARG_TYPE = "type_id";
    private static final String ARG_IDS = "ids";
    private static final int REQUEST_MAP = 2000;

    VApplication app;
    SwipeRefreshLayout swipeRefreshLayout;
    ListView lvObjects;
    ProgressBar pbLoading;
    QuickAction quickAction;
    int type;
    int[] ids;
    /**
     * Passed to QuickAction only on the first initializeAction call, then cleared, so the popup
     * built when the view is recreated gets false.
     */
    boolean animate = true;
    /**
     * 1 means the "Новые" choice and 4 means "Рядом". Only 4 makes dataLoaded sort; with 1 the
     * list keeps the new-items-first order built while parsing.
     */
    int sortFlag = 4;
    /**
     * Items currently in the adapter, after filtering and ordering. onRefresh, the map menu and
     * onActivityResult all read it.
     */
    List<SpecialItem> objectsList = new ArrayList<>();
    /**
     * Last server answer with isNew flags added. It survives view recreation, so coming back from
     * the back stack or switching the sort rebuilds the list without a new request.
     */
    JsonObject lastResponse = null;
    String imagesUrl;

    public static Fragment newInstance(int type) {
        return newInstance(type, null);
    }

    /**
     * A null ids array means no filter: containsId then accepts every item.
     */
    public static Fragment newInstance(int type, int[] ids) {
        Fragment fragment = new FoodsListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putIntArray(ARG_IDS, ids);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.categories_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever views the container already holds before this fragment's layout is
        // inflated into it.
        container.removeAllViews();
        View view = inflater.inflate(R.layout.showcase_list_layout, container, false);
        app = (VApplication) getActivity().getApplication();
        // The arguments are read again on every view creation, so type and ids always match the
        // instance's arguments.
        type = getArguments().getInt(ARG_TYPE);
        ids = getArguments().getIntArray(ARG_IDS);
        imagesUrl = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_images_url", "");
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swlShowcases);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);
        lvObjects = (ListView) view.findViewById(R.id.lvShowcases);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        // The footer is added as not selectable, so item clicks never reach the listener below
        // with the footer's null data.
        lvObjects.addFooterView(inflater.inflate(R.layout.empty_list_view, null, false), null, false);
        lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the tapped item read in the table that matches type, then replaces this
                // fragment with its details on the back stack; on Back, lastResponse lets the list
                // rebuild without a reload.
                FoodListItem specialItem = (FoodListItem) parent.getItemAtPosition(position);
                if (type == 0) {
                    SqlHelper.setReadBreakfasts(getActivity(), specialItem.id, null);
                } else {
                    SqlHelper.setReadBusinessLunchs(getActivity(), specialItem.id, null);
                }
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container, FoodFragment.newInstance(specialItem.id, specialItem.brief));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        // initializeAction returns early when btnMain is not found, so the list still works
        // without the sort popup.
        initializeAction((ImageView) VUtils.findInCoordinatorLayout(container, R.id.btnMain));
        if (lastResponse != null) {
            dataLoaded(lastResponse);
        } else {
            refreshInternal();
        }

        return view;
    }

    @Override
    public void initializeAction(ImageView action) {
        if (action == null) {
            return;
        }

        action.setVisibility(View.VISIBLE);
        // A new QuickAction is built on every call. Each item's selected state comes from
        // VUtils.checkBits on sortFlag with mask 1 or 4.
        quickAction = new QuickAction(getActivity(), action, R.drawable.ic_round_button_ok, R.drawable.ic_round_button, animate);

        animate = false;
        quickAction.addActionItem(new ActionItem(R.drawable.ic_sort_rating_active, "Новые", R.drawable.ic_sort_rating_active, R.drawable.ic_sort_rating_disable, false, VUtils.checkBits(sortFlag, 1)));
        quickAction.addActionItem(new ActionItem(R.drawable.ic_sort_name_active, "Рядом", R.drawable.ic_sort_name_active, R.drawable.ic_sort_name_disable, false, VUtils.checkBits(sortFlag, 4)));

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {

                // Action items are keyed by their drawable resource id, and the same ids arrive as
                // actionId below. The null checks tolerate a lookup that finds nothing.
                ActionItem ratingItem = source.getActionItemById(R.drawable.ic_sort_rating_active);
                ActionItem nameItem = source.getActionItemById(R.drawable.ic_sort_name_active);

                switch (actionId) {
                    case R.drawable.ic_sort_rating_active: {
                        sortFlag = 1;

                        if (ratingItem != null) {
                            ratingItem.setSelected(true);
                        }
                        if (nameItem != null) {
                            nameItem.setSelected(false);
                        }
                        break;
                    }
                    case R.drawable.ic_sort_name_active: {
                        sortFlag = 4;

                        if (ratingItem != null) {
                            ratingItem.setSelected(false);
                        }
                        if (nameItem != null) {
                            nameItem.setSelected(true);
                        }
                        break;
                    }
                }

                // Sorting is redone locally on the cached response; a request is sent only when
                // nothing has loaded yet.
                if (lastResponse != null) {
                    dataLoaded(lastResponse);
                } else {
                    refreshInternal();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Collects the ids of every row now shown and passes them, with 0 as the single id, to the
        // same SqlHelper read-marking call used for one item on click.
        Integer[] shownIds = new Integer[objectsList.size()];
        for (int i = 0; i < objectsList.size(); i++) {
            shownIds[i] = objectsList.get(i).id;
        }
        if (type == 0) {
            SqlHelper.setReadBreakfasts(getActivity(), 0, shownIds);
        } else {
            SqlHelper.setReadBusinessLunchs(getActivity(), 0, shownIds);
        }
        // Reload one second after the swipe. The spinner is switched off when the answer or an
        // error arrives, or at once if refreshInternal throws.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                try {
                    refreshInternal();
                } catch (RuntimeException e) {
                    swipeRefreshLayout.setRefreshing(false);
                    throw e;
                }
            }

        }, 1000);
    }

    /**
     * The only place that asks the server for the list. The result flows through onPrepare, then
     * onCompleted into dataLoaded, or into onError.
     */
    private void refreshInternal() {
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {

            @Override
            public JsonObject getRequest() {
                JsonArray jsonArray = new JsonArray();
                // Parameters are sent as "key:value" strings, here the list type and the current
                // city id.
                jsonArray.add(new JsonPrimitive("type:" + type));
                jsonArray.add(new JsonPrimitive("city:" + app.getCurrentCityId()));

                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("IdAuth", getAuthId());
                jsonObject.addProperty("Request", "getactualfoodlist");
                jsonObject.addProperty("Platform", getPlatform());
                jsonObject.add("Parameters", jsonArray);
                jsonObject.addProperty("ApplicationType", 0);
                return jsonObject;
            }

            @Override
            public void onError(String error) {
                // The answer can arrive after the fragment is detached. Returning then avoids a
                // Toast with no context and changes to a view that is no longer shown.
                if (getActivity() == null) {
                    return;
                }

                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                pbLoading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            protected void onPrepare(JsonObject data) throws Exception {
                // Writes an "isNew" property into each entry of the response itself, so both
                // dataLoaded and any later reuse of lastResponse can read it; needPrepare
                // returning true below enables this step.
                JsonArray jsonArray = data.get("List").getAsJsonArray();
                for (int step = 0; step < jsonArray.size(); ++step) {
                    if (getActivity() == null) {
                        return;
                    }
                    JsonObject jsonObject = jsonArray.get(step).getAsJsonObject();
                    int itemId = jsonObject.get("Id").getAsInt();
                    jsonObject.addProperty("isNew", (type == 0) ? SqlHelper.isNewBreakfast(getContext(), itemId)
                            : SqlHelper.isNewBusinessLunch(getContext(), itemId));
                }
            }

            @Override
            public void onCompleted(JsonObject object) {
                if (getActivity() == null) {
                    return;
                }

                swipeRefreshLayout.setRefreshing(false);
                dataLoaded(object);
            }

            @Override
            protected boolean needPrepare() {
                return true;
            }
        });
    }

    private void dataLoaded(JsonObject response) {
        // Stored before the activity check, so an answer that arrives while detached is still used
        // when onCreateView runs again.
        lastResponse = response;
        if (getActivity() == null) {
            return;
        }

        // The location may be null; items then keep their default distance.
        GeoPoint geoPoint = VApplication.getLocation();
        List<SpecialItem> tempList = new ArrayList<>();
        int insertIndex = 0;
        JsonArray jsonArray = response.get("List").getAsJsonArray();
        for (int step = 0; step < jsonArray.size(); ++step) {
            JsonObject jsonObject = jsonArray.get(step).getAsJsonObject();
            if (getActivity() == null) {
                return;
            }
            FoodListItem item = new FoodListItem();
            item.id = jsonObject.get("Id").getAsInt();
            // Entries outside the id filter are skipped entirely and never parsed.
            if (containsId(item.id)) {
                item.imageId = jsonObject.get("ImageId").getAsInt();
                item.companyId = jsonObject.get("CompanyId").getAsInt();
                item.price = jsonObject.get("Price").getAsString();
                item.brief = jsonObject.get("Brief").getAsString();
                item.text = jsonObject.get("Text").getAsString();
                item.cookingTime = jsonObject.get("CookingTime").getAsInt();
                item.timeFrom = jsonObject.get("TimeFrom").getAsString();
                item.timeTo = jsonObject.get("TimeTo").getAsString();
                item.forNetCompany = jsonObject.get("ForNetCompany").getAsBoolean();
                item.firmInfo = new FirmInfo(jsonObject.get("Firm").getAsJsonObject());
                item.isNew = jsonObject.get("isNew").getAsBoolean();
                if (geoPoint != null) {
                    item.distance = item.firmInfo.getDistanceFor(geoPoint);
                }
                // new items go to the top of the list, keeping their order
                if (item.isNew) {
                    // Example: entries A, B, C, D with isNew false, true, false, true. A is
                    // appended, B goes to index 0 and D to index 1, giving B, D, A, C.
                    tempList.add(insertIndex++, item);
                } else {
                    tempList.add(item);
                }
            }
        }

        if (getActivity() == null) {
            return;
        }

        // With sortFlag 1 no sort runs, so the new-first order from the loop above stays in place.
        if (sortFlag == 4) {
            Collections.sort(tempList, new SpecialItem.SpecialComparator(sortFlag));
        }

        // The list is replaced, not edited, and a fresh adapter is set, so the rows always match
        // objectsList.
        objectsList = tempList;
        lvObjects.setAdapter(new FoodListAdapter(getActivity(), objectsList, type, imagesUrl));

        pbLoading.setVisibility(View.GONE);
    }

    /**
     * Linear search of the filter. A null filter accepts everything; an empty array accepts
     * nothing, so the list comes out empty.
     */
    private boolean containsId(int id) {
        if (ids == null) {
            return true;
        }
        for (int step : ids) {
            if (step == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static nested class, so it holds no reference to the fragment; type and imagesUrl are copied
     * in through the constructor.
     */
    private static class FoodListAdapter extends ArrayAdapter<SpecialItem> {

        int type;
        String imagesUrl;

        FoodListAdapter(Context context, List<SpecialItem> objects, int type, String imagesUrl) {
            super(context, R.layout.showcase_list_item2, objects);
            this.type = type;
            this.imagesUrl = imagesUrl;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            FoodListItem specialItem = (FoodListItem) getItem(position);
            // Reuses the recycled row when the ListView supplies one and inflates a new row
            // otherwise.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.showcase_list_item2, null);
            }
            if (specialItem != null) {
                if (type == 0) {
                    // Every row that gets drawn is marked read in SqlHelper. The "new" badge still
                    // follows the item's isNew value, so it only disappears after the next load.
                    SqlHelper.setReadBreakfasts(getContext(), specialItem.id, null);
                } else {
                    SqlHelper.setReadBusinessLunchs(getContext(), specialItem.id, null);
                }
                TextView tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
                TextView tvMark = (TextView) convertView.findViewById(R.id.tvMark);
                ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
                TextView tvPlace = (TextView) convertView.findViewById(R.id.tvPlace);
                TextView tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
                TextView tvOldPrice = (TextView) convertView.findViewById(R.id.tvOldPrice);
                TextView tvCategory = (TextView) convertView.findViewById(R.id.tvCategory);
                // The time range is hidden when either end is empty or exactly "00:00:00". For
                // example, "08:00:00" and "11:30:00" are shown in HH:mm form as "С 08:00 по
                // 11:30".
                if (TextUtils.isEmpty(specialItem.timeFrom) || TextUtils.isEmpty(specialItem.timeTo)
                        || "00:00:00".equals(specialItem.timeFrom) || "00:00:00".equals(specialItem.timeTo)) {
                    tvCategory.setVisibility(View.GONE);
                } else {
                    tvCategory.setVisibility(View.VISIBLE);
                    tvCategory.setText(String.format("С %s по %s", VUtils.convertDateFormat(specialItem.timeFrom, "HH:mm:ss", "HH:mm"),
                            VUtils.convertDateFormat(specialItem.timeTo, "HH:mm:ss", "HH:mm")));
                }
                tvDescription.setText(specialItem.brief);
                tvMark.setVisibility(specialItem.isNew ? View.VISIBLE : View.GONE);
                tvPlace.setText(specialItem.firmInfo.getName());
                try {
                    // A whole-number price such as "250" becomes "250 руб."; a value parseInt
                    // rejects, such as "250.50", is shown exactly as received.
                    tvPrice.setText(String.format("%d руб.", Integer.parseInt(specialItem.price)));
                } catch (Exception e) {
                    tvPrice.setText(specialItem.price);
                }

                // the old-price field shows the cooking time here
                if (specialItem.cookingTime != 0) {
                    tvOldPrice.setVisibility(View.VISIBLE);
                    // Example: a cookingTime of 15 gives "До 15 минут"; a value of 0 hides the
                    // field.
                    tvOldPrice.setText(String.format("До %d минут", specialItem.cookingTime));
                } else {
                    tvOldPrice.setVisibility(View.GONE);
                }

                // Cancels any image load still aimed at this recycled ImageView, so an older
                // item's picture cannot land in a row now showing another item.
                ImageLoader.getInstance().cancelDisplayTask(ivPhoto);
                ImageLoader.getInstance().displayImage(VUtils.getImageUrl(imagesUrl, specialItem.getImageID(), ImgSize.SSlider),
                        ivPhoto, new ScaleImageLoadingListener(ImageView.ScaleType.CENTER_CROP));
            }
            return convertView;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode + " data " + data);
        // Only successful map results with data are handled; anything else falls through to super.
        if (requestCode == REQUEST_MAP && resultCode == Activity.RESULT_OK && data != null) {
            if (!"multiple".equals(data.getAction())) {
                // In single mode the extra is a company id. The first listed item from that
                // company opens; if no item matches, nothing happens.
                int id = data.getIntExtra("id", 0);
                for (SpecialItem specialItem : objectsList) {
                    FoodListItem item = (FoodListItem) specialItem;
                    if (id == item.companyId) {
                        getFragmentManager().beginTransaction().replace(R.id.container,
                                FoodFragment.newInstance(item.id, item.brief)).addToBackStack(null).commit();
                        break;
                    }
                }
            } else {
                // map returns company ids; translate them into food item ids
                int[] result = data.getIntArrayExtra("ids");
                // Slots keep 0 when no item has that company id. Each company maps to its first
                // matching item only. Example: result [7, 9] with one item id 42 from company 9
                // and none from 7 gives [0, 42].
                int[] convert = new int[result.length];
                for (int step = 0; step < result.length; step++) {
                    for (SpecialItem object : objectsList) {
                        FoodListItem specialItem = (FoodListItem) object;
                        if (result[step] == specialItem.companyId) {
                            convert[step] = specialItem.id;
                            break;
                        }
                    }
                }
                // Opens a new instance of this fragment of the same type, filtered to the
                // converted ids, on the back stack.
                getFragmentManager().beginTransaction().replace(R.id.container,
                        newInstance(type, convert)).addToBackStack(null).commit();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.itShowOnMap) {
            // One company id per shown item, in list order, so a company with several items
            // appears several times.
            int[] result = new int[objectsList.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = ((FoodListItem) objectsList.get(i)).companyId;
            }
            Fragment fragment = MapFragment.newInstance(result);
            // This fragment is registered as the target with REQUEST_MAP, the code
            // onActivityResult matches when the map reports back.
            fragment.setTargetFragment(this, REQUEST_MAP);
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .addToBackStack(null)
                    .commit();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getTitle() {
        // Title follows the same type split as the rest of the class: 0 means breakfasts, anything
        // else business lunches.
        return (type == 0) ? "Завтраки" : "Бизнес-ланчи";
    }

    @Override
    public boolean doSearch(String query) {
        // Search is not handled here, so false is always returned.
        return false;
    }

    @Override
    public String getName() {
        return "Еда";
    }
}
