/*
 * Shows a list of special offers, built either from a JSON string handed in through the arguments
 * or from a server request, and opens an offer's details on click. A request goes by preset
 * (company ids gathered recursively from the preset tree) or by category and city; each server
 * answer is tagged with an "isNew" flag per offer before it reaches dataLoaded. dataLoaded turns
 * the JSON "List" into ShowcaseListItem objects, puts new offers first, optionally sorts them, and
 * installs a fresh adapter. The last response and the sort flag are kept so that a sort change
 * rebuilds the list without a new request.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.google.gson.JsonParser;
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
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.classes.ReportAction;
import ru.pellario.android.classes.ScaleImageLoadingListener;
import ru.pellario.android.entity.FirmInfo;
import ru.pellario.android.entity.ShowcaseListItem;
import ru.pellario.android.entity.SpecialItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Фрагмент со списком специальных предложений {@link ShowcaseListItem}.
 * Может быть использован как отдельный фрагмент или с родительским слушателем.
 * Обеспечивает получение с сервера данных списка, проставку меток "новых" предложений,
 * нажатие по пункту ведет к просмотру информации, сортирует список,
 * реализует специальный адаптер для листа
 * @see ShowcaseFragment
 * @see ShowcaseListItem
 * @see IFragmentMenu
 */

public class ShowcaseListFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, IFragmentMenu, IFragmentAction {

    /**
     * Bundle keys written by the newInstance factories and read back in onCreateView; the listener
     * is not among them and is set on the instance directly.
     */
    private static final String ARG_CATEGORY_ID = "category_id";
    private static final String ARG_JSON_RESPONSE = "json_response";
    private static final String ARG_PRESET_GUID = "preset_guid";
    private static final String ARG_COMPANY_ID = "company_id";
    public static final String TAG = "ShowcaseListFragment";

    /**
     * Filled from the arguments in onCreateView; companyId is 0 when the key is absent, which
     * disables the company filter in dataLoaded.
     */
    String categoryId;
    String presetGuid;
    int companyId;
    ListView lvShowcases;
    ProgressBar pbLoading;
    String imagesUrl;
    /**
     * When non-null the fragment runs embedded: onCreateView leaves the container's views and the
     * sort button alone, and clicks go to this listener instead of a fragment transaction.
     */
    private OnItemInfoListener parentListener;
    SwipeRefreshLayout swipeRefreshLayout;
    VApplication app;
    QuickAction quickAction;
    /**
     * True only for the first QuickAction built; initializeAction clears it so later rebuilds of
     * the sort popup are not animated.
     */
    boolean animate = true;
    /**
     * Selected sort mode: 1 keeps the new-first load order, 4 additionally sorts with
     * SpecialItem.SpecialComparator; the popup's selected item is derived from it through
     * VUtils.checkBits.
     */
    int sortFlag = 1;

    ArrayList<ShowcaseListItem> showcaseList = new ArrayList<>();
    /**
     * Last response passed to dataLoaded, reused when the sort mode changes so the list can be
     * rebuilt locally.
     */
    JsonObject lastResponse = null;

    /**
     * Preset variant: no JSON and no company id are stored, so onCreateView always requests the
     * list from the server and keeps every company.
     */
    public static Fragment newInstance(String guid, OnItemInfoListener listener) {
        ShowcaseListFragment result = new ShowcaseListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PRESET_GUID, guid);
        result.setArguments(args);
        result.setListener(listener);
        return result;
    }

    /**
     * Category variant; a null jsonResponse makes onCreateView fall back to a server request, and
     * a companyId of 0 or less keeps offers of all companies.
     */
    public static Fragment newInstance(String categoryId, String jsonResponse, int companyId) {
        Fragment result = new ShowcaseListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY_ID, categoryId);
        args.putString(ARG_JSON_RESPONSE, jsonResponse);
        args.putInt(ARG_COMPANY_ID, companyId);
        result.setArguments(args);
        return result;
    }

    public static Fragment newInstance(int categoryId, String jsonResponse, int companyId) {
        return newInstance(String.valueOf(categoryId), jsonResponse, companyId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A standalone fragment clears whatever the container shows before its own layout is
        // inflated into it.
        if (parentListener == null)
            container.removeAllViews();

        View result = inflater.inflate(R.layout.showcase_list_layout, container, false);

        app = (VApplication) getActivity().getApplication();
        presetGuid = getArguments().getString(ARG_PRESET_GUID);
        categoryId = getArguments().getString(ARG_CATEGORY_ID);

        // A passed-in JSON string is parsed once here and shown without contacting the server.
        String jsonResponse = getArguments().getString(ARG_JSON_RESPONSE);
        if (jsonResponse != null) {
            JsonParser jsonParser = new JsonParser();
            lastResponse = jsonParser.parse(jsonResponse).getAsJsonObject();
        }
        companyId = getArguments().getInt(ARG_COMPANY_ID);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Base URL for offer images; the adapter combines it with each item's image id, with an
        // empty string as default.
        imagesUrl = prefs.getString("pref_images_url", "");
        swipeRefreshLayout = (SwipeRefreshLayout) result.findViewById(R.id.swlShowcases);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha,
                R.color.v_blue,
                R.color.v_darkblue,
                R.color.v_white);
        lvShowcases = (ListView) result.findViewById(R.id.lvShowcases);
        pbLoading = (ProgressBar) result.findViewById(R.id.pbLoading);
        // The footer is added as non-selectable with no data, so it takes no item clicks.
        lvShowcases.addFooterView(inflater.inflate(R.layout.empty_list_view, null, false), null, false);

        lvShowcases.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShowcaseListItem selectedItem = (ShowcaseListItem) parent.getItemAtPosition(position);
                // The offer is marked read and a click report is sent before navigation, so a
                // later load no longer tags it as new.
                SqlHelper.setReadShowcases(getActivity(), selectedItem.id, null);
                VApplication.profileReport(getActivity(),
                        selectedItem.companyName,
                        selectedItem.companyId,
                        ReportAction.SPECIALCLICK,
                        String.valueOf(selectedItem.id));
                if (parentListener != null)
                    parentListener.doItemInfo(selectedItem);
                else {
                    // Standalone mode replaces R.id.container with the detail fragment and puts
                    // the step on the back stack so Back returns to this list.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, ShowcaseFragment.newInstance(selectedItem.id, selectedItem))
                            .addToBackStack(null)
                            .commit();
                }
            }

        });
        // Only a standalone fragment looks up the main button inside the coordinator layout and
        // turns it into the sort popup.
        if (parentListener == null)
            initializeAction((ImageView) VUtils.findInCoordinatorLayout(container, R.id.btnMain));

        // Starts from the passed-in response when there is one; otherwise the first load comes
        // from the server.
        if (lastResponse != null)
            dataLoaded(lastResponse);
        else
            refreshInternal();

        return result;
    }

    @Override
    public void initializeAction(ImageView anchor) {
        // No anchor means no popup; quickAction then stays unset.
        if (anchor == null)
            return;
        anchor.setVisibility(View.VISIBLE);
        quickAction = new QuickAction(getActivity(),
                anchor,
                R.drawable.ic_round_button_ok,
                R.drawable.ic_round_button,
                animate);
        animate = false;
        quickAction.addActionItem(new ActionItem(R.drawable.ic_sort_rating_active, "Новые", R.drawable.ic_sort_rating_active, R.drawable.ic_sort_rating_disable, false, VUtils.checkBits(sortFlag, 1)));
        quickAction.addActionItem(new ActionItem(R.drawable.ic_sort_name_active, "Рядом", R.drawable.ic_sort_name_active, R.drawable.ic_sort_name_disable, false, VUtils.checkBits(sortFlag, 4)));
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // Action ids are the drawable ids given to the ActionItems above, so lookups by
                // those ids find the two sort entries; the null checks keep a missing entry from
                // failing the switch.
                ActionItem ratingItem = source.getActionItemById(R.drawable.ic_sort_rating_active);
                ActionItem nameItem = source.getActionItemById(R.drawable.ic_sort_name_active);
                switch (actionId) {
                    case R.drawable.ic_sort_rating_active:
                        sortFlag = 1;
                        if (ratingItem != null)
                            ratingItem.setSelected(true);
                        if (nameItem != null)
                            nameItem.setSelected(false);
                        break;
                    case R.drawable.ic_sort_name_active:
                        sortFlag = 4;
                        if (ratingItem != null)
                            ratingItem.setSelected(false);
                        if (nameItem != null)
                            nameItem.setSelected(true);
                        break;
                }
                // The list is rebuilt from the cached response with the new sortFlag; only when
                // nothing was loaded yet is a request sent.
                if (lastResponse != null)
                    dataLoaded(lastResponse);
                else
                    refreshInternal();
            }
        });
    }

    @Override
    public void onRefresh() {
        // помечаем результаты в базе как просмотренные - все отмечаем как просмотренные
        Integer[] ids = new Integer[showcaseList.size()];
        for (int i = 0; i < showcaseList.size(); i++) {
            ids[i] = showcaseList.get(i).id;
        }
        SqlHelper.setReadShowcases(getActivity(), 0, ids);

        // пробуем обновить список - после небольшого интервала переводим лейбл в состояние обновления
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                try {
                    refreshInternal();
                } catch (RuntimeException e) {
                    // The indicator is cleared here only when refreshInternal throws. Otherwise the
                    // request callbacks clear it when the load ends.
                    swipeRefreshLayout.setRefreshing(false);
                    throw e;
                }
            }
        }, 1000);
    }

    /**
     * Обновление данных с сервера
     */
    private void refreshInternal() {
        // The callback builds the request, asks for preprocessing, tags offers in onPrepare, and
        // hands the answer to dataLoaded in onCompleted.
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {

            /**
             * формирует запрос на сервер - если задан гуид пресета, то
             * собираем все идентификаторы компаний из этого пресета
             * @return запрос для сервера
             */
            @Override
            public JsonObject getRequest() {
                JsonObject request = new JsonObject();
                JsonArray requestParams = new JsonArray();
                // With a preset the parameters are one "companies:" entry of comma-joined ids;
                // otherwise two entries, e.g. categoryId "3" gives "cid:3" plus the current city
                // id.
                if (!TextUtils.isEmpty(presetGuid)) {
                    List<String> companies = new ArrayList<>();
                    getCompaniesIds(presetGuid, companies);
                    requestParams.add(new JsonPrimitive("companies:" + VUtils.joinArrayToString(companies, ",")));
                    request.addProperty("Request", "showcaselistbycompany");
                } else {
                    requestParams.add(new JsonPrimitive("cid:" + categoryId));
                    requestParams.add(new JsonPrimitive("city:" + app.getCurrentCityId()));
                    request.addProperty("Request", "showcaselist");
                }
                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", requestParams);
                request.addProperty("ApplicationType", 0);

                return request;
            }

            /**
             * Список идентификаторов компаний из пресета, включая вложенные пункты
             * @param presetGuid гуид текущего пресета
             * @param companies список всех идентификаторов компаний из пресета
             */
            private void getCompaniesIds(String presetGuid, List<String> companies) {
                // Depth-first walk: each item's guid is searched again regardless of its type,
                // while only non-empty values of company and netcompany items are collected;
                // duplicates are kept.
                List<CommonClasses.PresetItem> presetItems = SqlHelper.getPresetData(getContext(), presetGuid);
                for (CommonClasses.PresetItem presetItem : presetItems) {
                    if (!TextUtils.isEmpty(presetItem.value) && ("company".equals(presetItem.type) || "netcompany".equals(presetItem.type)))
                        companies.add(presetItem.value);
                    getCompaniesIds(presetItem.guid, companies);
                }
            }

            /**
             * ответу требуется предварительная обработка
             */
            @Override
            protected boolean needPrepare() {
                return true;
            }

            /**
             * Приходит список данных, каждый пункт которого проверяем в базе
             * и если данное спец. предложение еще не просмотрено, то добавляем метку "новое"
             */
            @Override
            protected void onPrepare(JsonObject response) throws Exception {
                // A response without "List" makes this throw; every element must be an object with
                // an integer "Id".
                JsonArray showcases = response.get("List").getAsJsonArray();
                for (int i = 0; i < showcases.size(); i++) {
                    JsonObject showcase = showcases.get(i).getAsJsonObject();
                    int showcaseId = showcase.get("Id").getAsInt();
                    // The flag is computed from the local database per offer; dataLoaded reads it
                    // back as isNew.
                    showcase.addProperty("isNew", SqlHelper.isNewShowcase(getContext(), showcaseId));

                }
            }

            /**
             * Данные получены - заполняем список
             */
            @Override
            public void onCompleted(JsonObject response) {
                // A fragment that is no longer attached ignores the answer, since dataLoaded and
                // the views need the activity.
                if (ShowcaseListFragment.this.getActivity() == null) return;
                swipeRefreshLayout.setRefreshing(false);
                dataLoaded(response);
            }

            /**
             * Ошибка
             */
            @Override
            public void onError(String message) {
                if (ShowcaseListFragment.this.getActivity() == null) return;
                Toast.makeText(ShowcaseListFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                // On error the spinner and the refresh indicator are both stopped so the screen
                // does not stay in a loading state.
                pbLoading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Разбор списка специальных предложений - передача данных в адаптер для установки в список
     *
     * @param response JSON-ответ сервера
     */
    private void dataLoaded(JsonObject response) {
        // The response is stored before the null and activity checks, so a later sort change
        // reuses it even if this call returns early.
        lastResponse = response;
        if (response == null) return;
        if (getActivity() == null) return;
        GeoPoint currentLocation = VApplication.getLocation();
        ArrayList<ShowcaseListItem> showcaseListFull = new ArrayList<>();
        JsonArray showcases = response.get("List").getAsJsonArray();
        int countNew = 0;
        for (int i = 0; i < showcases.size(); i++) {
            JsonObject showcase = showcases.get(i).getAsJsonObject();
            // A companyId of 0 or less keeps every offer; otherwise only offers whose "Company"
            // equals it are kept.
            if (companyId <= 0 || (companyId > 0 && companyId == showcase.get("Company").getAsInt())) {
                ShowcaseListItem si = new ShowcaseListItem();
                si.id = showcase.get("Id").getAsInt();
                si.name = showcase.get("Name").getAsString();
                si.imageId = showcase.get("ImageId").getAsInt();
                si.companyId = showcase.get("Company").getAsInt();
                si.price = showcase.get("Price").getAsString();
                si.oldPrice = showcase.get("OldPrice").getAsInt();
                si.brief = showcase.get("Brief").getAsString();
                si.text = showcase.get("Text").getAsString();
                si.companyName = showcase.get("CompanyName").getAsString();
                si.forNetCompany = showcase.get("ForNetCompany").getAsBoolean();
                // Responses that did not pass through onPrepare, such as JSON from the arguments,
                // lack "isNew", and their offers are never marked new.
                si.isNew = showcase.has("isNew") && showcase.get("isNew").getAsBoolean();

                si.companyCategory = showcase.get("CategoryName").getAsString();
                si.firmInfo = new FirmInfo(showcase.get("FirmInfo").getAsJsonObject());
                // Distance is filled only when a current location is known; otherwise it keeps its
                // default.
                if (currentLocation != null)
                    si.distance = si.firmInfo.getDistanceFor(currentLocation);
                // New offers are inserted at index countNew, so they form a block at the top in
                // server order; e.g. A(new), B, C(new) becomes A, C, B.
                if (si.isNew) {
                    showcaseListFull.add(countNew, si);
                    countNew++;
                } else {
                    showcaseListFull.add(si);
                }
            }
        }
        // Only mode 4 sorts; mode 1 keeps the new-first order built above.
        if (sortFlag == 4)
            Collections.sort(showcaseListFull, new SpecialItem.SpecialComparator(sortFlag));

        // The list reference is replaced, not refilled; onRefresh later reads the ids from this
        // list.
        showcaseList = showcaseListFull;
        ShowcaseListAdapter adapter = new ShowcaseListAdapter(getActivity(), showcaseList);
        lvShowcases.setAdapter(adapter);

        pbLoading.setVisibility(View.GONE);
    }

    /**
     * Has effect only when called before onCreateView, because the embedded/standalone choices are
     * made there.
     */
    public void setListener(OnItemInfoListener listener) {
        this.parentListener = listener;
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public boolean doSearch(String queryString) {
        return false;
    }

    @Override
    public String getName() {
        // Fixed screen name, also used as the title.
        return "Спецпредложения";
    }

    /**
     * Для организации списка спец. предложений реализован специальный адаптер
     * с расширением базового класса {@link ArrayAdapter}
     * @see ShowcaseListItem
     */
    private class ShowcaseListAdapter extends ArrayAdapter<ShowcaseListItem> {
        ShowcaseListAdapter(Context context, List<ShowcaseListItem> items) {
            super(context, R.layout.showcase_list_item2, items);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ShowcaseListItem item = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.showcase_list_item2, parent, false);
            }
            if (item != null) {
                // Each bind marks the offer read and sends a view report; the "new" mark shown
                // below comes from the item, so it only disappears on the next load.
                SqlHelper.setReadShowcases(getContext(), item.id, null);
                VApplication.profileReport(getContext(), item.companyName, item.companyId, ReportAction.SPECIALVIEW, String.valueOf(item.id));
                TextView tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
                TextView tvMark = (TextView) convertView.findViewById(R.id.tvMark);
                ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
                TextView tvPlace = (TextView) convertView.findViewById(R.id.tvPlace);
                TextView tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
                TextView tvOldPrice = (TextView) convertView.findViewById(R.id.tvOldPrice);
                TextView tvCategory = (TextView) convertView.findViewById(R.id.tvCategory);

                tvDescription.setText(item.brief);
                tvMark.setVisibility(item.isNew ? View.VISIBLE : View.GONE);
                tvPlace.setText(item.companyName);
                // A price that parses as an integer is shown with the currency, e.g. "1200"
                // becomes "1200 руб."; any other text, or a parse failure, is shown as is.
                try {
                    tvPrice.setText(String.format("%d руб.", Integer.parseInt(item.price)));
                } catch (Exception e) {
                    tvPrice.setText(item.price);
                }
                // An old price of 0 or less leaves the field empty.
                tvOldPrice.setText(item.oldPrice > 0 ? item.oldPrice + " руб" : "");
                // The strike-through bit is ORed into the existing flags, so repeated binds of a
                // recycled row leave them unchanged.
                tvOldPrice.setPaintFlags(tvOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                tvCategory.setText(item.companyCategory);
                // Cancels a pending load on a recycled ImageView so an earlier row's image cannot
                // land in this row.
                ImageLoader.getInstance().cancelDisplayTask(ivPhoto);
                ImageLoader.getInstance().displayImage(VUtils.getImageUrl(imagesUrl, item.getImageID(), ImgSize.SSlider), ivPhoto, new ScaleImageLoadingListener(ImageView.ScaleType.CENTER_CROP));
            }
            return convertView;
        }
    }


}
